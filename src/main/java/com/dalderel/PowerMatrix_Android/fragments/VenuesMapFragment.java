/*
 * Fetches venue search results through a LocationsTask and shows the venue entries on a map UI
 * that UIFactory builds. onCreateView must run before onStart, because onStart calls refresh,
 * which uses venueMapUi to set zoom and then calls getData. onDataReady keeps only the items whose
 * object type is "VENUE" and binds them to the map UI. onMapReady binds the stored list again, so
 * results that arrived before the map was ready still get shown. The pull-refresh and cancel
 * callbacks do nothing here.
 */
package com.dalderel.PowerMatrix_Android.fragments;

import android.location.Location;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.dalderel.PowerMatrix_Android.AppActivity;
import com.dalderel.PowerMatrix_Android.cloud.ReqSearchLocations;
import com.dalderel.PowerMatrix_Android.model.GenLocationItem;
import com.dalderel.PowerMatrix_Android.model.PMTVenueDetails;
import com.dalderel.PowerMatrix_Android.tasks.ITask;
import com.dalderel.PowerMatrix_Android.tasks.LocationsTask;
import com.dalderel.PowerMatrix_Android.ui.IUIVenuesMap;
import com.dalderel.PowerMatrix_Android.ui.UIFactory;
import com.dalderel.PowerMatrix_Android.utils.DebugLog;
import com.dalderel.PowerMatrix_Android.utils.LocalyticsManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Represent UI venue map
 */
public class VenuesMapFragment extends Fragment implements ITask.Listener<GenLocationItem[]> , OnMapReadyCallback, IUIVenuesMap.IUIVenuesMapListener, IlocationDataHanglingFragment {
    private static final String TAG = VenuesMapFragment.class.getSimpleName();

    public static final String ZOOM_IN_ARG = "zoom_in_arg";

    /**
     * When openNow is requested, this is the single filter value sent to LocationsTask.
     */
    private static final String OPEN_NOW = "Open now";
    /**
     * Compared with each item's object type; only matching items are cast to PMTVenueDetails.
     */
    private static final String VENUE = "VENUE";

    /**
     * Assigned in onCreateView; refresh and the data callbacks rely on it being set.
     */
    IUIVenuesMap venueMapUi;
    /**
     * Stays null until the first onDataReady, which lets onMapReady tell whether there is anything
     * to bind yet.
     */
    List<PMTVenueDetails> pmtVenuesDetails;

    @Override
    public void onStart() {
        super.onStart();

        refresh();
    }

    /**
     * Starts data refresh
     */
    public void refresh() {
        Bundle bundle = getArguments();
        // missing argument or true force zoom in map
        boolean zoomIn = bundle == null || bundle.getBoolean(ZOOM_IN_ARG);
        venueMapUi.zoomIn(zoomIn);
        // Always searches with no query, no open-now filter and no forced update.
        getData(false, null, false, false);
    }

    @Override
    public void getData(Boolean forceUpdate, @Nullable String query, boolean openNow,boolean skipProgressBar) {
        LocationsTask task = new LocationsTask();
        // The cast requires the host to be an AppActivity, even though the GPS lookup below checks
        // the type first.
        task.setLoaderManager(((AppActivity)getActivity()).loaderManager);
        Bundle argsBundle = new Bundle();
        FragmentActivity activity = getActivity();
        if (activity instanceof AppActivity) {
            Location currentGPSLocation = ((AppActivity)activity).getCurrentGPSLocation();
            // Without a GPS fix, no GPS JSON is put in the bundle and the task runs on query and
            // filter alone.
            if (currentGPSLocation != null) {
                ReqSearchLocations.GPSData gpsData = new ReqSearchLocations.GPSData();
                gpsData.setLat(currentGPSLocation.getLatitude());
                gpsData.setLon(currentGPSLocation.getLongitude());
                gpsData.setAccuracyInMeters(currentGPSLocation.getAccuracy());
                argsBundle.putString(LocationsTask.GPSDATA_JSON_ARG, new Gson().toJson(gpsData));
            }
        }


        // The filter is an empty array rather than null when openNow is false.
        String[] filter = new String[0];
        if (openNow) {
            filter = new String[]{OPEN_NOW};
        }
        argsBundle.putString(LocationsTask.QUERY_ARG, query);
        argsBundle.putStringArray(LocationsTask.FILTER_ARG, filter);
        argsBundle.putString(LocationsTask.QUERY_ARG, query);
        argsBundle.putBoolean(LocationsTask.FORCE_UPDATE_ARG, forceUpdate);
        task.setListener(this);
        // The result comes back through onDataReady, or onTaskCanceled if the task is cancelled.
        task.execute(getActivity(), argsBundle);
    }

    @Override
    public @Nullable View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        venueMapUi = (IUIVenuesMap) UIFactory.getInstance().getUI(IUIVenuesMap.class.getSimpleName());
        venueMapUi.init(inflater, container);
        venueMapUi.setListener(this);
        venueMapUi.setFragmentManager(getChildFragmentManager());
        venueMapUi.setOnMapReadyCallbackListener(this);

        LocalyticsManager.tagScreen(getContext().getApplicationContext(), LocalyticsManager.LOCATION_MAP);
        return venueMapUi.getRootView();
    }


    @Override
    public void onVenueChosen(PMTVenueDetails venue) {
        LocalyticsManager.venueClickEvents(getContext(), venue);
        AppActivity appActivity = ((AppActivity) getActivity());
        appActivity.showVenueDetails(venue.getLocationID(), venue.getDistanceInKM());
    }

    @Override
    public LatLng getCurrentGPSLocation() {
        FragmentActivity activity = getActivity();
        if (activity instanceof AppActivity) {
            AppActivity appActivity = (AppActivity) activity;
            Location currentGPSLocation = appActivity.getCurrentGPSLocation();
            if (currentGPSLocation != null) {
                return new LatLng(currentGPSLocation.getLatitude(), currentGPSLocation.getLongitude());
            }
        }
        return null;
    }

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

        // A new list replaces the previous one on each result, so a null or empty response binds
        // an empty list.
        pmtVenuesDetails = new ArrayList<>();
        if (response != null && response.length > 0) {

            for (int i = 0; i < response.length; i++) {

                if (response[i].getObjectType().equals(VENUE)) {
                    PMTVenueDetails pmtVenueDetails = (PMTVenueDetails) response[i].getItem();
                    pmtVenuesDetails.add(pmtVenueDetails);
                }
            }
        }

        venueMapUi.bindData(pmtVenuesDetails);
    }

    @Override
    public void refreshAsPullGestured() {
        // The map has no feed to pull-refresh, so this only logs.
        DebugLog.d(TAG, "We are on map - no feed to make pull refresh");
    }

    @Override
    public void onFetchLocationDataCanceled() {

    }

    @Override
    public void onTaskCanceled() {

    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The map is handed to the UI before rebinding, so the stored venues are bound to a ready
        // map.
        venueMapUi.onMapReady(googleMap);
        if (pmtVenuesDetails != null)
            venueMapUi.bindData(pmtVenuesDetails);
    }
}
