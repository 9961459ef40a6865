/*
 * Runs the venue page. onCreate reads the location ID from the arguments and starts a
 * VenueDetailsTask whose result goes to VenueDetailsProxy, which keeps the details and binds them
 * into the feed UI. Each onStart runs a VenueOffersTask whose offers reach onDataReady. The feed
 * UI comes from UIFactory in onCreateView and reports user actions back through the listener
 * methods: offer and video clicks, navigation, Facebook check-in, web page, terms and rewards.
 * Actions that need venue details read them from the proxy and return early while the details are
 * missing or invalid.
 */
package com.dalderel.PowerMatrix_Android.fragments;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.share.model.ShareHashtag;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.gson.Gson;
import com.dalderel.PowerMatrix_Android.AppActivity;
import com.dalderel.PowerMatrix_Android.MoreActivity;
import com.dalderel.PowerMatrix_Android.R;
import com.dalderel.PowerMatrix_Android.RewardInboxActivity;
import com.dalderel.PowerMatrix_Android.VideoActivity;
import com.dalderel.PowerMatrix_Android.WebContentActivity;
import com.dalderel.PowerMatrix_Android.cloud.ResVenueOffers;
import com.dalderel.PowerMatrix_Android.model.PMTVenueDetails;
import com.dalderel.PowerMatrix_Android.tasks.ITask;
import com.dalderel.PowerMatrix_Android.tasks.VenueDetailsTask;
import com.dalderel.PowerMatrix_Android.tasks.VenueOffersTask;
import com.dalderel.PowerMatrix_Android.ui.IUIVenueFeed;
import com.dalderel.PowerMatrix_Android.ui.UIFactory;
import com.dalderel.PowerMatrix_Android.utils.AppLoginManager;
import com.dalderel.PowerMatrix_Android.utils.DataStorage;
import com.dalderel.PowerMatrix_Android.utils.DebugLog;
import com.dalderel.PowerMatrix_Android.utils.FacebookVenueCheckInCallback;
import com.dalderel.PowerMatrix_Android.utils.LocalyticsManager;
import com.dalderel.PowerMatrix_Android.utils.Utils;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Implements the offers-task listener, the feed UI listener and the age dialog callback, so a
 * single fragment instance receives all three kinds of events.
 */
public class VenueDetailsFragment extends Fragment implements ITask.Listener<ResVenueOffers>, IUIVenueFeed.IUIVenueFeedListener, AgeRestrictionDialogFragment.CallbackListener {
    /**
     * Key used both for this fragment's arguments and for the bundles passed to the details and
     * offers tasks.
     */
    public static final String LOCATION_ID = "locationID";
    /**
     * Extra key under which the video address is handed to VideoActivity.
     */
    private static final String VIDEO_URL = "videoUrl";
    private static final String TAG = "VenueDetailsFragment";
    private IUIVenueFeed venueFeedUi;
    /**
     * Holds the latest loaded venue details; its getter returns null until a details task has
     * delivered.
     */
    private VenueDetailsProxy venueDetailsProxy;
    /**
     * Stays null when the fragment has no arguments, and getData then starts no offers task.
     */
    private String locationID;
    /**
     * Non-null while an age dialog is open, which stops showAgeValidation from stacking a second
     * one; onDateEntered clears it.
     */
    private AgeRestrictionDialogFragment ageRestrictionDialogFragment;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before the arguments check, so later calls to
        // venueDetailsProxy.getPmtVenueDetails() do not hit a null proxy even when no arguments
        // were given.
        venueDetailsProxy = new VenueDetailsProxy();

        Bundle args = getArguments();
        if (args != null) {
            locationID = args.getString(LOCATION_ID, null);

            //Load venue details content asynchronously
            VenueDetailsTask venueDetailsTask = new VenueDetailsTask();
            // The details task uses this fragment's loader manager, while getData uses the one
            // held by the host AppActivity.
            venueDetailsTask.setLoaderManager(getLoaderManager());
            venueDetailsTask.setListener(venueDetailsProxy);

            Bundle arg = new Bundle();
            arg.putString(LOCATION_ID, locationID);
            venueDetailsTask.execute(getContext(), arg);

            DebugLog.d(TAG, "====> Enter Venue: locationID: " +  locationID);
        }
    }

    /**
     * Replacing the proxy drops the previous details, so details-based actions return early until
     * the new task delivers. The request uses the locationID stored in onCreate.
     */
    public void refetchVenueDetailsData() {
        //Load venue details content asynchronously
        venueDetailsProxy = new VenueDetailsProxy();
        VenueDetailsTask venueDetailsTask = new VenueDetailsTask();
        venueDetailsTask.setLoaderManager(getLoaderManager());
        venueDetailsTask.setListener(venueDetailsProxy);

        Bundle arg = new Bundle();
        arg.putString(LOCATION_ID, locationID);
        venueDetailsTask.execute(getContext(),  arg);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The UI implementation is looked up by the interface's simple name and cast, so UIFactory
        // must register an IUIVenueFeed under that key.
        venueFeedUi = (IUIVenueFeed) UIFactory.getInstance().getUI(IUIVenueFeed.class.getSimpleName());
        venueFeedUi.init(inflater, container);
        venueFeedUi.setActivity(getActivity());
        venueFeedUi.setListener(this);

        //Tag screen on localytics.
        LocalyticsManager.tagScreen(getContext().getApplicationContext(), LocalyticsManager.LOCATION_PAGE);

        return venueFeedUi.getRootView();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Every start forces a fresh offers fetch with the progress bar shown.
        getData(true, false);
    }

    /**
     * fetchNewData is passed on as the task's force-update flag, and silent skips showing the
     * progress bar. The host activity must be an AppActivity, since it is cast for both the
     * progress bar and the loader manager.
     */
    @Override
    public void getData(boolean fetchNewData, boolean silent) {

        final VenueOffersTask task = new VenueOffersTask();

        if (!TextUtils.isEmpty(locationID)) {

            //Show progressbar
            if (!silent) {
                ((AppActivity) getActivity()).getProgressBar().setVisibility(View.VISIBLE);
            }

            Bundle args = new Bundle();
            args.putString(LOCATION_ID, locationID);
            args.putBoolean(VenueOffersTask.FORCE_UPDATE_ARG, fetchNewData);

            task.setLoaderManager(((AppActivity) getActivity()).loaderManager);
            task.setListener(this);
            task.execute(getActivity(), args);
        }
    }

    /**
     * This sets the venue details as a Json encoded data, and show the opening hours in a dialog
     *
     * @param fragmentManager The fragment manager to execute the transaction to show the dialog
     */
    public void showOpenHours(FragmentManager fragmentManager) {
        // Opening hours are shown only from valid loaded details; the dialog receives them as a
        // Gson JSON string under its PMT_VENUE_DETAILS key.
        PMTVenueDetails pmtVenueDetails = venueDetailsProxy.getPmtVenueDetails();
        if (pmtVenueDetails == null || !pmtVenueDetails.isValid()) {
            DebugLog.d(TAG, "Venue details data is null cannot show openHours");
            return;
        }

        OpenHoursDialogFragment openHoursDialogFragment = new OpenHoursDialogFragment();
        openHoursDialogFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.Dialog_FullScreenTransparentBackground);

        //Set data
        Bundle args = new Bundle();
        args.putString(OpenHoursDialogFragment.PMT_VENUE_DETAILS, new Gson().toJson(pmtVenueDetails));
        openHoursDialogFragment.setArguments(args);

        //Show dialog
        openHoursDialogFragment.show(fragmentManager, OpenHoursDialogFragment.class.getSimpleName());
    }

    /**
     * The ad click is tagged before the URL is checked, so offers with an empty click URL are
     * still counted but open nothing.
     */
    @Override
    public void onItemChosen(ResVenueOffers.VenueOffer offer) {

        //Tag localytics ad click event
        LocalyticsManager.adClickEvents(getContext(), false, offer, venueDetailsProxy.getPmtVenueDetails());

        String url = offer.getClickEventUrl();
        if (!TextUtils.isEmpty(url)) {
            Uri uri = Uri.parse(url);

            // Links with the jalvaren scheme stay in the app, with scheme and host compared
            // ignoring case. Hosts other than checkin and login do nothing.
            if ("jalvaren".equalsIgnoreCase(uri.getScheme())) {
                if ("checkin".equalsIgnoreCase(uri.getHost())) {
                    //Do FB check in
                    onFBCheckIn();
                } else if ("login".equalsIgnoreCase(uri.getHost())) {
                    //Just open MoreActivity to activate login UI
                    getActivity().startActivity(new Intent(getActivity(), MoreActivity.class));
                }

            } else {
                //Open url in browser
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Utils.formatUrl(getActivity(), url)));
                // Any other scheme, or none, is passed through Utils.formatUrl and opened with
                // ACTION_VIEW.
                getActivity().startActivity(intent);
            }
        }
    }

    @Override
    public void onNavigate() {
        // Navigation needs valid details with both coordinates present; otherwise it logs a
        // warning and does nothing.
        PMTVenueDetails pmtVenueDetails = venueDetailsProxy.getPmtVenueDetails();
        if (pmtVenueDetails == null || !pmtVenueDetails.isValid() || TextUtils.isEmpty(pmtVenueDetails.getLatitude()) || TextUtils.isEmpty(pmtVenueDetails.getLongitude())) {
            DebugLog.w(TAG, "No venue details data to use for navigation");
            return;
        }

        //Tag localytics event
        LocalyticsManager.navigationClickEvents(getActivity(), pmtVenueDetails);

        String lat = pmtVenueDetails.getLatitude();
        String lon = pmtVenueDetails.getLongitude();
        String name = pmtVenueDetails.getVenueName();

        // Coordinates 0,0 with q= tells the map to place the marker from the query. Uri.encode
        // turns the comma into %2C, and the name, encoded too (its own parentheses included), is
        // added in parentheses as the label. For example, lat "32.1", lon "34.8" and name
        // "Cafe & Bar" give geo:0,0?q=32.1%2C34.8(Cafe%20%26%20Bar)&mode=d.
        Uri uri = Uri.parse("geo:0,0?q=" + Uri.encode(lat + "," + lon) + "(" + Uri.encode(name).replace("(", "%28").replace(")", "%29") + ")&mode=d");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // Restricting the intent to the Google Maps package means no other map app is offered.
        intent.setPackage("com.google.android.apps.maps");

        // resolveActivity returns null when no matching activity exists, such as Google Maps not
        // being installed; the tap is then ignored instead of startActivity throwing.
        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
            getActivity().startActivity(intent);
        }
    }

    @Override
    public void onFBCheckIn() {
        // Check-in needs valid details with a Facebook check-in ID; without one the tap does
        // nothing.
        PMTVenueDetails pmtVenueDetails = venueDetailsProxy.getPmtVenueDetails();
        if (pmtVenueDetails != null && pmtVenueDetails.isValid() && !TextUtils.isEmpty(pmtVenueDetails.getFbChekInID())) {
            DebugLog.d(TAG, "Try sharing on FB with venue location");
            //Try check in using displayed location ID
            doFBCheckIn(pmtVenueDetails.getFbChekInID(), pmtVenueDetails.getVenuePageURL(),
                    new FacebookVenueCheckInCallback(getContext(), pmtVenueDetails));
        }
    }

    /**
     * Picks the share content: place and hashtag only when the Facebook app is installed and
     * enabled, and place, hashtag and page URL when it is missing, disabled or its status cannot
     * be read. An empty page URL is replaced by a fixed page address first.
     */
    public void doFBCheckIn(String placeId, String pageUrl, FacebookVenueCheckInCallback callback) {

        ShareLinkContent content;

        if (TextUtils.isEmpty(pageUrl)) {
            //Set default url to facebook page
            pageUrl = "https://www.facebook.com/ExampleBrandPage/";
        }

        if (Utils.isAppInstalled(getContext(), "com.facebook.katana")) {
            DebugLog.d(TAG, "FB app is installed - check for app's status");

            try {
                //Check if the facebook app is enabled or not. If it is disabled, check in with URL instead
                ApplicationInfo appInfo = getActivity().getPackageManager().getApplicationInfo("com.facebook.katana", 0);
                if (appInfo.enabled) {
                    DebugLog.d(TAG, "FB app is enabled so do check in without url");
                    //This creates the share check in using only placeId
                    content = getContentForApp(placeId);
                } else {
                    DebugLog.d(TAG, "FB app is NOT enabled so use web instead");
                    content = getContentForWeb(placeId, pageUrl);
                }
            } catch (Exception e) {
                DebugLog.w(TAG, "Cannot get app status, use web instead");
                content = getContentForWeb(placeId, pageUrl);
            }
        } else {
            DebugLog.d(TAG, "No FB app installed so do check in using url");
            content = getContentForWeb(placeId, pageUrl);
        }

        // Built on the fragment, so the dialog's result returns through this fragment's
        // onActivityResult to the shared Facebook callback manager registered on the next line.
        ShareDialog dialog = new ShareDialog(this);
        dialog.registerCallback(AppLoginManager.getInstance().getFbCallbackManager(), callback);
        // AUTOMATIC lets the Facebook SDK choose how the dialog is shown.
        dialog.show(content, ShareDialog.Mode.AUTOMATIC);
    }

    /**
     * Same content as getContentForWeb except that no content URL is set.
     */
    private ShareLinkContent getContentForApp(String placeId) {
        return new ShareLinkContent.Builder()
                .setPlaceId(placeId)
                .setShareHashtag(new ShareHashtag.Builder()
                        .setHashtag("#ExampleBrand")
                        .build())
                .build();
    }

    private ShareLinkContent getContentForWeb(String placeId, String pageUrl) {

        return new ShareLinkContent.Builder()
                .setPlaceId(placeId)
                .setShareHashtag(new ShareHashtag.Builder()
                        .setHashtag("#ExampleBrand")
                        .build())
                .setContentUrl(Uri.parse(pageUrl))
                .build();
    }

    /**
     * Passes this result to the Facebook CallbackManager
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result is forwarded without checking the request code; the callback manager
        // decides which results belong to Facebook.
        AppLoginManager.getInstance().getFbCallbackManager().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onShowWebPage() {
        // Opens nothing until valid details are loaded; the page URL goes through Utils.formatUrl
        // before ACTION_VIEW.
        PMTVenueDetails pmtVenueDetails = venueDetailsProxy.getPmtVenueDetails();
        if (pmtVenueDetails == null || !pmtVenueDetails.isValid()) {
            return;
        }

        //Tag localytics event
        LocalyticsManager.visitUsClickEvents(getActivity(), pmtVenueDetails);
        //Show webPage
        getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Utils.formatUrl(getActivity(), pmtVenueDetails.getVenuePageURL()))));
    }

    @Override
    public void onVideoClicked(ResVenueOffers.VenueOffer offer) {

        // Offers without a resource URL do nothing; otherwise the video click is tagged and the
        // URL is handed to VideoActivity.
        if (!TextUtils.isEmpty(offer.getResUrl())) {
            //tag Localytics event
            LocalyticsManager.adVideoClickEvents(getActivity(), false, offer, venueDetailsProxy.getPmtVenueDetails());

            Intent intent = new Intent(getActivity(), VideoActivity.class);
            intent.putExtra(VIDEO_URL, offer.getResUrl());
            getActivity().startActivity(intent);
        }
    }

    @Override
    public void onDataReady(ResVenueOffers data) {

        // The progress bar is hidden only when the host is an AppActivity that has one, which
        // avoids a cast failure or null access here.
        FragmentActivity activity = getActivity();
        if (activity instanceof AppActivity) {
            AppActivity appActivity = (AppActivity) activity;

            if (appActivity.getProgressBar() != null)
                appActivity.getProgressBar().setVisibility(View.GONE);

        }
        // A null response or null offers array reaches bindData as null rather than an empty list.
        List<ResVenueOffers.VenueOffer> offers = null;
        if (data != null && data.getOffers() != null) {
            //Convert array to a List
            offers = Arrays.asList(data.getOffers());
        }

        venueFeedUi.bindData(offers);
    }

    @Override
    public void onTaskCanceled() {

    }

    /**
     * A separate listener object is needed because this fragment already implements ITask.Listener
     * with ResVenueOffers, and Java does not allow one class to implement the same generic
     * interface twice with different type arguments.
     */
    private class VenueDetailsProxy implements ITask.Listener<PMTVenueDetails> {

        /**
         * Shadows the outer TAG so this proxy's log lines carry its own class name.
         */
        private final String TAG = VenueDetailsProxy.class.getSimpleName();
        private PMTVenueDetails pmtVenueDetails;

        @Override
        public void onDataReady(PMTVenueDetails data) {
            // The stored details are replaced even when data is null, so a failed reload clears
            // the previous details.
            pmtVenueDetails = data;
            venueFeedUi.bindVenueDetailsData(pmtVenueDetails);
        }

        @Override
        public void onTaskCanceled() {
            DebugLog.d(TAG, "Venue details data fetching got canceled");
        }

        @Nullable
        public PMTVenueDetails getPmtVenueDetails() {
            return pmtVenueDetails;
        }
    }

    /**
     * VenueOffers resolving age validation
     */

    public void showAgeValidation() {
        // The style and callback are set before show, so the dialog reports its date back to
        // onDateEntered.
        if (ageRestrictionDialogFragment == null) {
            ageRestrictionDialogFragment = new AgeRestrictionDialogFragment();
            ageRestrictionDialogFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.Dialog_FullScreenWhiteBackground);
            ageRestrictionDialogFragment.setCallbackListener(this);
            ageRestrictionDialogFragment.show(getChildFragmentManager(), AgeRestrictionDialogFragment.TAG);
        }
    }

    public String getVenueLocationId() {
        return locationID;
    }

    /**
     * The dialog reference is cleared first, whatever the date, so a later showAgeValidation can
     * open a new dialog. A null date stores nothing and leaves the feed unrefreshed.
     */
    @Override
    public void onDateEntered(Date date) {
        ageRestrictionDialogFragment = null;

        //store date of birth
        if (date != null) {
            // The birthday is stored in ISO form, while Localytics receives its own format from
            // Utils.formatDateToLocalytics below.
            String formattedDate = Utils.formatDateToISO(date);
            DebugLog.d(TAG, "Got user birthday date: " + formattedDate);
            DataStorage.getInstance().setUserDateOfBirth(getContext(), formattedDate);

            //Log positive age verification event to localytics
            LocalyticsManager.ageVerificationEvents(getActivity(), "Venue page", true, venueDetailsProxy.getPmtVenueDetails());

            //log user age to localytics
            LocalyticsManager.updateProfileWithBirthDate(getContext().getApplicationContext(), Utils.formatDateToLocalytics(date));

            //refresh the feed UI
            venueFeedUi.refresh();
        }
    }

    /**
     * Rewards And Deals Section
     */

    @Override
    public void onTermsOfUseClicked() {
        DebugLog.d(TAG, "Start new activity to show terms and conditions");
        //Tag screen on localytics
        LocalyticsManager.tagScreen(getContext().getApplicationContext(), LocalyticsManager.TERMS_OF_USE);

        // WebContentActivity gets the title as a string resource ID and the URL already resolved
        // to a string.
        Intent intent = new Intent(getActivity(), WebContentActivity.class);
        intent.putExtra(WebContentActivity.TITLE_RES_ARG, R.string.terms_and_cond_title);
        intent.putExtra(WebContentActivity.URL_ARG, getString(R.string.terms_and_cond_url));

        startActivity(intent);
    }

    @Override
    public void onMyAllRewardsClicked() {
        // This shared static field is set before starting the inbox, so its analytics events are
        // attributed to the venue page.
        LocalyticsManager.rewardInboxEventSrc = LocalyticsManager.SRC_VENUE_PAGE;

        Intent intent = new Intent(getActivity(), RewardInboxActivity.class);
        // The customer key and the venue details for analytics are passed only once details are
        // loaded; otherwise the inbox opens without the extra.
        if (venueDetailsProxy != null && venueDetailsProxy.getPmtVenueDetails() != null) {
            intent.putExtra(RewardInboxActivity.EXTRA_CUSTOMER_KEY, venueDetailsProxy.getPmtVenueDetails().getCustomerID());

            LocalyticsManager.rewardInboxEventVenueDetails = venueDetailsProxy.getPmtVenueDetails();
        }

        startActivity(intent);
    }
}
