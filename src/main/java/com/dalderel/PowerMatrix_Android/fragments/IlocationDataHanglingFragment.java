package com.dalderel.PowerMatrix_Android.fragments;

import android.support.annotation.Nullable;

/**
 * Interface declaration mant to be implemented by fragments/ UI components
 * that handle fetching and refreshing of location data.
 */
public interface IlocationDataHanglingFragment {
    /**
     * Get the data for this fragment
     * @param forceRefresh Notifier if we should fresh the current data by ignoring the current cache
     * @param query optional - the search query , keep null if not needed
     */
    void getData (Boolean forceRefresh, @Nullable String query, boolean openNow, boolean skipProgressBar);
    /**
     * Notifier for the fragment to refresh (show loader etc) and get data without caching
     */
    void refreshAsPullGestured();

    /**
     * This is called without data when a location fetch is canceled.
     */
    void onFetchLocationDataCanceled();

}
