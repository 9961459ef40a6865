/*
 * Registers a receiver for system connectivity changes as soon as it is constructed, and on each
 * change re-checks the active network and re-sends the result as a local broadcast carrying
 * ACTION_CONNECTIVITY_CHANGE and a boolean under EXTRA_KEY_IS_CONNECTED. The receiver stays
 * registered until destroy is called.
 */
package com.dalderel.PowerMatrix_Android.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Listens to changes in connectivity state and pass it on to local broadcast
 */
public class ConnectivityStateHelper {

    /**
     * Actions
     */
    public static final String ACTION_CONNECTIVITY_CHANGE = "com.dalderel.PowerMatrix_Android.action.connectivity_change";

    /**
     * Extras
     */
    public static final String EXTRA_KEY_IS_CONNECTED = "isConnected";

    /**
     * Used for the connectivity service and the local broadcasts; registration and unregistration
     * both go through its application context, so they match even when an Activity is passed.
     */
    private Context context;

    // Private vars
    private BroadcastReceiver connectivityReceiver;

    public ConnectivityStateHelper(Context context) {
        this.context = context;
        connectivityReceiver = new ConnectivityReceiver();
        context.getApplicationContext().registerReceiver(connectivityReceiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private void sendBrodcast(boolean isConnected) {
        Intent intent = new Intent();
        intent.setAction(ACTION_CONNECTIVITY_CHANGE);
        intent.putExtra(EXTRA_KEY_IS_CONNECTED, isConnected);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public boolean isConnectedToInternet() {
        NetworkInfo activeNetworkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        // A network that is still connecting counts as connected; no active network gives false.
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }


    /**
     * Forwards system connectivity changes as a local broadcast
     */
    class ConnectivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The state is read fresh from ConnectivityManager, not from the received intent's
            // extras.
            boolean isConnected = isConnectedToInternet();
            sendBrodcast(isConnected);
        }
    }

    public void destroy() {
        if (connectivityReceiver != null) {
            // Unregistering a receiver that is not registered, for example on a second destroy
            // call, throws; the exception is caught and printed.
            try {
                context.getApplicationContext().unregisterReceiver(connectivityReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }


}
