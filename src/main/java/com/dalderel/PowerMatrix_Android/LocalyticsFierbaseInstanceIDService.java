/*
 * Forwards each refreshed Firebase instance ID token to Localytics as the push registration ID,
 * keeping push delivery on the current token.
 */
package com.dalderel.PowerMatrix_Android;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.localytics.android.Localytics;

public class LocalyticsFierbaseInstanceIDService extends FirebaseInstanceIdService {
    @Override
    public void onTokenRefresh() {
        Localytics.setPushRegistrationId(FirebaseInstanceId.getInstance().getToken());
    }
}
