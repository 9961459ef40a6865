/*
 * Venue list contract with refresh handling: the view reports onRefresh, and the host binds a
 * GenLocationItem list and toggles the indicator with startRefreshing and stopRefreshing.
 */
package com.dalderel.PowerMatrix_Android.ui;

import android.app.Activity;

import com.dalderel.PowerMatrix_Android.cloud.ResVenueOffers;
import com.dalderel.PowerMatrix_Android.model.GenLocationItem;
import com.dalderel.PowerMatrix_Android.model.PMTVenueDetails;

import java.util.List;

public interface IUIVenuesList extends IPMTUIView {
    public static interface IUIVenueListListener {
        void onRefresh();
        void onVenueChosen(PMTVenueDetails venue);
        void onOfferChosen(ResVenueOffers.VenueOffer offeritem);
        void onMyAllRewardsClicked();
        void onVideoClicked(ResVenueOffers.VenueOffer item);
    }

    void bindData(List<GenLocationItem> dataset);
    void stopRefreshing();
    void startRefreshing();

    void setListener(IUIVenueListListener listener);

    void setActivity(Activity activity);
}
