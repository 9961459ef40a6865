// Stand-in for Firebase's token-refresh service: starting it reports a token refresh.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started when the push token is created or rotated; it calls onTokenRefresh and stops.
 */
public class FirebaseInstanceIdService extends Service {

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        onTokenRefresh();
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }
}
