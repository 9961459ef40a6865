package com.dalderel.PowerMatrix_Android.fragments;

import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.dalderel.PowerMatrix_Android.AppActivity;
import com.dalderel.PowerMatrix_Android.MoreActivity;
import com.dalderel.PowerMatrix_Android.RewardInboxActivity;
import com.dalderel.PowerMatrix_Android.VideoActivity;
import com.dalderel.PowerMatrix_Android.cloud.ReqSearchLocations;
import com.dalderel.PowerMatrix_Android.cloud.ResVenueOffers;
import com.dalderel.PowerMatrix_Android.model.GenLocationItem;
import com.dalderel.PowerMatrix_Android.model.PMTVenueDetails;
import com.dalderel.PowerMatrix_Android.tasks.ITask;
import com.dalderel.PowerMatrix_Android.tasks.LocationsTask;
import com.dalderel.PowerMatrix_Android.ui.IUIVenuesList;
import com.dalderel.PowerMatrix_Android.ui.UIFactory;
import com.dalderel.PowerMatrix_Android.utils.DataStorage;
import com.dalderel.PowerMatrix_Android.utils.DebugLog;
import com.dalderel.PowerMatrix_Android.utils.LocalyticsManager;
import com.dalderel.PowerMatrix_Android.utils.Utils;
import com.jalvaren.sdk.handlers.PMTLocationResultReceiver;
import com.jalvaren.sdk.handlers.QuickDiscoverLocationResultReceiver;
import com.jalvaren.sdk.model.IPMTLocation;

import java.util.Arrays;
import java.util.List;

/**
 * Represents UI venue list
 */
public class VenuesListFragment extends Fragment implements ITask.Listener<GenLocationItem[]>, IUIVenuesList.IUIVenueListListener, QuickDiscoverLocationResultReceiver.QuickDiscoverLocationCallback, IlocationDataHanglingFragment {
    /**
     * Hosts a venue list and refreshes it from jalvaren location discovery. Search calls assume
     * the host is an AppActivity, and the callbacks below assume onCreateView has already run.
     */
    private static final String TAG = VenuesListFragment.class.getSimpleName();

    /**
     * Read in onStart. When true, every start of the fragment runs the locations task with force
     * update, not only the first start.
     */
    public static final String FORCE_UPDATE_DATA_ARG = "fource_update_data_arg";

    private IUIVenuesList venueListUi;
    /**
     * When openNow is requested, this is sent as the only filter entry. Otherwise the filter is an
     * empty array, never null.
     */
    private static final String OPEN_NOW = "Open now";
    private static final String VIDEO_URL = "videoUrl";
    private QuickDiscoverLocationResultReceiver quickDiscoverLocationResultReceiver;

    /**
     * Last search query
     */
    private String queryVenueListFragment;

    /**
     * Whether only venues open now are requested
     */
    private boolean showOpenNowVenueListFragment;

    @Override
    public @Nullable View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        venueListUi = (IUIVenuesList) UIFactory.getInstance().getUI(IUIVenuesList.class.getSimpleName());
        venueListUi.init(inflater, container);
        venueListUi.setActivity(getActivity());
        venueListUi.setListener(this);

        LocalyticsManager.tagScreen(getContext().getApplicationContext(), LocalyticsManager.LOCATION_LIST);
        return venueListUi.getRootView();
    }

    /**
     * onStop detaches the discovery callback, so onStart attaches it again. Each start reloads
     * with no query and openNow false, even if a search was made before.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Re-attach to a location discovery that may still be pending
        if (quickDiscoverLocationResultReceiver != null) {
            quickDiscoverLocationResultReceiver.setQuickDiscoverLocationCallback(this);
        }

        // A missing key reads as false.
        boolean forceUpdate = getArguments() != null && getArguments().getBoolean(FORCE_UPDATE_DATA_ARG);
        getData(forceUpdate, null, false, false);
    }

    /**
     * Stores query and openNow so that a later discovery refresh repeats the same search.
     * skipProgressBar is true only from searchLocationsDataByNewLocation.
     */
    @Override
    public void getData(Boolean forceUpdate, @Nullable String query, boolean openNow , boolean skipProgressBar) {
        if (query != null) {
            queryVenueListFragment = query;
        }
        else
            queryVenueListFragment = null;
        showOpenNowVenueListFragment = openNow;
        LocationsTask task = new LocationsTask();
        // This cast comes before the instanceof check below, so a host that is not an AppActivity
        // throws here.
        task.setLoaderManager(((AppActivity)getActivity()).loaderManager);
        Bundle argsBundle = new Bundle();

        FragmentActivity activity = getActivity();

        //We get current gps location here to pass to task
        if (activity instanceof AppActivity) {
            if(!skipProgressBar)
            {
                if(((AppActivity) getActivity()).getProgressBar() != null ) {
                    ((AppActivity) getActivity()).getProgressBar().setVisibility(View.VISIBLE);
                }
            }

            AppActivity appActivity = (AppActivity) activity;

            Location currentGPSLocation = appActivity.getCurrentGPSLocation();

            // Set floating tap to charge action to unclickable until we got search result
            appActivity.getTapToChargeView().setFloatingActionViewClickable(false);

            // Without a GPS fix, no gpsdata_json_arg is put, and the request carries only the
            // query, the filter and the force flag.
            if (currentGPSLocation != null) {
                ReqSearchLocations.GPSData gpsData = new ReqSearchLocations.GPSData();
                gpsData.setLat(currentGPSLocation.getLatitude());
                gpsData.setLon(currentGPSLocation.getLongitude());
                gpsData.setAccuracyInMeters(currentGPSLocation.getAccuracy());
                // GPSData is sent as a JSON string because the Bundle carries it as a string.
                // Accuracy is the Location radius in meters.
                argsBundle.putString(LocationsTask.GPSDATA_JSON_ARG, new Gson().toJson(gpsData));
            }
        }

        String[] filter = new String[0];
        if (openNow) {
            filter = new String[]{OPEN_NOW};
        }

        // query may be null. The key is still put, with a null value.
        argsBundle.putString(LocationsTask.QUERY_ARG, query);
        argsBundle.putStringArray(LocationsTask.FILTER_ARG, filter);
        argsBundle.putBoolean(LocationsTask.FORCE_UPDATE_ARG, forceUpdate);
        task.setListener(this);
        // The result arrives in onDataReady or onTaskCanceled. Both make tap to charge clickable
        // again, undoing the disable above.
        task.execute(getActivity(), argsBundle);
    }

    /**
     * Detaching the callback keeps discovery results from reaching a stopped fragment. The
     * receiver is kept so that onStart can attach it again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (quickDiscoverLocationResultReceiver != null) {
            quickDiscoverLocationResultReceiver.setQuickDiscoverLocationCallback(null);
        }
    }
    @Override
    public void onVenueChosen(PMTVenueDetails venue) {
        LocalyticsManager.venueClickEvents(getActivity(), venue);


        AppActivity appActivity = ((AppActivity) getActivity());
        appActivity.showVenueDetails(venue.getLocationID(), venue.getDistanceInKM());
    }

    /**
     * Among jalvaren: links, only the login host opens a screen, and other hosts do nothing. Links
     * with any other scheme go to ACTION_VIEW after Utils.formatUrl. An empty link does nothing
     * apart from the analytics event.
     */
    @Override
    public void onOfferChosen(ResVenueOffers.VenueOffer offer) {
        LocalyticsManager.adClickEvents(getActivity(), true, offer, null);
        String linkUrl = offer.getClickEventUrl();
        if (!TextUtils.isEmpty(linkUrl)) {
            Uri uri = Uri.parse(linkUrl);
            if ("jalvaren".equalsIgnoreCase(uri.getScheme())) {
                if (uri.getHost().equalsIgnoreCase("login")) {
                    Intent loginIntent = new Intent(getActivity(), MoreActivity.class);
                    getActivity().startActivity(loginIntent);
                }
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Utils.formatUrl(getActivity(), linkUrl)));
                getActivity().startActivity(intent);
            }
        }
    }

    /**
     * With an empty resource URL, neither the analytics event nor navigation happens.
     */
    @Override
    public void onVideoClicked(ResVenueOffers.VenueOffer offer) {
        if (!TextUtils.isEmpty(offer.getResUrl())) {
            LocalyticsManager.adVideoClickEvents(getActivity(), true, offer, null);

            Intent intent = new Intent(getActivity(), VideoActivity.class);
            intent.putExtra(VIDEO_URL, offer.getResUrl());
            getActivity().startActivity(intent);
        }
    }

    /**
     * A null response is passed on to the UI as null rather than as an empty list.
     */
    @Override
    public void onDataReady(GenLocationItem[] response) {
        FragmentActivity activity = getActivity();
        if (activity instanceof AppActivity) {
            if(((AppActivity) getActivity()).getProgressBar() != null ) {
                ((AppActivity) getActivity()).getProgressBar().setVisibility(View.GONE);
            }
            AppActivity appActivity = (AppActivity) activity;
            appActivity.getTapToChargeView().setFloatingActionViewClickable(true);
        }
        if (response != null) {
            // Arrays.asList gives a fixed-size list backed by the response array.
            List<GenLocationItem> locationItemsList = Arrays.asList(response);
            venueListUi.bindData(locationItemsList);
        } else {
            venueListUi.bindData(null);
        }
    }

    @Override
    public void refreshAsPullGestured() {
        if (venueListUi != null) {
            venueListUi.startRefreshing();
        } else {
            DebugLog.w(TAG, "UI feed is not initialized - cannot refresh");
        }
    }

    /**
     * A new receiver is made for each refresh. Its Handler is bound to the looper of the calling
     * thread, so discovery callbacks run on that thread.
     */
    @Override
    public void onRefresh() {
        DebugLog.d(TAG, "Got refresh event from UI");

        // Start location discovery for getting fresh data of the current location
        FragmentActivity activity = getActivity();

        if (activity instanceof AppActivity) {
            AppActivity appActivity = (AppActivity) activity;

            // Set floating tap to charge action to unclickable until we got search result
            appActivity.getTapToChargeView().setFloatingActionViewClickable(false);

            // We ask for location discovery; the result comes back through the QuickDiscoverLocationCallback methods
            quickDiscoverLocationResultReceiver = new QuickDiscoverLocationResultReceiver(new Handler());
            quickDiscoverLocationResultReceiver.setQuickDiscoverLocationCallback(this);
            appActivity.askForLocation(quickDiscoverLocationResultReceiver);
        }
    }

    /**
     * When the UI has not been created yet, nothing is reset, including the tap to charge state.
     */
    @Override
    public void onFetchLocationDataCanceled() {
        if (venueListUi != null) {
            venueListUi.stopRefreshing();

            FragmentActivity activity = getActivity();
            if (activity instanceof AppActivity) {
                AppActivity appActivity = (AppActivity) activity;
                appActivity.getProgressBar().setVisibility(View.GONE);
                // Un-sest floating tap to charge action to clickable
                appActivity.getTapToChargeView().setFloatingActionViewClickable(true);
            }
        }
    }

    @Override
    public void onTaskCanceled() {
        DebugLog.d(TAG, "Location data fetch task got canceled");

        // Sest floating tap to charge action to clickable
        FragmentActivity activity = getActivity();
        if (activity instanceof AppActivity) {
            AppActivity appActivity = (AppActivity) activity;
            appActivity.getTapToChargeView().setFloatingActionViewClickable(true);
            if(((AppActivity) getActivity()).getProgressBar() != null ) {
                ((AppActivity) getActivity()).getProgressBar().setVisibility(View.GONE);
            }
        }




    }


    /**
     * The location ID is cleared before searching. This means searchLocationsDataByNewLocation
     * searches only if a GPS fix exists and otherwise keeps the current feed.
     */
    @Override
    public void onPMTLocationNotFound() {
        DebugLog.d(TAG, "No pmt location found on refresh");

        venueListUi.stopRefreshing();

        // Reset location ID
        DataStorage.getInstance().setCurrentLocationId(getContext(), null);

        // Make refreshing geo location based locations data search
        searchLocationsDataByNewLocation();

        // Update tap to charge floating button status
        FragmentActivity activity = getActivity();
        if (activity instanceof AppActivity) {
            AppActivity appActivity = (AppActivity) activity;
            appActivity.getTapToChargeView().setFloatingActionViewClickable(true);
            appActivity.getTapToChargeView().updateByLocationState(false);
        }
    }

    /**
     * For ERROR_CODE_SDK_NOT_INITIALIZED and ERROR_BLE_MALFUNCTION, the stored location ID is kept
     * and only a dialog is shown. Any other code clears it. No search is made in any case.
     */
    @Override
    public void onDiscoveryFailed(int errorCode) {
        FragmentActivity activity = getActivity();
        boolean isAppActivity = activity instanceof AppActivity;

        if (isAppActivity) {
            // Update tap to charge floating button status
            AppActivity appActivity = (AppActivity) activity;
            appActivity.getTapToChargeView().setFloatingActionViewClickable(true);
            appActivity.getTapToChargeView().updateByLocationState(false);
        }

        venueListUi.stopRefreshing();

        DebugLog.d(TAG, "pmt location discovery failed on refresh");

        if (PMTLocationResultReceiver.ERROR_CODE_SDK_NOT_INITIALIZED == errorCode) {
            DebugLog.w(TAG, "Cannot discover location with SDK - SDK not initialized");

            if (isAppActivity) {
                ((AppActivity) activity).showSDKNotInitializedDialog();
            }
        }
        else if (PMTLocationResultReceiver.ERROR_BLE_MALFUNCTION == errorCode) {
            DebugLog.w(TAG, "Facing some unknown issue with BLE - show info");

            if (isAppActivity) {
                ((AppActivity) activity).showBluetoothErrorDialog();
            }
        }
        else {
            // Reset location ID
            DataStorage.getInstance().setCurrentLocationId(getContext(), null);
        }
    }

    /**
     * The stored ID is read before the new one is saved. If the order were swapped, the comparison
     * would always see them as equal. For example, stored "0A1B" and found "0A1B" gives a search.
     * Stored null or "0C2D" gives the venue screen.
     */
    @Override
    public void onPMTLocationFound(IPMTLocation pmtLocation) {
        DebugLog.d(TAG, "pmt location found on refresh");

        venueListUi.stopRefreshing();

        // Checking if different location found
        DataStorage dataStorage = DataStorage.getInstance();

        String newLocationID = pmtLocation.getLocationIdHex();
        String lastLocationID = dataStorage.getCurrentLocationId(getContext());
        boolean isLocationDifferent = (null == lastLocationID) || !lastLocationID.equals(newLocationID);

        // Memorize last location
        DataStorage.getInstance().setCurrentLocationId(getContext(), newLocationID);

        FragmentActivity activity = getActivity();
        boolean isAppActivity = activity instanceof AppActivity;

        if (isAppActivity) {
            // Update tap to charge floating button status
            AppActivity appActivity = (AppActivity) activity;
            appActivity.getTapToChargeView().setFloatingActionViewClickable(true);
            appActivity.getTapToChargeView().updateByLocationState(true);
        }

        if (isLocationDifferent && isAppActivity) {
            // When pmt location found - we are moving directly to this place info
            AppActivity appActivity = (AppActivity) activity;
            // The distance is passed as 0 for a venue found by discovery.
            appActivity.showVenueDetails(newLocationID, 0);
            // After this, the locations data is force-updated when the user returns from the
            // venue.
            appActivity.forceUpdateLocationsDataWhenBackFromVenue();
        }
        else {
            searchLocationsDataByNewLocation();
        }
    }

    /**
     * No request is made when there is neither a stored location ID nor a GPS fix. Otherwise the
     * last query and openNow are repeated with force update and without the progress bar.
     */
    private void searchLocationsDataByNewLocation() {
        DataStorage dataStorage = DataStorage.getInstance();
        String lastLocationID = dataStorage.getCurrentLocationId(getContext());

        FragmentActivity activity = getActivity();

        Location currentGPSLocation = null;
        //We get current gps location here to include it in search request
        if (activity instanceof AppActivity) {
            AppActivity appActivity = (AppActivity) activity;
            currentGPSLocation = appActivity.getCurrentGPSLocation();
        }

        // If neither pmt location found neither gps location - no reason to make search request
        if ((null == lastLocationID) && (null == currentGPSLocation)) {
            venueListUi.stopRefreshing();
            DebugLog.d(TAG, "No new location data on refresh - current feed remains");
        }
        else {
            getData(true, queryVenueListFragment, showOpenNowVenueListFragment, true);
        }
    }

    @Override
    public void onMyAllRewardsClicked() {
        LocalyticsManager.rewardInboxEventSrc = LocalyticsManager.SRC_LOCATIONS_LIST;
        LocalyticsManager.rewardInboxEventVenueDetails = null;
        startActivity(new Intent(getActivity(), RewardInboxActivity.class));
    }
}
