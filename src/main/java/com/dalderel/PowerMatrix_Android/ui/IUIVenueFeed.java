/*
 * Venue feed contract: the host sets an Activity and a listener, then binds the offers list and
 * the venue details in separate calls. The view calls back for navigation, check-in, video, offer
 * choice and data loading.
 */
package com.dalderel.PowerMatrix_Android.ui;

import android.app.Activity;

import com.dalderel.PowerMatrix_Android.cloud.ResVenueOffers;
import com.dalderel.PowerMatrix_Android.model.PMTVenueDetails;

import java.util.List;

public interface IUIVenueFeed extends IPMTUIView {
    void bindData(List<ResVenueOffers.VenueOffer> dataset);

    void bindVenueDetailsData(PMTVenueDetails details);

    void refresh();

    void setListener(IUIVenueFeedListener listener);

    void setActivity(Activity activity);

    public static interface IUIVenueFeedListener {
        void onShowWebPage();
        void onFBCheckIn();
        void onMyAllRewardsClicked();
        /**
         * Takes two flags: whether venue details are fetched again, and whether a progress bar is
         * shown.
         */
        void getData(boolean refetchVenueDetails, boolean showProgressBar);

        public void onVideoClicked(ResVenueOffers.VenueOffer item);

        public void onNavigate();

        public void onItemChosen(ResVenueOffers.VenueOffer offer);
    }
}
