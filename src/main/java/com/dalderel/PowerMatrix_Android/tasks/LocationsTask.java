/*
 * Serves location search results through a support Loader and passes them to an ITask listener.
 * setLoaderManager must be called first, because execute does nothing without a LoaderManager.
 * execute copies the arguments into fields and starts or restarts a loader, and onCreateLoader
 * copies those fields into a new LocationsLoader. The loader keeps the last valid response and
 * replays it unless a forced load is requested; otherwise it cancels earlier tagged requests and
 * asks the cloud again. Finished loads reach the listener as items or null, and a loader reset
 * reaches it as a cancel.
 */
package com.dalderel.PowerMatrix_Android.tasks;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import com.google.gson.Gson;
import com.dalderel.PowerMatrix_Android.cloud.CloudServices;
import com.dalderel.PowerMatrix_Android.cloud.ReqSearchLocations;
import com.dalderel.PowerMatrix_Android.cloud.ResSearchLocations;
import com.dalderel.PowerMatrix_Android.model.GenLocationItem;
import com.dalderel.PowerMatrix_Android.network.INetworkListeners;
import com.dalderel.PowerMatrix_Android.network.NetworkManager;
import com.dalderel.PowerMatrix_Android.utils.DebugLog;

/**
 * A background task to serve locations items
 */
public class LocationsTask implements ITask<GenLocationItem[]>
    , LoaderManager.LoaderCallbacks<ResSearchLocations> {

    /**
     * An optional parameter to be supplied by caller when a force refresh is required
     */
    public static final String FORCE_UPDATE_ARG = "force_update_arg";

    /**
     * An optional parameter to further filter request results
     */
    public static final String FILTER_ARG = "filter_arg";

    /**
     * An optional parameter to provide location service with extra GPS data
     * on caller position - should be a passed as a json string serialization
     * of {@link com.dalderel.PowerMatrix_Android.cloud.ReqSearchLocations.GPSData} type
     */
    public static final String GPSDATA_JSON_ARG = "gpsdata_json_arg";

    /**
     * An optional parameter to provide location service with query string to filter
     * result items
     */
    public static final String QUERY_ARG = "query_arg";

    private static final String TAG = LocationsTask.class.getSimpleName();
    
    /**
     * Adding the LoaderManager's hash gives each LoaderManager its own loader id for this task;
     * the int sum may wrap, which still yields a usable id.
     */
    private static final int LOADER_ID_BASE = LocationsTask.class.hashCode();

    /**
     * Like the other argument fields, keeps its earlier value when execute receives null args.
     */
    private boolean forceUpdate = false;
    private LoaderManager loaderManager;
    private String query;
    private String[] filter;
    private ITask.Listener<GenLocationItem[]> listener;
    private Context context;
    private String gpsDataJson;

    @Override
    public void execute(Context context, Bundle args) {
        if (loaderManager != null) {
            this.context = context;
            // Take care of incoming arguments
            if (args != null) {
                query = args.getString(QUERY_ARG);
                gpsDataJson = args.getString(GPSDATA_JSON_ARG);
                forceUpdate = args.getBoolean(FORCE_UPDATE_ARG);
                filter = args.getStringArray(FILTER_ARG);
            }

            // All is set - fire the loader 
            int loaderId = LOADER_ID_BASE + loaderManager.hashCode();
            if (forceUpdate) {
                // restartLoader discards any existing loader and calls onCreateLoader with the
                // current fields. initLoader reuses an existing loader with this id, so new query,
                // filter or GPS values reach it only when no loader exists yet.
                loaderManager.restartLoader(loaderId, null, this);  
            } else {
                loaderManager.initLoader(loaderId, null, this);
            }
        }
    }

    @Override
    public void setLoaderManager(LoaderManager loaderManager) {
        this.loaderManager = loaderManager;
    }

    @Override
    public void setListener(ITask.Listener<GenLocationItem[]> listener) {
        this.listener = listener;
    }

    @Override
    public Loader<ResSearchLocations> onCreateLoader(int id, Bundle args) {
        LocationsLoader loader = new LocationsLoader(context);
        if (gpsDataJson != null) {
            loader.gpsData = new Gson().fromJson(gpsDataJson, ReqSearchLocations.GPSData.class);
        } else {
            loader.gpsData = null;
        }
        // forceLoad makes onStartLoading skip the cached response and go to the network.
        loader.forceLoad = forceUpdate;
        loader.query = query;
        loader.filter = filter;
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<ResSearchLocations> loader
            , ResSearchLocations result) {
        DebugLog.d(TAG, "Locations data is ready");
        // A null result, which the loader delivers on any failure, becomes null items for the
        // listener.
        GenLocationItem[] locationItems = null;
        if (result != null) {
            locationItems = result.getLocationItems();
        }
        if (listener != null) {
            listener.onDataReady(locationItems);
        }
    }

    @Override
    public void onLoaderReset(Loader<ResSearchLocations> loader) {
        // A reset means the loader is gone, so the listener is told the task was canceled.
        DebugLog.d(TAG, "Locations loader got reset");
        if (listener != null) {
            listener.onTaskCanceled();
        }
    }

    private static class LocationsLoader extends Loader<ResSearchLocations> {

        // Our id request tag for network purposes
        private static final String REQ_TAG = "search_locations_req_tag";

        /**
         * Only valid responses are stored here; failures deliver null but leave the earlier cached
         * value in place for the next start.
         */
        private ResSearchLocations lastResSearchLocations;
        private ReqSearchLocations.GPSData gpsData;
        private String query;
        private String[] filter;
        private boolean forceLoad;

        public LocationsLoader(Context context) {
            super(context);
        }

        @Override
        protected void onStartLoading() {
            super.onStartLoading();
            // Replays the cached response without a network call, unless a forced load was
            // requested or nothing has been cached yet.
            if (!forceLoad && lastResSearchLocations != null) {
                deliverResult(lastResSearchLocations);
            } else {
                forceLoad();
            }
        }

        @Override
        protected void onForceLoad() {
            // Asks NetworkManager to cancel earlier requests tagged REQ_TAG before sending the new
            // one; if the manager is not initialized, the cancel is only logged and the search
            // still goes out.
            try {
                // 1st - Cancel current locations request
                NetworkManager.getInstance().cancelAll(REQ_TAG);
            } catch (NetworkManager.ManagerNotInitializedException e) {
                DebugLog.w(TAG, "Cannot cancel net request - manager is not initialized");
            }

            CloudServices.searchLocations(getContext()
                    , REQ_TAG
                    , this.gpsData
                    , this.query
                    , this.filter
                    , new INetworkListeners.ErrorListener() {
                @Override
                public void onErrorResponse(INetworkListeners.INetworkError error) {
                    // Send null result to indicate failure
                    DebugLog.e(TAG, "Error while fetching location items from cloud: " + error.getMessage());
                    deliverResult(null);
                }
            }, new INetworkListeners.ResponseListener<ResSearchLocations>() {

                @Override
                public void onResponse(ResSearchLocations result) {
                    // A null or invalid response is delivered as null, the same as a network
                    // error.
                    if (result != null && result.isValid()) {
                        lastResSearchLocations = result;
                        deliverResult(lastResSearchLocations);
                    } else {
                        deliverResult(null);
                    }
                }
            });
        }

        /**
         * Resetting cancels pending searches under REQ_TAG; the cached response stays in the
         * loader object.
         */
        @Override
        protected void onReset() {
            // Cancel any request to locations service
            try {
                NetworkManager.getInstance().cancelAll(REQ_TAG);
            } catch (NetworkManager.ManagerNotInitializedException e) {
                DebugLog.w(TAG, "Cannot cancel net request - manager is not initialized");
            }
        }
    }
}
