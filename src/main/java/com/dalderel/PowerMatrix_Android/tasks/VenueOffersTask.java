/*
 * Fetches venue offers from the cloud through a plain Loader that keeps the last valid response in
 * memory. execute() uses a loader id taken from the LoaderManager, so one loader serves every
 * location, and restarts it when an update is forced or the location changed; otherwise initLoader
 * reuses it. On start the loader delivers its cached offers unless forced, and otherwise cancels
 * older requests and issues a new one. A failed or invalid response is delivered as null, which
 * the listener receives through onDataReady; a reset reaches it as onTaskCanceled.
 */
package com.dalderel.PowerMatrix_Android.tasks;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;

import com.dalderel.PowerMatrix_Android.cloud.CloudServices;
import com.dalderel.PowerMatrix_Android.cloud.ResVenueOffers;
import com.dalderel.PowerMatrix_Android.network.INetworkListeners;
import com.dalderel.PowerMatrix_Android.network.NetworkManager;
import com.dalderel.PowerMatrix_Android.utils.DebugLog;

/**
 * Loader responsible for fetching the venue offers
 */

public class VenueOffersTask implements ITask<ResVenueOffers>,
        LoaderManager.LoaderCallbacks<ResVenueOffers> {
    private static final int LOADER_ID_BASE = VenueOffersTask.class.hashCode();
    private static final String TAG = "VenueOffersTask";
    public static final String LOCATION_ID = "locationID";
    // if this argument is supplied then we will force update the offers
    public static final String FORCE_UPDATE_ARG = "force_update_arg";

    private Listener<ResVenueOffers> listener;
    private Context context;
    private String locationID;
    private LoaderManager loaderManager;
    /**
     * Set only from args, so null args keep the previous value, including true.
     */
    private boolean forceUpdate = false;

    @Override
    public void execute(Context ctx, Bundle args) {
        if (loaderManager == null) {
            return;
        }

        this.context = ctx;

        if (args != null) {
            // A bundle without the key gives the empty string, which compares unequal to a loader
            // created for a real id.
            this.locationID = args.getString(LOCATION_ID, "");
            this.forceUpdate = args.getBoolean(FORCE_UPDATE_ARG, false);
        }

        // The location does not enter the id: locations A then B on the same manager get the same
        // loader, so only the locationId check below tells them apart.
        int loaderId = LOADER_ID_BASE + loaderManager.hashCode();
        // Null until a loader exists for this id.
        VenueOffersLoader loader = (VenueOffersLoader) loaderManager.<ResVenueOffers>getLoader(loaderId);

        // restartLoader builds a new loader through onCreateLoader. initLoader reuses an existing
        // one, which keeps its old location id, so a loader of another location is restarted.
        if (forceUpdate || (loader != null && !TextUtils.equals(loader.locationId, locationID))) {
            loaderManager.restartLoader(loaderId, null, this);
        } else {
            loaderManager.initLoader(loaderId, null, this);
        }
    }

    @Override
    public void setLoaderManager(LoaderManager manager) {
        this.loaderManager = manager;
    }

    @Override
    public void setListener(Listener<ResVenueOffers> listener) {
        this.listener = listener;

    }

    @Override
    public Loader<ResVenueOffers> onCreateLoader(int id, Bundle args) {
        // The new loader takes the location id and force flag from the latest execute.
        VenueOffersLoader loader = new VenueOffersLoader(context);
        loader.setLocationId(locationID);
        // if we need to force update to be true when loader is going to load, we set that here
        if (forceUpdate) {
            // The flag stays true for this loader's life, so each later start refetches instead of
            // using the cache.
            loader.forceLoad = true;
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<ResVenueOffers> loader, ResVenueOffers result) {
        DebugLog.d(TAG, "Venue offers data is ready");

        // The result is null after a failed or invalid fetch.
        if (listener != null) {
            listener.onDataReady(result);
        }
    }

    @Override
    public void onLoaderReset(Loader<ResVenueOffers> loader) {
        DebugLog.d(TAG, "Venue offers loader got reset");
        if (listener != null) {
            listener.onTaskCanceled();
        }
    }

    private static class VenueOffersLoader extends Loader<ResVenueOffers> {
        private String locationId;
        /**
         * Only valid responses are stored here; null deliveries leave it unchanged.
         */
        private ResVenueOffers lastFetchedVenueOffers;
        private String reqTag = "venue_offers_req_tag" + getId();
        /**
         * When true, onStartLoading skips the cache and always fetches.
         */
        private boolean forceLoad;

        public VenueOffersLoader(Context context) {
            super(context);
        }

        public void setLocationId(String id) {
            this.locationId = id;
        }

        @Override
        protected void onStartLoading() {
            super.onStartLoading();
            // Example: a second start for the same location with cached offers and no force
            // delivers them without a request.
            if (!forceLoad && lastFetchedVenueOffers != null) {
                deliverResult(lastFetchedVenueOffers);
            } else {
                forceLoad();
            }
        }

        @Override
        protected void onForceLoad() {
            try {
                // Cancels any earlier request from this loader so an old response cannot follow a
                // newer one.
                NetworkManager.getInstance().cancelAll(reqTag);
            } catch (NetworkManager.ManagerNotInitializedException e) {
                DebugLog.w(TAG, "Cannot cancel net request - manager is not initialized");
            }

            // The request is asynchronous; its callbacks deliver the outcome through
            // deliverResult.
            CloudServices.venueOffers(getContext(), reqTag, locationId,
                    new INetworkListeners.ErrorListener() {
                        @Override
                        public void onErrorResponse(INetworkListeners.INetworkError e) {
                            DebugLog.d(TAG, "Error while fetching venue offers from cloud: " + e.getMessage());
                            // Errors deliver null but keep the cached offers for the next start.
                            deliverResult(null);
                        }
                    },
                    new INetworkListeners.ResponseListener<ResVenueOffers>() {
                        @Override
                        public void onResponse(ResVenueOffers response) {
                            if (response != null && response.isValid()) {
                                lastFetchedVenueOffers = response;
                                // Caching before delivery lets the next onStartLoading redeliver
                                // these offers.
                                deliverResult(lastFetchedVenueOffers);
                            } else {
                                deliverResult(null);
                            }
                        }
                    }
            );
        }

        @Override
        protected void onReset() {
            // A reset cancels the pending request; the cached offers stay in the loader.
            try {
                NetworkManager.getInstance().cancelAll(reqTag);
            } catch (NetworkManager.ManagerNotInitializedException e) {
                DebugLog.w(TAG, "Cannot cancel net request - manager is not initialized");
            }
        }
    }
}
