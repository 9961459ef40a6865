// Stand-in for Firebase Instance ID, the push-token service: no token is issued.
package com.google.firebase.iid;

/**
 * The app's push identity. Without the service there is no token.
 */
public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /**
     * @return null: no token has been issued
     */
    public String getToken() {
        return null;
    }
}
