// Stand-in for Firebase Instance ID, the push-token service: it issues one random token per process.
package com.google.firebase.iid;

import java.util.UUID;

/**
 * The app's push identity. The token is a random id, made on first use and kept for as long as
 * the app's process runs.
 */
public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private String token;

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /**
     * @return the token issued to this process
     */
    public synchronized String getToken() {
        if (token == null) {
            token = UUID.randomUUID().toString();
        }
        return token;
    }
}
