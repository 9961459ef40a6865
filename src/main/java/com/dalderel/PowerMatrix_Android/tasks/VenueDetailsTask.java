/*
 * Loads one venue's details through a LoaderManager, combining the copy stored in Realm with a
 * fresh cloud fetch. execute() derives a loader id from the location id, destroys loaders recorded
 * for other ids in DataStorage's shared list, and then creates or restarts the loader for this id.
 * The loader's background load starts a cloud request and returns the stored venue at once; the
 * cloud callbacks later save the fresh venue and deliver it, or an invalid instance, directly. The
 * listener can therefore get onDataReady more than once per run, stored copy first and cloud copy
 * after. setLoaderManager must be called before execute, or nothing is loaded.
 */
package com.dalderel.PowerMatrix_Android.tasks;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;

import com.dalderel.PowerMatrix_Android.cloud.CloudServices;
import com.dalderel.PowerMatrix_Android.cloud.ResVenueDetails;
import com.dalderel.PowerMatrix_Android.model.PMTVenueDetails;
import com.dalderel.PowerMatrix_Android.network.INetworkListeners;
import com.dalderel.PowerMatrix_Android.network.NetworkManager;
import com.dalderel.PowerMatrix_Android.realm.DAORealm;
import com.dalderel.PowerMatrix_Android.realm.RealmVenueDetails;
import com.dalderel.PowerMatrix_Android.utils.DataStorage;
import com.dalderel.PowerMatrix_Android.utils.DebugLog;

import java.util.ArrayList;
import java.util.Objects;

public class VenueDetailsTask implements ITask<PMTVenueDetails>,
        LoaderManager.LoaderCallbacks<PMTVenueDetails> {

    private static final String TAG = "VenueDetailsTask";
    /**
     * Base for loader ids; each location id's hash is added to it in execute.
     */
    private static final int LOADER_ID_BASE = VenueDetailsTask.class.hashCode();

    private Listener<PMTVenueDetails> listener;
    /**
     * Kept so onCreateLoader, which the LoaderManager calls later, can build the loader.
     */
    private Context context;
    private LoaderManager loaderManager;

    public static final String LOCATION_ID = "locationID";
    private String locationID;

    @Override
    public void setLoaderManager(LoaderManager manager) {
        this.loaderManager = manager;
    }

    @Override
    public void setListener(Listener<PMTVenueDetails> listener) {
        this.listener = listener;
    }

    @Override
    public void execute(Context ctx, Bundle args) {
        // Without a manager execute returns silently and the listener is never notified.
        if (loaderManager == null) {
            return;
        }

        this.context = ctx;

        // Null args keep the location id from the previous call; a bundle without the key gives
        // the empty string.
        if (args != null) {
            this.locationID = args.getString(LOCATION_ID, "");
        }

        // The location id's hash is added to the base, so any id, empty or null (which adds 0)
        // gives a loader id. The int sum wraps silently on overflow.
        int loaderId = LOADER_ID_BASE + Objects.hashCode(locationID);

        // The list lives in the DataStorage singleton, so it outlives this task instance and
        // tracks loaders created by earlier tasks.
        ArrayList<Integer> taskLoaderIds = DataStorage.getInstance().getManagedVenueTaskLocaderIds();

        // destroy any loaders from previous location id
        for (int id : taskLoaderIds) {
            // The current id is skipped so a loader already running for the same location is
            // restarted below instead of destroyed.
            if (id != loaderId) {
                loaderManager.destroyLoader(id);
            }
        }

        // After this the list holds only the current id.
        taskLoaderIds.clear();

        taskLoaderIds.add(loaderId);

        // restartLoader builds a fresh loader through onCreateLoader, so an existing loader
        // refetches with the current location id.
        Loader<PMTVenueDetails> loader = loaderManager.getLoader(loaderId);
        if (loader == null)
            loaderManager.initLoader(loaderId, null, this);
        else
            loaderManager.restartLoader(loaderId, null, this);
    }

    @Override
    public Loader<PMTVenueDetails> onCreateLoader(int id, Bundle args) {
        // The location id is read here, so a loader keeps the id it was created with.
        VenueDetailsLoader loader = new VenueDetailsLoader(context);
        loader.setLocationId(locationID);
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<PMTVenueDetails> loader, PMTVenueDetails result) {
        DebugLog.d(TAG, "Venue details data is ready");

        // Null never gets here, because the loader's deliverResult drops it, so the listener sees
        // stored details, cloud details or the invalid instance.
        if (listener != null) {
            listener.onDataReady(result);
        }
    }

    @Override
    public void onLoaderReset(Loader<PMTVenueDetails> loader) {
        DebugLog.d(TAG, "Venue details loader got reset");
        // The listener treats a reset of this loader as a cancellation.
        if (listener != null) {
            listener.onTaskCanceled();
        }
    }

    private static class VenueDetailsLoader extends AsyncTaskLoader<PMTVenueDetails> {
        private String locationId;
        private DAORealm daoRealm = new DAORealm();
        /**
         * Holds the last value passed to deliverResult, including an invalid instance, for
         * redelivery on the next start.
         */
        private PMTVenueDetails lastFetchedVenueDetails;
        /**
         * Groups this loader's cloud requests so cancelAll can drop them.
         */
        private String reqTag = "venue_details_req_tag" + getId();

        public VenueDetailsLoader(Context context) {
            super(context);
        }

        @Override
        protected void onStartLoading() {
            super.onStartLoading();
            DebugLog.d(TAG, "Inside onStartLoading");
            // The previous result is shown at once, and forceLoad then always triggers a new
            // background load.
            if (lastFetchedVenueDetails != null) {
                deliverResult(lastFetchedVenueDetails);
            }

            forceLoad();
        }

        public void setLocationId(String id) {
            this.locationId = id;
        }

        @Override
        public PMTVenueDetails loadInBackground() {
            // A null id ends the load with null, which deliverResult drops, and no request is
            // made; an empty id still proceeds.
            if (locationId == null) {
                DebugLog.d(TAG, "No location id to work with");
                return null;
            }

            DebugLog.d(TAG, "Starting background data fetch");

            PMTVenueDetails details = null;

            try {
                // Cancels a request left from an earlier load so only the newest response reaches
                // deliverResult.
                NetworkManager.getInstance().cancelAll(reqTag);
            } catch (NetworkManager.ManagerNotInitializedException e) {
                DebugLog.w(TAG, "Canceling old requests failed due to net manager not initialized");
            }

            // The callbacks call deliverResult themselves, separately from the value
            // loadInBackground returns.
            CloudServices.venueDetails(getContext(), reqTag, locationId,
                    new INetworkListeners.ErrorListener() {
                        @Override
                        public void onErrorResponse(INetworkListeners.INetworkError e) {
                            DebugLog.w(TAG, "Fetching venue details from cloud failed with error: " + e.getMessage());
                            DebugLog.d(TAG, "Notify error using invalid object");

                            deliverResult(PMTVenueDetails.buildInvalidInst());
                        }
                    },
                    new INetworkListeners.ResponseListener<ResVenueDetails>() {
                        @Override
                        public void onResponse(ResVenueDetails result) {
                            DebugLog.d(TAG, "We got a result from cloud");

                            PMTVenueDetails details = null;
                            if (result != null && result.isValid()) {
                                RealmVenueDetails realm = result.getRealmVenueDetails();
                                // The fresh venue is saved first, so later stored reads find it.
                                daoRealm.saveVenue(realm);
                                details = new PMTVenueDetails(realm);
                                daoRealm.finishOperation();

                                deliverResult(details);
                            } else {
                                DebugLog.d(TAG, "Fetching venue details returned null object");
                                DebugLog.d(TAG, "Notify error using invalid object");
                                details = PMTVenueDetails.buildInvalidInst();
                                deliverResult(details);
                            }
                        }
                    });

            // Prepares the Realm access used by the stored read below.
            daoRealm.init(getContext());

            // make sure we have a showable location id
            String locId = TextUtils.isEmpty(locationId) ?
                    DataStorage.getInstance().getCurrentLocationId(getContext()) : locationId;
            // Example: locationId "" reads the venue of DataStorage's current location id, while
            // "L1" reads venue L1.
            RealmVenueDetails realm = daoRealm.getVenueByLocationID(locId);
            if (realm != null) {
                details = new PMTVenueDetails(realm);
                daoRealm.finishOperation();
            }

            // Null when nothing is stored; the cloud callback may still deliver a result later.
            return details;
        }

        @Override
        protected void onReset() {
            DebugLog.d(TAG, "Venue details task loader got reset");
            try {
                NetworkManager.getInstance().cancelAll(reqTag);
            } catch (NetworkManager.ManagerNotInitializedException e) {
                DebugLog.w(TAG, "Canceling old requests failed due to net manager not initialized");
            }
        }

        @Override
        public void deliverResult(PMTVenueDetails data) {
            // Recorded before the checks, so a result that arrives while stopped is redelivered by
            // onStartLoading.
            lastFetchedVenueDetails = data;

            if (data != null) {
                // A result outside the started state is kept but not passed on.
                if (isStarted()) {
                    DebugLog.d(TAG, "We can deliver result");
                    super.deliverResult(data);
                } else {
                    DebugLog.w(TAG, "Loader not in start state");
                }
            } else {
                DebugLog.d(TAG, "We have no data to deliver");
            }
        }
    }
}
