/*
 * Fetches and stores venue details for a location id in the background, but only when the local
 * Realm store has no venue for it. startUpdate packs the id into an intent and enqueues it under a
 * fixed job id. onHandleWork checks the action and passes the id to handleUpdate. handleUpdate
 * looks the venue up through DAORealm and, when it is absent, requests it from CloudServices and
 * saves a valid response. The DAORealm opened for the lookup is finished on each path: after a
 * local hit, after a cloud error, and after either kind of cloud response.
 */
package com.dalderel.PowerMatrix_Android;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;

import com.dalderel.PowerMatrix_Android.cloud.CloudServices;
import com.dalderel.PowerMatrix_Android.cloud.ResVenueDetails;
import com.dalderel.PowerMatrix_Android.network.INetworkListeners;
import com.dalderel.PowerMatrix_Android.network.NetworkManager;
import com.dalderel.PowerMatrix_Android.realm.DAORealm;
import com.dalderel.PowerMatrix_Android.realm.PMTRealmDefines;
import com.dalderel.PowerMatrix_Android.realm.RealmVenueDetails;
import com.dalderel.PowerMatrix_Android.utils.DebugLog;

import io.realm.Realm;

public class UpdateVenueLocationDataService extends JobIntentService {

    private static final String TAG = UpdateVenueLocationDataService.class.getSimpleName();

    /**
     * JobIntentService requires every enqueueWork call for the same service class to use the same
     * job id.
     */
    private static final int JOB_ID = 1122;

    private static final String ACTION_UPDATE = "com.dalderel.PowerMatrix_Android.action.UPDATE";

    private static final String EXTRA_PARAM_LOCATION_ID_HEX = "com.dalderel.PowerMatrix_Android.extra.PARAM_LOCATION_ID_HEX";

    public static void startUpdate(Context context, String locationIdHex) {
        DebugLog.d(TAG, "Got request to update data by location id: " + locationIdHex);
        Intent intent = new Intent(context, UpdateVenueLocationDataService.class);
        intent.setAction(ACTION_UPDATE);
        intent.putExtra(EXTRA_PARAM_LOCATION_ID_HEX, locationIdHex);
        enqueueWork(context, UpdateVenueLocationDataService.class, JOB_ID, intent);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        if (intent != null) {
            DebugLog.d(TAG, "Handling update by location id work");
            final String action = intent.getAction();
            // Only ACTION_UPDATE intents are processed; any other action is logged and dropped.
            if (ACTION_UPDATE.equals(action)) {
                final String locationIdHex = intent.getStringExtra(EXTRA_PARAM_LOCATION_ID_HEX);
                handleUpdate(locationIdHex);
            } else {
                DebugLog.d(TAG, "Got unsupported action: " + action);
            }
        }
    }

    private void handleUpdate(String locationIdHex) {
        if (locationIdHex != null) {
            // Realm is set up with the default configuration here, so the DAORealm created next
            // works without relying on other code having done this first.
            Realm.init(getApplicationContext());
            Realm.setDefaultConfiguration(PMTRealmDefines.DEFAULT_CONFIG);
            final DAORealm daoRealm = new DAORealm();
            RealmVenueDetails realmVenueDetails = daoRealm.getVenueByLocationID(locationIdHex);
            if (realmVenueDetails != null) {
                DebugLog.d(TAG, "Already have a venue for this location id, nothing to do");
                daoRealm.finishOperation();
            } else {
                DebugLog.d(TAG, "We have no venue for this location id, so ask for it");
                // The network manager is initialised on demand, before the cloud call needs it.
                if (!NetworkManager.getInstance().isInitialized()) {
                    DebugLog.d(TAG, "We have to init network manager before asking cloud");
                    NetworkManager.getInstance().init(UpdateVenueLocationDataService.this, true);
                }
                // The listeners run when the cloud call completes, so daoRealm stays open until
                // one of them calls finishOperation.
                CloudServices.venueDetails(UpdateVenueLocationDataService.this,
                        null, locationIdHex, new INetworkListeners.ErrorListener() {
                            @Override
                            public void onErrorResponse(INetworkListeners.INetworkError networkError) {
                                DebugLog.w(TAG, "Fetching venue details from cloud failed with error: " + networkError.getMessage());
                                daoRealm.finishOperation();
                            }
                        }, new INetworkListeners.ResponseListener<ResVenueDetails>() {
                            @Override
                            public void onResponse(ResVenueDetails details) {
                                DebugLog.d(TAG, "We got a result from cloud, can store to realm");
                                // A null or invalid response saves nothing and is not retried. A
                                // later startUpdate for the same id finds no venue and asks the
                                // cloud again.
                                if (details != null && details.isValid()) {
                                    daoRealm.saveVenue(details.getRealmVenueDetails());
                                    daoRealm.finishOperation();
                                } else {
                                    DebugLog.d(TAG, "Fetching venue details returned null object");
                                    daoRealm.finishOperation();
                                }
                            }
                        });
            }
        } else {
            DebugLog.w(TAG, "Have no location id for venue data update");
        }
    }
}
