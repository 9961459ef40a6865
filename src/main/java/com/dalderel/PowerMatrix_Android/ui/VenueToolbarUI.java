/*
 * Fills the collapsing toolbar of a venue details screen from a Bundle: cover image, title,
 * distance, address and open state. It shows a retry button when the bundle lacks a location id.
 * init inflates the layout once, guarded by isInitialized, and forwards clicks to the listener as
 * item ids. bindData depends on init having run first. onOffsetChanged fades the bottom container
 * as the app bar collapses. onDestroy clears the listener and the flag, so the next init inflates
 * fresh views.
 */
package com.dalderel.PowerMatrix_Android.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalderel.PowerMatrix_Android.R;
import com.dalderel.PowerMatrix_Android.utils.DataStorage;
import com.dalderel.PowerMatrix_Android.utils.DebugLog;
import com.dalderel.PowerMatrix_Android.utils.Utils;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

/**
 * A class to abstract the logic of manipulation against {@code R.layout.venue_details_toolbar} layout
 */
public class VenueToolbarUI implements IToolbarUI {

    public static final String TAG = "VenueToolbarUI";
    private Listener listener;
    private ImageView bgImg;
    private TextView distanceTV;
    private ImageView distanceImg;
    private TextView openNowTV;
    private TextView addressTV;
    private CollapsingToolbarLayout collapsingToolbarLayout;
    private Toolbar toolbar;
    private LinearLayout backIcon;
    private View btmContainer;
    private TextView noDataRetryBtn;
    private ProgressBar retryWaitingIndicator;
    /**
     * Set by the first init and cleared by onDestroy; it stops repeat inflation and lets bindData
     * detect a missing init.
     */
    private boolean isInitialized;

    public VenueToolbarUI() {
    }

    @Override
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void init(LayoutInflater inflater, ViewGroup container) {
        // A second init before onDestroy keeps the views from the first inflation and ignores the
        // new inflater and container.
        if (!isInitialized) {
            View toolbarItemView = inflater.inflate(R.layout.venue_details_toolbar, container, false);
            collapsingToolbarLayout = (CollapsingToolbarLayout) toolbarItemView.findViewById(R.id.venue_details_toolbar_collapsing);
            this.toolbar = (Toolbar) toolbarItemView.findViewById(R.id.venue_details_toolbar_toolbar);
            openNowTV = (TextView) toolbarItemView.findViewById(R.id.venue_details_open_now);
            bgImg = (ImageView) toolbarItemView.findViewById(R.id.venue_details_toolbar_bg_img);
            addressTV = (TextView) toolbarItemView.findViewById(R.id.venue_details_toolbar_address);
            distanceTV = (TextView) toolbarItemView.findViewById(R.id.venue_details_toolbar_distance_text);
            distanceImg = (ImageView) toolbarItemView.findViewById(R.id.venue_details_toolbar_distance_img);
            backIcon = (LinearLayout) toolbarItemView.findViewById(R.id.toolbar_menu_back);
            // Clicks are passed on as view ids, and are dropped while no listener is set.
            backIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(listener!=null)listener.onToolbarItemSelected(R.id.toolbar_menu_back);
				}
			});
            openNowTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(listener!=null)listener.onToolbarItemSelected(R.id.venue_details_open_now);
                }
            });
            btmContainer = toolbarItemView.findViewById(R.id.venue_details_toolbar_btm_container);
            noDataRetryBtn = (TextView) toolbarItemView.findViewById(R.id.venue_details_toolbar_retry_when_no_data);
            noDataRetryBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(listener!=null){
                        // The spinner shows before the refetch is requested and is hidden again at
                        // the start of the next bindData.
                        retryWaitingIndicator.setVisibility(View.VISIBLE);
                        // item id for retrying when data was not retrieved
                        listener.onToolbarItemSelected(REFETCH_VENUE_DETAILS);
                    }
                }
            });
            retryWaitingIndicator = (ProgressBar) toolbarItemView.findViewById(R.id.venue_details_toolbar_retry_indicator);
            // The Toolbar's own title is blanked; the visible title goes on the collapsing layout
            // in bindData.
            this.toolbar.setTitle("");
            isInitialized = true;
        }
    }

    @Override
    public void refreshState() {

    }

    @Override
    public void bindData(Bundle data) {
        // Each bind first hides the spinner and the retry button, so a bind that succeeds after a
        // retry clears both.
        retryWaitingIndicator.setVisibility(View.GONE);
        noDataRetryBtn.setVisibility(View.GONE);
        if (isInitialized) {
            // A bundle counts as venue data only when VENUE_LOCATION_ID is non-empty. Any other
            // keys without it lead to the retry button.
            if (data != null && !TextUtils.isEmpty(data.getString(VENUE_LOCATION_ID))) {
                noDataRetryBtn.setVisibility(View.GONE);
                Context context = collapsingToolbarLayout.getContext();
                String coverImg = data.getString(VENUE_BG_IMG_URL_KEY);
                if (!TextUtils.isEmpty(coverImg)) {
                    // Picasso shows the placeholder while loading and on error; onError also
                    // cancels the request and sets the same placeholder explicitly.
                    Picasso.with(context).load(coverImg).
                                    placeholder(R.drawable.place_holder_venue_details_header).error(R.drawable.place_holder_venue_details_header).into(bgImg, new Callback() {
                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onError() {
                            DebugLog.w(TAG, "We were unable to loud venue logo with Cloudinary and Picasso");
                            Picasso.with(context).cancelRequest(bgImg);
                            bgImg.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.place_holder_venue_details_header));
                        }
                    });
                } else {
                    DebugLog.w(TAG, "No venue cover image to use");
                    bgImg.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.place_holder_venue_details_header));
                }
                String vName = data.getString(VENUE_NAME_KEY);
                collapsingToolbarLayout.setTitle(vName);

                String vLocationID = data.getString(VENUE_LOCATION_ID);
                // vLocationID cannot be null here because the check above required it to be
                // non-empty. Both views are shown again, as an earlier bind may have hidden them.
                distanceTV.setVisibility(View.VISIBLE);
                distanceImg.setVisibility(View.VISIBLE);
                // The venue matching the stored current location shows "you are here" with the
                // target icon, whatever distance the bundle holds.
                if (vLocationID.equals(DataStorage.getInstance().getCurrentLocationId(context))) {
                    distanceTV.setText(R.string.you_are_here);
                    distanceImg.setImageResource(R.drawable.target);
                } else {
                    // getDouble returns 0.0 when the key is missing. So a missing, zero or
                    // negative distance hides both views with INVISIBLE, which keeps their layout
                    // space. A value of 1.5 is shown formatted.
                    double vDistance = data.getDouble(VENUE_DISTANCE);
                    if (vDistance > 0.0D) {
                        distanceTV.setText(Utils.getDistanceAsFormattedString(context, vDistance));
                        distanceImg.setImageResource(R.drawable.ic_venue_toolbar_dis);
                    } else {
                        distanceTV.setVisibility(View.INVISIBLE);
                        distanceImg.setVisibility(View.INVISIBLE);
                    }
                }
                String vAdress = data.getString(VENUE_ADDRESS_KEY);
                addressTV.setText(vAdress);
                // getBoolean defaults to false, so a bundle without this key shows the closed
                // text.
                boolean vIsOpen = data.getBoolean(VENUE_IS_OPEN_NOW);
                openNowTV.setVisibility(View.VISIBLE);
                openNowTV.setText(vIsOpen ? context.getResources().getString(R.string.open_now) : context.getResources().getString(R.string.closed_now));
            } else {
                DebugLog.w(TAG, "Got no data - show retry");
                noDataRetryBtn.setVisibility(View.VISIBLE);
            }
        } else {
            DebugLog.e(TAG, "Not ready for data binding - probably init wasn't caled");
        }
    }

    @Override
    public void setState(int state) {
    }

    @Override
    public View getAppBarAttachedView() {
        // Null until init has run.
        return this.collapsingToolbarLayout;
    }

    @Override
    public Toolbar getToolbarView() {
        return this.toolbar;
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // The fraction collapsed sets the opacity. For example, a scroll range of 200 and an
        // offset of -50 give 0.25 and an alpha of 0.75; an offset of -200 gives alpha 0.
        int totalScrollRange = appBarLayout.getTotalScrollRange();
        float percentage = (float) Math.abs(verticalOffset) / totalScrollRange;
        btmContainer.setAlpha(1 - percentage);
    }


    @Override
    public void onDestroy() {
        // The views are kept, but the cleared flag makes the next init inflate new ones, and the
        // null listener turns clicks into no-ops.
        listener = null;
        isInitialized = false;
    }
}
