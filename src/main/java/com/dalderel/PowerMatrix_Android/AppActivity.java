/*
 * Hosts the main screen: venue list, map and venue-detail fragments in one container, a
 * full-screen overlay container for popups and the tutorial, a right-side drawer, a toolbar that
 * is swapped between a locations variant and a venue variant, and a floating tap-to-charge view.
 * Startup builds the UI, reads any deep link, then runs location discovery. Found, not found,
 * failed and canceled results all end in onLocationStateSet, which enables tap-to-charge and picks
 * the screen. Venue data arrives in onDataReady, which uses the distance kept in
 * venueDistanceInKM. The tap-to-charge button runs a chain of checks before the SDK's prepare and
 * tap calls, whose results return through the SDK receivers.
 */
package com.dalderel.PowerMatrix_Android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.localytics.android.Localytics;
import com.dalderel.PowerMatrix_Android.cloud.ResVenueDetails;
import com.dalderel.PowerMatrix_Android.fragments.DimBlockFragment;
import com.dalderel.PowerMatrix_Android.fragments.GeneralPopupFragment;
import com.dalderel.PowerMatrix_Android.fragments.IlocationDataHanglingFragment;
import com.dalderel.PowerMatrix_Android.fragments.TTCTutorialFragment;
import com.dalderel.PowerMatrix_Android.fragments.VenueDetailsFragment;
import com.dalderel.PowerMatrix_Android.fragments.VenuesListFragment;
import com.dalderel.PowerMatrix_Android.fragments.VenuesMapFragment;
import com.dalderel.PowerMatrix_Android.model.PMTVenueDetails;
import com.dalderel.PowerMatrix_Android.network.NetworkManager;
import com.dalderel.PowerMatrix_Android.tasks.AppSettingsTask;
import com.dalderel.PowerMatrix_Android.tasks.ITask;
import com.dalderel.PowerMatrix_Android.tasks.VenueDetailsTask;
import com.dalderel.PowerMatrix_Android.ui.IToolbarUI;
import com.dalderel.PowerMatrix_Android.ui.MoreMenuList;
import com.dalderel.PowerMatrix_Android.ui.PMTLocationsToolbarUI;
import com.dalderel.PowerMatrix_Android.ui.PMTTapToChargeView;
import com.dalderel.PowerMatrix_Android.ui.ToolbarFactory;
import com.dalderel.PowerMatrix_Android.utils.AppLoginManager;
import com.dalderel.PowerMatrix_Android.utils.ConnectivityStateHelper;
import com.dalderel.PowerMatrix_Android.utils.DataStorage;
import com.dalderel.PowerMatrix_Android.utils.DebugLog;
import com.dalderel.PowerMatrix_Android.utils.LatLonLocationProvider;
import com.dalderel.PowerMatrix_Android.utils.LocalyticsManager;
import com.dalderel.PowerMatrix_Android.utils.LocationPermissionManager;
import com.dalderel.PowerMatrix_Android.utils.PicassoCircleTransform;
import com.dalderel.PowerMatrix_Android.utils.Utils;
import com.jalvaren.sdk.PMTSdk;
import com.jalvaren.sdk.handlers.PMTLocationResultReceiver;
import com.jalvaren.sdk.handlers.PrepareForTapResultReceiver;
import com.jalvaren.sdk.handlers.QuickDiscoverLocationResultReceiver;
import com.jalvaren.sdk.handlers.TapToChargeResultReceiver;
import com.jalvaren.sdk.model.IPMTLocation;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * The activity is itself the listener for the navigation view, the venue details task, the
 * toolbar, the drawer menu, the popups, the tap-to-charge view and the three SDK result receivers,
 * so every callback lands here and can share the fields below.
 */
public class AppActivity extends BasePMTActivity implements NavigationView.OnNavigationItemSelectedListener, IScreenNavigation, ITask.Listener<PMTVenueDetails>,
        IToolbarUI.ToolBarWithSearchListener, QuickDiscoverLocationResultReceiver.QuickDiscoverLocationCallback, MoreMenuList.Listener,
        GeneralPopupFragment.CallbackListener, PMTTapToChargeView.Callback, PrepareForTapResultReceiver.PrepareForTapCallback, TapToChargeResultReceiver.TapToChargeCallback {

    private final static String TAG = AppActivity.class.getSimpleName();

    /**
     * Compared in onActivityResult with the request code of a returning activity; only a match
     * together with RESULT_OK makes the result extras get read.
     */
    private static final int REQUEST_CODE_VIDEO_ACTIVITY = 100;
    /**
     * Intent extra that carries a deep link as a URL string; the LOCALYTICS_DEEP_LINK_QUERY
     * parameter of that URL is taken as a location id, so a URL ending in "?location_id=abc"
     * yields "abc".
     */
    private static final String LOCALYTICS_DEEP_LINK_KEY = "ll_deep_link_url";
    private static final String LOCALYTICS_DEEP_LINK_QUERY = "location_id";


    private DrawerLayout drawerLayout;

    private AppBarLayout appBarLayout;

    /**
     * Shown while the SDK is being initialized again from the popup button, and hidden by both
     * onPMTSdkInitSucceed and onPMTSdkInitFailed.
     */
    private ProgressBar waitingIndicator;

    /**
     * One receiver is reused for every quick discovery call. Its callback is attached in onCreate,
     * detached in onStop and attached again in onRestart.
     */
    private QuickDiscoverLocationResultReceiver quickDiscoverLocationResultReceiver;
    private LatLonLocationProvider latLonLocationProvider;
    /**
     * Set by deepLinkHandling and read once by showScreenByLocationState, which opens that venue
     * and then sets it back to null.
     */
    private String locationIdFromDeepLink;
    /**
     * Holds a reward id from a reward link that arrived while the main container had no fragment.
     * It is delivered and cleared on the next pass through the non-deep-link branch of
     * showScreenByLocationState.
     */
    private String rewardIdToShow;
    private ConnectivityStateHelper connectivityStateHelper;
    /**
     * Updated by obsoleteAppBroadcastReceiver; while true, onDataReady does not ask the venue page
     * to show age validation.
     */
    private boolean isObsolete;

    /**
     * Handed to every VenueDetailsTask this activity creates, both on first display and on
     * refetch.
     */
    public LoaderManager loaderManager;

    /**
     * Distance passed to showVenueDetails, kept until onDataReady puts it in the toolbar bundle; a
     * deep-linked venue always gets 0.0 here.
     */
    private double venueDistanceInKM;
    /**
     * Set by forceUpdateLocationsDataWhenBackFromVenue and passed as FORCE_UPDATE_DATA_ARG the
     * next time the list is shown on return from a venue, then cleared. A return to the map leaves
     * it set.
     */
    private boolean updateListOnBackFromVenue;
    /**
     * Venue distance of the last discovered location, used when startup shows that venue directly.
     */
    private double currentDistanceInKM;

    private PMTTapToChargeView tapToChargeView;

    /**
     * Remembers the last toolbar it handed out; resetToolbar, onDestroy and the state switches all
     * act on that toolbar.
     */
    private ToolbarFactory toolbarFactory;

    /**
     * Replaced every time a toolbar is built. onPostCreate and onResume call it without a null
     * check, so initUI must have run in onCreate first.
     */
    private ActionBarDrawerToggle toggle;

    /**
     * Registered in onResume for ACTION_BATTERY_CHANGED. That broadcast is sticky, so onReceive
     * also runs right after registration with the last known battery state.
     */
    private BroadcastReceiver batteryBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Both extras default to -1 when absent; the raw "level" value is stored and shown as
            // the percentage.
            int status = intent.getIntExtra("status", -1);
            int level = intent.getIntExtra("level", -1);
            // A full battery counts as charging, so a plugged-in device at 100 shows the charging
            // state with level 100.
            boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;

            // The shared DataStorage is updated before the view so other screens read the same
            // values the view shows.
            DataStorage dataStorage = DataStorage.getInstance();
            dataStorage.setBatteryPercentage(level);
            dataStorage.setBatteryIsCharging(isCharging);

            if (isCharging) {
                tapToChargeView.setInChargingState(level);
            } else {
                tapToChargeView.setNotChargingState();
            }
        }

    };

    private BroadcastReceiver obsoleteAppBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The receiver is registered with AppSettingsTask.OBSOLETE as its action, and the same
            // string is also used as the key of the boolean extra.
            if (action.equals(AppSettingsTask.OBSOLETE)) {
                isObsolete = intent.getBooleanExtra(AppSettingsTask.OBSOLETE, false);
                // A false extra clears the flag without a dialog; only true shows the obsolete-app
                // dialog.
                if (isObsolete)
                    showObsoleteAppDialogFragment();
            }
        }
    };


    /**
     * Registered through LocalBroadcastManager in onResume and removed in onStop; reacts to a
     * location permission grant by refreshing the current fragment.
     */
    private BroadcastReceiver locationPermissionGrantedBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DebugLog.d(TAG, "User has now granted permission so simulate pull to refresh");

            Fragment currentFragment =  getSupportFragmentManager().findFragmentById(R.id.activity_app_fragment_container);
            // Only fragments implementing IlocationDataHanglingFragment can refresh; for any other
            // fragment the grant is only logged.
            if (currentFragment instanceof IlocationDataHanglingFragment) {
                IlocationDataHanglingFragment locationsFragment = (IlocationDataHanglingFragment)currentFragment;
                locationsFragment.refreshAsPullGestured();
            } else {
                DebugLog.d(TAG, "Current fragment dose NOT supportt refresh");
            }

        }
    };


    public PMTTapToChargeView getTapToChargeView() {
        return tapToChargeView;
    }

    public ProgressBar getProgressBar() {
        return waitingIndicator;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_app);


        //init the quick discovery result receiver with this activity
        quickDiscoverLocationResultReceiver = new QuickDiscoverLocationResultReceiver(new Handler());
        // The receiver and its callback must exist before initUI, because initUI ends by passing
        // this receiver to askForLocation.
        quickDiscoverLocationResultReceiver.setQuickDiscoverLocationCallback(this);

        //Init the lat-lon provider
        latLonLocationProvider = new LatLonLocationProvider(this);

        //Init the connectivity state helper
        connectivityStateHelper = new ConnectivityStateHelper(this);

        // Taken before initUI so that a venue page opened during startup can already hand the
        // loader manager to its task.
        loaderManager =  getSupportLoaderManager();

        updateListOnBackFromVenue = false;

        initUI();
    }

    @SuppressWarnings("deprecation")
    private void initUI() {

        toolbarFactory = new ToolbarFactory();

        // initialize the drawer menu layout
        drawerLayout = (DrawerLayout) findViewById(R.id.activity_app_drawer);
        // The drawer and app bar layouts must be found before the first toolbar is built, because
        // building a toolbar adds views to the app bar and wires the drawer toggle.
        appBarLayout = (AppBarLayout) findViewById(R.id.activity_app_app_bar_layout);
        waitingIndicator = (ProgressBar) findViewById(R.id.activity_app_wait_indicator);
        //start with the locations toolbar in list state
        initPMTLocationsToolbar(IToolbarUI.STATE_LIST);

        // Selecting an entry only closes the drawer; the menu entries themselves are handled by
        // MoreMenuList through onItemClicked.
        final NavigationView navigationView = (NavigationView) findViewById(R.id.activity_app_nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        //Set home button clickable
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        //init as in locations list or map page with more icon
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The menu list lives inside the navigation view, so it is looked up there instead of in
        // the activity layout.
        MoreMenuList moreMenuList = (MoreMenuList)navigationView.findViewById(R.id.more_menu_list);
        moreMenuList.setListener(this);

        //Init tap to charge view
        tapToChargeView = (PMTTapToChargeView)findViewById(R.id.activity_app_tap_to_charge);
        // The tap-to-charge view must be set before askForLocation, because every location outcome
        // calls onLocationStateSet, which uses this view.
        tapToChargeView.setCallbackListener(this);


        Intent intent = getIntent();
        // Passed false so the deep link is only stored here; the screen is chosen later, once the
        // location discovery started just below reaches onLocationStateSet.
        deepLinkHandling(intent, false);

        //ask for location only when we are sure about all initialization
        //including initialization of UI together with PMT SDK
        askForLocation(quickDiscoverLocationResultReceiver);
    }

    /**
     * Reads the deep-link URL extra and stores its location id. An intent without the extra, or
     * with an empty one, leaves any earlier stored id untouched.
     */
    private void deepLinkHandling(Intent intent, boolean onNewIntentTriggered) {
        if (intent == null) {
            return;
        }

        String deepLinkUrl = intent.getStringExtra(LOCALYTICS_DEEP_LINK_KEY);
        if (!TextUtils.isEmpty(deepLinkUrl)) {
            Uri uri = Uri.parse(deepLinkUrl);
            // getQueryParameter gives null when the parameter is missing, and
            // showScreenByLocationState treats null the same as having no deep link.
            locationIdFromDeepLink = uri.getQueryParameter(LOCALYTICS_DEEP_LINK_QUERY);

            // From onNewIntent the discovery flow is not rerun, so the screen has to be chosen
            // right away to open the linked venue.
            if (onNewIntentTriggered) {
                onLocationStateSet();
            }
        }
    }

    /**
     * Location discovery runs only with Bluetooth on. When it is off, the base class is asked to
     * turn it on and the fetch waits for the listener.
     */
    public void askForLocation(final QuickDiscoverLocationResultReceiver quickDiscoverResultReceiver) {
        if(isBTOn()) {
            fetchLocation(quickDiscoverResultReceiver);
        } else {
            turnBTOn(new BluetoothChangedListener() {
                @Override
                public void onBTHasTurnedOn() {
                    fetchLocation(quickDiscoverResultReceiver);
                }
            });
        }
    }

    /**
     * Both searches need location permission. Without it, the fetch is treated as canceled and the
     * screen is chosen from whatever location id is already stored.
     */
    private void fetchLocation(QuickDiscoverLocationResultReceiver quickDiscoverResultReceiver) {
        DebugLog.d(TAG, "Going to ask for location");
        if (latLonLocationProvider.hasLocationPermission()) {
            try {
                DebugLog.d(TAG, "Search GPS location");
                // A GPS failure is only logged and does not stop the Bluetooth search that
                // follows.
                latLonLocationProvider.requestLatLonForPeriod(3);
            } catch (LatLonLocationProvider.InvalidStateException invalidStateException) {
                DebugLog.w(TAG, "Cannot search for GPS location now");
            }

            try {
                DebugLog.d(TAG, "Search for PMT BLE location");
                // Results arrive later through the receiver in onPMTLocationFound,
                // onPMTLocationNotFound or onDiscoveryFailed, and each of them calls
                // onLocationStateSet.
                PMTSdk.quickDiscoverLocation(quickDiscoverResultReceiver);
            } catch (Exception e) {
                DebugLog.w(TAG, "Cannot search for BLE location now");
                // If the SDK call throws, no receiver callback will come, so the canceled and
                // state-set steps run here to keep the screen from staying unchosen.
                fetchLocationCanceled();
                onLocationStateSet();
            }

        } else {
            DebugLog.d(TAG, "We do not have permissions for location data");
            fetchLocationCanceled();
            onLocationStateSet();
        }
    }

    /**
     * Every discovery outcome ends here, so tap-to-charge becomes usable and a screen is shown
     * exactly when the location state is known.
     */
    private void onLocationStateSet() {
        DebugLog.d(TAG, "location state got set, now can decide which screen to show");

        //now can let the user to tap to charge
        getTapToChargeView().setFloatingActionViewClickable(true);

        //now can show somthing by knowing location state
        showScreenByLocationState();
    }

    /**
     * Lets a list or map fragment stop waiting for location data, and enables the tap-to-charge
     * button, since no discovery result will follow.
     */
    private void fetchLocationCanceled() {
        Fragment currentFragment =  getSupportFragmentManager().findFragmentById(R.id.activity_app_fragment_container);
        if (currentFragment instanceof IlocationDataHanglingFragment) {
            IlocationDataHanglingFragment locationsFragment = (IlocationDataHanglingFragment)currentFragment;
            locationsFragment.onFetchLocationDataCanceled();
        }

        //let the user to tap to charge after we are sure about the location state
        //can use now floating action btn for tap to charge
        getTapToChargeView().setFloatingActionViewClickable(true);
    }


    private void initPMTLocationsToolbar(int state) {
        // The locations toolbar gets its state set before its view is added to the app bar.
        // Callers other than initUI run resetToolbar first, so the app bar holds only this
        // toolbar's view.
        IToolbarUI pmtToolbar = toolbarFactory.getToolbarByType(ToolbarFactory.PMT_LOCATIONS, true);
        pmtToolbar.init(getLayoutInflater(), appBarLayout);
        pmtToolbar.setState(state);
        appBarLayout.addView(pmtToolbar.getAppBarAttachedView());
        pmtToolbar.setListener(this);

        //Bind with data
        Bundle bundle = new Bundle();
        bundle.putString(IToolbarUI.TITLE_KEY, "Jalvaren");
        pmtToolbar.bindData(bundle);

        //set toggle button
        initToggleView(pmtToolbar.getToolbarView());

        // Set as the support action bar after the toggle is built, so the home button drives the
        // drawer toggle made for this toolbar.
        this.setSupportActionBar(pmtToolbar.getToolbarView());

        //attempt to refresh the current toolbar state
        pmtToolbar.refreshState();
    }

    private void initVenueToolbar() {
        // Unlike the locations toolbar, this one gets no state and no data here; onDataReady binds
        // the venue data once the details task returns.
        IToolbarUI venueToolbar = toolbarFactory.getToolbarByType(ToolbarFactory.VENUE_DETAILS, true);
        venueToolbar.init(getLayoutInflater(), appBarLayout);
        appBarLayout.addView(venueToolbar.getAppBarAttachedView());
        // The venue toolbar listens to app bar offset changes. resetToolbar removes that listener
        // again before the toolbar is destroyed.
        appBarLayout.addOnOffsetChangedListener(venueToolbar);
        venueToolbar.setListener(this);

        //set the top toggle button
        initToggleView(venueToolbar.getToolbarView());

        //set the as the base toolbar
        this.setSupportActionBar(venueToolbar.getToolbarView());
        this.setSupportActionBar(venueToolbar.getToolbarView());

        //attempt to refresh the current toolbar state
        venueToolbar.refreshState();
    }

    private void initToggleView(Toolbar toolbarView) {
        // The drawer opens from the right (Gravity.RIGHT), which the toggle's own home handling
        // does not open, so the home press is handled by the override below.
        toggle = new ActionBarDrawerToggle(
                this, drawerLayout, toolbarView, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // Login text and avatar are refreshed on each opening, so a login done elsewhere
                // shows the next time the drawer opens.
                updateNavDrawerByLoginState();
            }

            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
            }

            @Override
            public boolean onOptionsItemSelected(MenuItem item) {
                if (item != null && item.getItemId() == android.R.id.home) {
                    if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                        drawerLayout.closeDrawer(Gravity.RIGHT);
                    } else {
                        drawerLayout.openDrawer(Gravity.RIGHT);
                    }
                }
                // Returns false even after toggling, so onOptionsItemSelected of the activity also
                // passes the item on to super.
                return false;
            }
        };

        // Runs instead of the drawer toggle when the drawer indicator is disabled; onResume
        // enables the indicator again.
        toggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(AppActivity.this, "Back pressed", Toast.LENGTH_SHORT).show();
            }
        });

        // Each toolbar build adds one more drawer listener; resetToolbar removes the previous
        // toggle first, so only the current toggle stays registered.
        drawerLayout.addDrawerListener(toggle);

    }

    private void updateNavDrawerByLoginState() {
        updateNavDrawerLoginText();
        updateNavDrawerAvatar();
    }



    private void updateNavDrawerLoginText() {
        TextView loginText = (TextView) drawerLayout.findViewById(R.id.more_menu_login_text);
        TextView loginByText = (TextView) drawerLayout.findViewById(R.id.more_menu_login_by_text);

        // The drawer header views may not be inflated yet, in which case nothing is updated.
        if (loginByText == null || loginText == null)
            return;

        //Get data from AppLoginManager
        AppLoginManager appLoginManager = AppLoginManager.getInstance();
        String loginTextStr = appLoginManager.getLoginText();
        String loggedByText = appLoginManager.getLoggedByText();
        // Logged out: the provider line is hidden and the login text becomes a link to the login
        // page of MoreActivity, closing the drawer first.
        if (appLoginManager.getCurrentState() == AppLoginManager.STATE_LOGGED_OUT) {
            loginByText.setVisibility(View.GONE);
            loginText.setTypeface(null, Typeface.NORMAL);
            loginText.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
            loginText.setText(loginTextStr);
            loginText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //Open More Activity
                    drawerLayout.closeDrawer(Gravity.RIGHT);
                    openMoreActivity(MoreActivity.MORE_LOGIN_MANAGEMENT_FRAGMENT);
                }
            });

        } else {
            DebugLog.d(TAG, "User is logged in either by FB, Google+ or Email");

            loginByText.setText(loggedByText);
            loginText.setTextColor(ContextCompat.getColor(this, R.color.black_01));
            loginText.setTypeface(null, Typeface.BOLD);
            loginText.setText(loginTextStr);
            loginByText.setVisibility(View.VISIBLE);
            // The click listener is removed for logged-in users, so a listener set while they were
            // logged out no longer opens the login page.
            loginText.setOnClickListener(null);
        }
    }

    private void updateNavDrawerAvatar() {
        ImageView avatarIv = (ImageView) drawerLayout.findViewById(R.id.more_menu_avatar);
        if (avatarIv == null) {
            return;
        }

        // The placeholder's intrinsic size becomes the target size for remote avatars, so a loaded
        // picture fills the same space as the placeholder.
        Drawable drawable = ContextCompat.getDrawable(this, R.drawable.avatar);
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();


        //Update avatar by login state
        AppLoginManager appLoginManager = AppLoginManager.getInstance();
        Uri uri;
        // The switch has no default, so a login state not listed below leaves the avatar as it
        // was.
        switch (appLoginManager.getCurrentState()) {
            case AppLoginManager.STATE_LOGGED_OUT:
                avatarIv.setImageResource(R.drawable.avatar);
                break;
            case AppLoginManager.STATE_LOGGED_GOOGLE_PLUS:
                uri = appLoginManager.getGooglePlusProfileUrl();
                if (uri != null) {
                    // The profile picture is resized and center-cropped to the placeholder size,
                    // made circular, and replaced by the placeholder while loading or on error.
                    Picasso.with(this)
                            .load(uri)
                            .resize(width, height)
                            .centerCrop()
                            .transform(new PicassoCircleTransform())
                            .placeholder(R.drawable.avatar)
                            .error(R.drawable.avatar)
                            .into(avatarIv);
                } else {
                    avatarIv.setImageResource(R.drawable.avatar);
                }
                break;
            case AppLoginManager.STATE_LOGGED_FACEBOOK:
                // Here the size is passed to the URL builder instead of Picasso, so only the
                // circle transform is applied after loading.
                uri = appLoginManager.getFacebookProfileUrl(width, height);
                if (uri != null) {
                    Picasso.with(this).load(uri)
                            .transform(new PicassoCircleTransform())
                            .placeholder(R.drawable.avatar)
                            .error(R.drawable.avatar)
                            .into(avatarIv);
                } else {
                    avatarIv.setImageResource(R.drawable.avatar);
                }
                break;
            // Email logins have no remote picture, so they get the same placeholder as a
            // logged-out user.
            case AppLoginManager.STATE_LOGGED_EMAIL:
                avatarIv.setImageResource(R.drawable.avatar);
                break;
        }
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Synced after any restored state is applied, so the drawer indicator matches whether the
        // drawer is open.
        toggle.syncState();
    }

    @Override
    protected void onStart() {
        DebugLog.d(TAG,"Inside onStart");
        super.onStart();
        // Paired with setGoogleApiState(false) in onStop, so the location provider knows when the
        // screen is in the foreground.
        latLonLocationProvider.setGoogleApiState(true);

        // Asks for Bluetooth with a null listener, so nothing runs once it turns on; discovery
        // itself is not restarted here.
        if(!isBTOn())
            turnBTOn(null);
    }

    @Override
    protected void onRestart() {
        DebugLog.d(TAG, "Inside onRestart");
        super.onRestart();
        // Reattaches the discovery callback that onStop removed, so results reach this activity
        // again.
        quickDiscoverLocationResultReceiver.setQuickDiscoverLocationCallback(this);

        //had old map fragment - need to make it not auto zoom on reopen
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Only a non-empty back stack can hold the map fragment removed by replaceFragmentByClass;
        // if it is reshown later, the false ZOOM_IN_ARG stops it from zooming again.
        if (fragmentManager.getBackStackEntryCount() > 0) {
            DebugLog.d(TAG, "Getting back to main activity with map shown");
            Bundle fragmentArgs = new Bundle();
            fragmentArgs.putBoolean(VenuesMapFragment.ZOOM_IN_ARG, false);
            Fragment mapFragment = fragmentManager.findFragmentByTag(VenuesMapFragment.class.getSimpleName());
            if (mapFragment != null) {
                DebugLog.d(TAG, "Tell map fragment not to zoom");
                // Merging into the existing arguments avoids setArguments, which can throw once
                // the fragment is added; a failure there is logged and the map keeps its old
                // arguments.
                if (mapFragment.getArguments() != null) {
                    mapFragment.getArguments().putAll(fragmentArgs);
                } else {
                    try {
                        mapFragment.setArguments(fragmentArgs);
                    } catch (Exception e) {
                        DebugLog.w(TAG, "Cannot update map fragment");
                    }
                }
            } else {
                DebugLog.d(TAG, "Cannot get a referance to the map fragment");
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        //handle network manager state after back from background of process kill
        if (!NetworkManager.getInstance().isInitialized()) {
            // After the process has been killed in the background, the network manager must be set
            // up again before any request runs.
            NetworkManager.getInstance().init(getApplicationContext(), true);
        }

        //Enable the drawer indicator
        toggle.setDrawerIndicatorEnabled(true);

        //Register battery broadcast receiver to get battery changed updates
        registerReceiver(batteryBroadcastReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        // Registered with registerReceiver from the platform, so it is unregistered the same way
        // in onStop.
        registerReceiver(obsoleteAppBroadcastReceiver, new IntentFilter(AppSettingsTask.OBSOLETE));

        //Register for location permission granted updates
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(locationPermissionGrantedBroadcastReceiver, new IntentFilter(LocationPermissionManager.LOCATION_PERMISSION_GRANTED_ACTION));

        // The receiver above is already registered when these calls run, so a permission grant
        // broadcast during them can reach it. The state loaded here is the one saved in onStop.
        LocationPermissionManager locationPermissionManager = LocationPermissionManager.getInstance();
        locationPermissionManager.loadAndGetLastGrantedState(getApplicationContext());
        locationPermissionManager.notifyPermissionNowGranted(getApplicationContext());
        locationPermissionManager.updateByCurrentState(getApplicationContext());

    }

    private void showNoLocationPermission() {
        // Its button text is the turn_on string, which onGeneralPopupActionClicked matches to open
        // this app's settings page.
        GeneralPopupFragment frag = new GeneralPopupFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(GeneralPopupFragment.ARG_IMG_RES_KEY, R.drawable.location_mark_big);
        bundle.putString(GeneralPopupFragment.ARG_MAIN_TEXT_KEY, getString(R.string.toolbar_notify_no_location_permission));
        bundle.putString(GeneralPopupFragment.ARG_SUB_TEXT_KEY, getString(R.string.location_permissions_turn_on_so_we));
        bundle.putString(GeneralPopupFragment.ARG_BTN_ACTION_KEY, getString(R.string.turn_on));
        frag.setArguments(bundle);
        frag.setCallbackListener(this);

        tapToChargeView.dismissUserMessage();

        // The overlay container is hidden while empty, so it must be made visible before the popup
        // is added to it.
        findViewById(R.id.activity_app_all_screen_fragment_container).setVisibility(View.VISIBLE);

        getSupportFragmentManager().beginTransaction().
                add(R.id.activity_app_all_screen_fragment_container, frag).commit();

    }

    private void showScreenByLocationState() {
        // The stored current location id decides whether the device counts as in a venue, for both
        // the tap-to-charge view and the screen choice.
        final DataStorage dataStorage = DataStorage.getInstance();
        String locationId = dataStorage.getCurrentLocationId(this);

        // A pending deep link takes priority. For example, with a stored id A and a linked id B,
        // tap-to-charge shows in-venue and the page for B opens with distance 0.
        if (!TextUtils.isEmpty(locationIdFromDeepLink)) {
            DebugLog.d(TAG, "Showing venue page due to deep link triggering");

            DebugLog.d(TAG, "First uptate TTC state by beacons around");
            if (locationId != null) {
                DebugLog.d(TAG,"Update TTC as in venue");
                tapToChargeView.updateByLocationState(true);
            } else {
                DebugLog.d(TAG,"Update TTC as out of venue");
                tapToChargeView.updateByLocationState(false);
            }

            DebugLog.d(TAG, "Now open venue page");
            showVenueDetails(locationIdFromDeepLink, 0.0d);

            //not need any more the current deep link locatio id
            locationIdFromDeepLink = null;
        } else {

            // With no deep link, the discovered venue opens with its discovered distance;
            // otherwise the list is shown and analytics records a session without a venue.
            if (locationId != null) {
                DebugLog.d(TAG, "Got location id right on start - can show venue");
                tapToChargeView.updateByLocationState(true);
                showVenueDetails(locationId, currentDistanceInKM);

            } else {
                tapToChargeView.updateByLocationState(false);
                DebugLog.d(TAG, "No location id at the moment - show venues list");
                //Localytics
                LocalyticsManager.customDimensionNoVenue(getApplicationContext());
                LocalyticsManager.logSessionStart(getApplicationContext());

                showVenuesList();
            }

            // The pending reward is only delivered in this branch, so after a deep-linked start it
            // waits for a later pass.
            if (rewardIdToShow != null) {
                String rewardId = String.valueOf(rewardIdToShow);
                // Cleared before showing, so the same reward is shown once even if this method
                // runs again.
                rewardIdToShow = null;
                ((PMTApp)getApplicationContext()).showReward(rewardId);
            }
        }
    }

    @Override
    protected void onStop() {
        DebugLog.d(TAG,"Inside onStop");
        super.onStop();
        // Detached so discovery results arriving after the stop no longer call back into this
        // activity; onRestart attaches it again.
        quickDiscoverLocationResultReceiver.setQuickDiscoverLocationCallback(null);
        //make the service aware we are not in foreground
        latLonLocationProvider.setGoogleApiState(false);

        // unregisterReceiver throws for a receiver that is not registered, so a failure is caught
        // and its stack trace printed.
        try {
            unregisterReceiver(batteryBroadcastReceiver);
            unregisterReceiver(obsoleteAppBroadcastReceiver);
            LocalBroadcastManager.getInstance(this)
                    .unregisterReceiver(locationPermissionGrantedBroadcastReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Saved here and reloaded in onResume, which lets the permission manager detect a grant
        // made while the app was stopped.
        LocationPermissionManager.getInstance().saveCurrentGrantedState(getApplicationContext());

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Only the last toolbar is destroyed here, since resetToolbar already destroyed each
        // earlier one when it was replaced.
        IToolbarUI lastToolbar = toolbarFactory.getLastRequestedToolbar();
        if (lastToolbar != null) {
            lastToolbar.onDestroy();
        }

        //unregister tap to charge callbacks
        tapToChargeView.destroy();

        //Destroy connectivity state helper
        connectivityStateHelper.destroy();
    }


    /**
     * The scheme is compared case-sensitively and the host case-insensitively. Intents without the
     * "jalvaren" scheme skip deepLinkHandling entirely. Localytics receives every new intent
     * regardless.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        //Validate that we have some intent data
        Uri uri = intent.getData();
        // Reward links show the reward right away when any fragment is in the main container;
        // otherwise the id waits in rewardIdToShow for the first screen.
        if (uri != null && uri.getScheme().equals("jalvaren")) {
            if (uri.getHost().equalsIgnoreCase("reward")) {
                DebugLog.d(TAG, "Got reward triggering data");
                final String rewardId = uri.getQueryParameter("reward_id");

                //Check first for fragment was already opened
                boolean isFragmentExists = false;
                FragmentManager fragmentManager = getSupportFragmentManager();
                Fragment fragment = fragmentManager.findFragmentById(R.id.activity_app_fragment_container);
                // Any fragment in the main container counts, including a venue page or the dim
                // overlay.
                if (fragment != null)
                    isFragmentExists = true;

                if (isFragmentExists) {
                    ((PMTApp)getApplicationContext()).showReward(rewardId);
                } else {
                    //Wait until fragment will be created
                    rewardIdToShow = rewardId;
                }

                //handle check-in intent
            } else if (uri.getHost().equalsIgnoreCase("checkin")) {
                DebugLog.d(TAG, "Got check-in-venue triggering data");
                FragmentManager fragmentManager = getSupportFragmentManager();
                Fragment fragment = fragmentManager.findFragmentById(R.id.activity_app_fragment_container);
                // A check-in link only acts when a venue page is showing; on any other screen it
                // is logged and dropped.
                if (fragment instanceof VenueDetailsFragment) {
                    DebugLog.d(TAG, "Currently showing venue page so check in is eligible");
                    ((VenueDetailsFragment) fragment).onFBCheckIn();
                } else {
                    DebugLog.w(TAG, "Currently NOT on venue page so nothing can be done");
                }

                //handle login intent
            } else if (uri.getHost().equalsIgnoreCase("login")) {
                DebugLog.d(TAG, "Got login triggering data");
                // Opens MoreActivity without a page extra, unlike openMoreActivity, so the default
                // page of that activity is shown.
                startActivity(new Intent(AppActivity.this, MoreActivity.class));


                //handle other deep links if any
            } else {
                DebugLog.d(TAG, "Got other deeplink triggering data - handle");
                // Any other host goes through deepLinkHandling, which reads the URL extra, not the
                // intent's data URI.
                deepLinkHandling(intent, true);
            }
        }
        //Let Localytics handle the new intent
        Localytics.onNewIntent(this, intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The extras are only logged; a RESULT_OK result for this request code is expected to
        // carry data.
        if (requestCode == REQUEST_CODE_VIDEO_ACTIVITY
                && resultCode == Activity.RESULT_OK) {
            DebugLog.d(TAG ,"====> Video duration: " + data.getStringExtra(VideoTriggeredAdActivity.DURATION));
            DebugLog.d(TAG, "====> User start watching video at: " + data.getStringExtra(VideoTriggeredAdActivity.START_WATCHING));
            DebugLog.d(TAG, "====> User stop watching video at: " + data.getStringExtra(VideoTriggeredAdActivity.CURRENT_POSITION));
        }

    }

    @Override
    public void onBackPressed() {
        //handle back pressed on fragment by fragment bases
        //1. handle all screen fragments
        //2. handle main activity fragments
        //3. by user flow pop the fragment itself and if needed
        //   show the list or map fragments
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Back closes the overlay first, then the drawer, and only then acts on the main
        // container.
        Fragment fragment = fragmentManager.findFragmentById(R.id.activity_app_all_screen_fragment_container);
        if (fragment != null) {

            if (fragment instanceof  GeneralPopupFragment) {
                GeneralPopupFragment postLoginPopupFragment = (GeneralPopupFragment)fragment;
                // A popup marked not cancelable swallows back entirely, so the SDK failure dialog
                // can only be left through its button.
                if (postLoginPopupFragment.isCancelable() == false) {
                    return;
                }
            }

            //make sure TTC can be used;
            tapToChargeView.setFloatingActionViewClickable(true);

            //Pop the all screen fragment
            fragmentManager.beginTransaction().remove(fragment).commit();

            //need to hide the parent of the fragment as it has shown on front of the main screen
            findViewById(R.id.activity_app_all_screen_fragment_container).setVisibility(View.GONE);
        } else if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
            // The drawer is closed without touching the fragment beneath it.
            drawerLayout.closeDrawer(Gravity.RIGHT);
        }
         else {

            //if there is no screen fragment then still may have to deal with the main activity screen fragment
            fragment = fragmentManager.findFragmentById(R.id.activity_app_fragment_container);
            if (fragment instanceof VenueDetailsFragment) {
                // A venue page is not on the back stack, so leaving it rebuilds the list or map by
                // hand instead of popping.
                showListOrMapOnBackFromVenue();
            } else if (fragment instanceof DimBlockFragment) {
                // The dim overlay is only added from the search view of the locations toolbar, so
                // the last toolbar is taken to be that type here.
                PMTLocationsToolbarUI toolbar = (PMTLocationsToolbarUI) toolbarFactory.getLastRequestedToolbar();
                toolbar.clearSearchView();
                fragmentManager.beginTransaction().remove(fragment).commit();
            } else {
                // Back from the map pops the stored removal of the list, so the toolbar is set to
                // list state before super handles the pop.
                if (fragment instanceof VenuesMapFragment) {
                    DebugLog.d(TAG, "Back from map to list so refresh toolbar");
                    IToolbarUI pmtLocationsToolbarUI = toolbarFactory.getLastRequestedToolbar();
                    if (pmtLocationsToolbarUI != null) {
                        pmtLocationsToolbarUI.setState(IToolbarUI.STATE_LIST);
                    }
                }

                //Super will handle the back press on the main activity screen fragment
                super.onBackPressed();
            }
        }
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Items only close the drawer; true marks the item as selected.
        if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
            drawerLayout.closeDrawer(Gravity.RIGHT);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle override always returns false, so super is always reached as well.
        return toggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClicked(int itemPosition) {
        // The drawer closes before any page opens, including for an unknown position.
        drawerLayout.closeDrawer(Gravity.RIGHT);

        switch (itemPosition) {
            case MORE_REWARDS:
                openAllMyRewardsPage();
                break;

            // These positions are passed unchanged as the MoreActivity page extra, so the same
            // values also select the page inside MoreActivity.
            case MORE_SETTINGS:
            case MORE_TUTORIAL:
            case MORE_HELP:
            case MORE_POLICY:
            case MORE_ABOUT:
                openMoreActivity(itemPosition);
                break;

            case MORE_RINGS_STORE:
                openMoreRingsWebPage();
                break;

            default:
                DebugLog.d(TAG, "Got a non valid option: " + itemPosition);
                break;
        }
    }

    private void openMoreActivity(int extra) {

        Intent intent = new Intent(AppActivity.this, MoreActivity.class);
        intent.putExtra(MoreActivity.MORE_EXTRA_KEY, extra);
        startActivity(intent);
    }

    private void openMoreRingsWebPage() {
        //Localytics
        LocalyticsManager.ringsStoreEvent(this);

        // The store URL comes from a string resource run through Utils.formatUrl and opens in
        // whatever app handles ACTION_VIEW.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Utils.formatUrl(this, getString(R.string.url_jalvaren_store)))));

    }

    private void openAllMyRewardsPage() {
        // These static fields tell the reward inbox its source; the venue is cleared because
        // opening from the menu has no venue context.
        LocalyticsManager.rewardInboxEventSrc = LocalyticsManager.SRC_HAMBURGER_MENU;
        LocalyticsManager.rewardInboxEventVenueDetails = null;

        startActivity(new Intent(this, RewardInboxActivity.class));
    }

    private void resetToolbar() {
        // Must run before a new toolbar is built. It removes the old toggle, the old views and the
        // old offset listener, and expects a toolbar to exist already, which initUI guarantees.
        drawerLayout.removeDrawerListener(toggle);
        appBarLayout.removeAllViews();

        IToolbarUI lastToolbar = toolbarFactory.getLastRequestedToolbar();
        // Also called for the locations toolbar, which initVenueToolbar never registered as an
        // offset listener.
        appBarLayout.removeOnOffsetChangedListener(lastToolbar);
        lastToolbar.onDestroy();
    }

    public void forceUpdateLocationsDataWhenBackFromVenue() {
        DebugLog.d(TAG, "Setting update needed for list when back from venue");
        updateListOnBackFromVenue = true;
    }

    @Override
    public void showVenueDetails(String venueLocationId, double distanceInKM) {

        // Stored before the task starts, so onDataReady can bind this distance even if the result
        // comes back quickly.
        venueDistanceInKM = distanceInKM;

        // The toolbar is only swapped when it is not already the venue toolbar. A new toggle then
        // needs syncState to show the right indicator.
        if (!toolbarFactory.isCurrentVenueToolbar()) {
            resetToolbar();
            initVenueToolbar();

            toggle.syncState();
        }

        //start fetching data
        VenueDetailsTask venueDetailsTask = new VenueDetailsTask();
        // With a null id the toolbar may already have been swapped, but no page or task is
        // started.
        if (venueLocationId != null) {

            Bundle bundle = new Bundle();
            bundle.putString(VenueDetailsTask.LOCATION_ID, venueLocationId);
            venueDetailsTask.setLoaderManager(loaderManager);
            venueDetailsTask.setListener(this);

            //show the venue details fragment for this location id
            Bundle bundle2 = new Bundle();
            bundle2.putString(VenueDetailsFragment.LOCATION_ID, venueLocationId);
            // The current list or map, if any, is removed into the back stack under its class
            // name, which showListOrMapOnBackFromVenue later reads.
            replaceFragmentByClass(VenueDetailsFragment.class, bundle2);

            // Executed after the page's commit is queued, so details that come back at once still
            // find the venue page current in onDataReady (the age check needs it).
            venueDetailsTask.execute(this, bundle);

        } else {
            DebugLog.d(TAG, "Got locationId null , can't fetching venue details ");
        }

    }

    @Override
    public void showVenuesList() {


        // If the locations toolbar is already up, only its state changes; otherwise it is rebuilt
        // in list state together with a new toggle.
        if (!toolbarFactory.isCurrentLocationsToolbar()) {
            resetToolbar();
            initPMTLocationsToolbar(IToolbarUI.STATE_LIST);

            toggle.syncState();
        } else {
            IToolbarUI pmtLocationsToolbarUI = toolbarFactory.getLastRequestedToolbar();
            if (pmtLocationsToolbarUI != null) {
                pmtLocationsToolbarUI.setState(IToolbarUI.STATE_LIST);
            }
        }

        // Passes no arguments, so a reused list instance keeps its earlier arguments.
        replaceFragmentByClass(VenuesListFragment.class, null);
    }

    @Override
    public void showVenuesMap() {

        // Same as showVenuesList but in map state; a reused map instance also gets refreshed
        // inside replaceFragmentByClass.
        if (!toolbarFactory.isCurrentLocationsToolbar()) {
            resetToolbar();
            initPMTLocationsToolbar(IToolbarUI.STATE_MAP);

            toggle.syncState();
        } else {
            IToolbarUI pmtLocationsToolbarUI =  toolbarFactory.getLastRequestedToolbar();
            if (pmtLocationsToolbarUI != null) {
                pmtLocationsToolbarUI.setState(IToolbarUI.STATE_MAP);
            }
        }

        replaceFragmentByClass(VenuesMapFragment.class, null);
    }

    private void showListOrMapOnBackFromVenue() {

        //set presumption that we are on list - support for the case when no back-stack
        String fragName = VenuesListFragment.class.getSimpleName();
        // The top back stack entry names whichever of list or map the venue page replaced. An
        // empty stack keeps the list as the default.
        FragmentManager fragmentManager = getSupportFragmentManager();
        int bs = fragmentManager.getBackStackEntryCount();
        if (bs > 0) {
            fragName = fragmentManager.getBackStackEntryAt(bs - 1).getName();
        }

        // Trace: list shown, then map stores "VenuesListFragment", then the venue stores
        // "VenuesMapFragment"; the top name is the map, so the map comes back without zooming.
        if (fragName.equals(VenuesMapFragment.class.getSimpleName())) {

            DebugLog.d(TAG, "Going to show map view on return from venue");

            if (!toolbarFactory.isCurrentLocationsToolbar()) {
                resetToolbar();
                initPMTLocationsToolbar(IToolbarUI.STATE_MAP);

                toggle.syncState();
            } else {
                IToolbarUI pmtLocationsToolbarUI =  toolbarFactory.getLastRequestedToolbar();
                if (pmtLocationsToolbarUI != null) {
                    pmtLocationsToolbarUI.setState(IToolbarUI.STATE_MAP);
                }
            }

            Bundle fragmentArgs = new Bundle();
            fragmentArgs.putBoolean(VenuesMapFragment.ZOOM_IN_ARG, false);
            // replaceFragmentByClass finds the stored map by its tag and pops its named entry,
            // which brings that same instance back.
            replaceFragmentByClass(VenuesMapFragment.class, fragmentArgs);

        } else {

            DebugLog.d(TAG, "Going to show list view on return from venue");

            if (!toolbarFactory.isCurrentLocationsToolbar()) {
                resetToolbar();
                initPMTLocationsToolbar(IToolbarUI.STATE_LIST);

                toggle.syncState();
            } else {
                IToolbarUI pmtLocationsToolbarUI =  toolbarFactory.getLastRequestedToolbar();
                if (pmtLocationsToolbarUI != null) {
                    pmtLocationsToolbarUI.setState(IToolbarUI.STATE_LIST);
                }
            }

            Bundle fragmentArgs = new Bundle();
            // Carries the force-update flag that was set while the venue page was open, so the
            // list reloads only when asked.
            fragmentArgs.putBoolean(VenuesListFragment.FORCE_UPDATE_DATA_ARG, updateListOnBackFromVenue);
            replaceFragmentByClass(VenuesListFragment.class, fragmentArgs);

            DebugLog.d(TAG, "Reset update list flag for next time");
            // Cleared only after the list has its argument, so one request covers exactly one
            // return.
            updateListOnBackFromVenue = false;
        }
    }

    private void replaceFragmentByClass(Class<? extends Fragment> newClazz, @Nullable Bundle args) {

        FragmentManager fragmentManager = getSupportFragmentManager();

        // The old fragment is removed in its own transaction. A list or map is also stored on the
        // back stack under its simple class name.
        Fragment fragment =  fragmentManager.findFragmentById(R.id.activity_app_fragment_container);
        if (fragment != null) {

            DebugLog.d(TAG, "First removing old fragment");

            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.remove(fragment);

            String oldFragClassName = fragment.getClass().getSimpleName();
            // Removed list or map fragments stay reachable by tag through the back stack; any
            // other fragment, such as a venue page, is simply dropped.
            if (oldFragClassName.equals(VenuesListFragment.class.getSimpleName()) ||
                    oldFragClassName.equals(VenuesMapFragment.class.getSimpleName())) {

                DebugLog.d(TAG, "Removing locations list/map frag, so keep in stack for next show");

                //The call to addBackStack will store the transaction
                //so it can be popped later by its name
                fragmentTransaction.addToBackStack(oldFragClassName);
            }

            fragmentTransaction.commit();
        }

        DebugLog.d(TAG, "Now showing requested fragment");

        String fragName = newClazz.getSimpleName();
        if (fragName.equals(VenuesListFragment.class.getSimpleName()) ||
                fragName.equals(VenuesMapFragment.class.getSimpleName())) {

            DebugLog.d(TAG, "Want to show locations list/map fragment, first check for existing one");
            // The tag set in showFragmentByClass lets a list or map still held by the back stack
            // be found here after its removal.
            fragment = fragmentManager.findFragmentByTag(fragName);

            if (fragment != null) {

                // New arguments are merged into the existing ones, because setArguments can throw
                // on an instance the manager already holds.
                if (args != null) {
                    if (fragment.getArguments() != null) {
                        fragment.getArguments().putAll(args);
                    } else {
                        try {
                            fragment.setArguments(args);
                        } catch (Exception e) {
                            DebugLog.e(TAG, "Cannot update existing list/map fragment");
                        }
                    }
                }

                //having current full fragment instance for locations list/map
                //popout the backstack and set view to his args
                if (fragment instanceof VenuesMapFragment) {
                    ((VenuesMapFragment)fragment).refresh();
                }

                DebugLog.d(TAG, "We have current instance of locations list/map fragment, pop from stack");
                // Popping by name with POP_BACK_STACK_INCLUSIVE undoes the stored removal, putting
                // that instance back into the container. With no entry of that name, nothing is
                // shown and the failure is logged.
                if (fragmentManager.popBackStackImmediate(fragName, FragmentManager.POP_BACK_STACK_INCLUSIVE)) {
                    DebugLog.d(TAG, "locations list/map got popped ok");

                } else {
                    DebugLog.e(TAG, "Not able to pop out transaction of removing locations list/map fragment");
                }



            } else {
                DebugLog.d(TAG, "No current instance of locations list/map fragment so go on");
                // No stored instance yet, such as the first time the map is requested, so a new
                // one is made.
                showFragmentByClass(newClazz, args);
            }
        } else {
            showFragmentByClass(newClazz, args);
        }
    }

    private void showFragmentByClass(Class<? extends Fragment> newClazz, @Nullable Bundle args) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        try {
            // Built by reflection, so each class passed here needs a public no-argument
            // constructor; a failure is logged and no fragment is shown.
            Fragment fragment = newClazz.newInstance();
            if (fragment != null) {
                if (args != null) {
                    fragment.setArguments(args);
                }

                // Tagged with the simple class name, which replaceFragmentByClass and onRestart
                // use to find list and map instances later.
                fragmentManager.beginTransaction().
                        add(R.id.activity_app_fragment_container, fragment, newClazz.getSimpleName()).
                        commit();
            } else {
                DebugLog.d(TAG,"No fragment instance for type %s", newClazz.getSimpleName());
            }
        } catch (Exception e) {
            DebugLog.d(TAG,"Cannot make new fragment of type %s\nDue to error %s", newClazz.getSimpleName(), e.getMessage());
        }
    }


    @Override
    public void onDataReady(PMTVenueDetails extraData) {
        // Null data and invalid data both record a session without a venue; only invalid data also
        // puts the toolbar into its error state.
        if (extraData != null) {

            if (extraData.isValid()) {

                //Check if location id equal to current location id -> if equals then in check-in state
                DataStorage dataStorage = DataStorage.getInstance();
                String locationId = dataStorage.getCurrentLocationId(this);
                boolean inTheVenueAtTheMoment = false;
                if (locationId != null) {
                    // Ids are compared without regard to case, so a stored "0A1B" matches a venue
                    // id "0a1b" and marks the user as inside this venue.
                    if (locationId.equalsIgnoreCase(extraData.getLocationID())) {
                        inTheVenueAtTheMoment = true;
                    }
                }

                //Localytics
                if (inTheVenueAtTheMoment) {
                    LocalyticsManager.customDimension(getApplicationContext());
                    LocalyticsManager.logSessionStart(getApplicationContext());
                }


                DebugLog.d(TAG,"Binding venue details data");

                Bundle bundle = new Bundle();
                bundle.putString(IToolbarUI.VENUE_NAME_KEY, extraData.getVenueName());
                bundle.putString(IToolbarUI.VENUE_ADDRESS_KEY, extraData.getVenueAdress());
                bundle.putDouble(IToolbarUI.VENUE_DISTANCE,venueDistanceInKM);
                bundle.putString(IToolbarUI.VENUE_LOCATION_ID, extraData.getLocationID());
                bundle.putBoolean(IToolbarUI.VENUE_IS_OPEN_NOW, extraData.isOpenNow());
                // The header image URL is formatted with the gray placeholder resource as its
                // fallback.
                bundle.putString(IToolbarUI.VENUE_BG_IMG_URL_KEY, Utils.formatUrlCloudinaryVenueHeaderBackgroundImg(this, extraData.getImageUrl(), R.drawable.gray_img_placeholder));
                // Fetches the venue toolbar built by showVenueDetails to bind name, address,
                // distance, id, open state and image.
                IToolbarUI pmTVenueDetailsUI = toolbarFactory.getToolbarByType(ToolbarFactory.VENUE_DETAILS, false);
                pmTVenueDetailsUI.bindData(bundle);


                //check if venue requires login
                ArrayList<String> requiredActions = extraData.getRequiredActions();
                // Login becomes mandatory for tap-to-charge only while the user is inside this
                // venue; nothing here ever sets it back to false.
                if (requiredActions.contains(ResVenueDetails.MANDATORY_LOGIN_ACTION)) {
                    DebugLog.d(TAG, "This venue requires login for TTC - check if we are in to enforce it");
                    if (inTheVenueAtTheMoment) {
                        dataStorage.setLoginMandatoryOnTTC(this, true);
                    }
                }

                //check if venue requires age validation
                if (requiredActions.contains(ResVenueDetails.AGE_VALIDATE_ACTION)) {
                    DebugLog.d(TAG, "Might need to verify age");
                    final HashSet<String> restriction = dataStorage.getAllUnlockedRestriction(this);
                    boolean isAgeVarified = false;
                    // An empty restriction set and a set without the age action both leave the age
                    // as not verified.
                    if (!restriction.isEmpty()) {
                        if (restriction.contains(ResVenueDetails.AGE_VALIDATE_ACTION)) {
                            isAgeVarified = true;
                        } else {
                            isAgeVarified = false;
                        }
                    } //else nothing varified so need to varify

                    if (!isAgeVarified) {
                        DebugLog.d(TAG, "Try notifying venue details fragment to check age");
                        Fragment currentFragment =  getSupportFragmentManager().findFragmentById(R.id.activity_app_fragment_container);
                        // The prompt needs the venue page to be the current fragment and the app
                        // not to be marked obsolete; otherwise no prompt is shown.
                        if (currentFragment != null && currentFragment instanceof VenueDetailsFragment) {
                            if (!isObsolete) {
                                VenueDetailsFragment venueDetailsFragment = (VenueDetailsFragment)currentFragment;
                                venueDetailsFragment.showAgeValidation();
                            }
                        }
                    }
                }

            } else {
                DebugLog.w(TAG,"Notify toolbar about data issue");
                IToolbarUI pmtToolbar = toolbarFactory.getToolbarByType(ToolbarFactory.VENUE_DETAILS, false);
                // Binding null data puts the venue toolbar into its data-issue state, from which
                // the refetch and settings buttons come.
                pmtToolbar.bindData(null);

                //Localytics
                LocalyticsManager.customDimensionNoVenue(getApplicationContext());
                LocalyticsManager.logSessionStart(getApplicationContext());
            }
        } else {
            DebugLog.d(TAG,"Current received venue data is null");
            //Localytics
            LocalyticsManager.customDimensionNoVenue(getApplicationContext());
            LocalyticsManager.logSessionStart(getApplicationContext());
        }

    }

    @Override
    public void onTaskCanceled() {
        DebugLog.d(TAG, "Fetching venue details task got canceled");
    }


    @Override
    public void onPMTLocationFound(IPMTLocation location) {
        DebugLog.d(TAG, "Location discovery done with location now store data");
        DataStorage dataStorage = DataStorage.getInstance();
        // The hex location id becomes the current location id that the venue checks and the
        // tap-to-charge checks read.
        dataStorage.setCurrentLocationId(this, location.getLocationIdHex());
        currentDistanceInKM = location.getVenueDistance();
        onLocationStateSet();
    }

    @Override
    public void onDiscoveryFailed(int reason) {
        DebugLog.d(TAG, "location discovery failed due to error: " + reason);
        // The screen is chosen before any error popup, so the user gets a list or venue behind the
        // dialog. Other error codes show no popup.
        onLocationStateSet();
        //3 - SDK not initialized, 5 - unexpected BLE error
        if (PMTLocationResultReceiver.ERROR_CODE_SDK_NOT_INITIALIZED == reason) {
            DebugLog.w(TAG, "Cannot discover location with SDK - SDK not initialized");
            showSDKNotInitializedDialog();

        } else if (PMTLocationResultReceiver.ERROR_BLE_MALFUNCTION == reason) {
            DebugLog.w(TAG, "Facing some unknown issue with BLE - show info");
            showBluetoothErrorDialog();
        }

    }

    public void showSDKNotInitializedDialog() {
        GeneralPopupFragment frag = new GeneralPopupFragment();
        Bundle bundle = new Bundle();
        // Made not cancelable so back cannot dismiss it; its button text
        // sdk_init_failed_error_btn_action makes onGeneralPopupActionClicked start the SDK again.
        bundle.putInt(GeneralPopupFragment.ARG_IMG_RES_KEY,-1);
        bundle.putString(GeneralPopupFragment.ARG_MAIN_TEXT_KEY, getString(R.string.sdk_init_failed_error_title));
        bundle.putString(GeneralPopupFragment.ARG_SUB_TEXT_KEY, getString(R.string.sdk_init_failed_error_msg));
        bundle.putString(GeneralPopupFragment.ARG_BTN_ACTION_KEY, getString(R.string.sdk_init_failed_error_btn_action));
        bundle.putBoolean(GeneralPopupFragment.ARG_IS_CANCELABLE, false);
        frag.setArguments(bundle);
        frag.setCallbackListener(this);

        // Any popup already in the overlay is removed in the same transaction, so at most one
        // popup stays in the overlay.
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment allScreenFrag = fragmentManager.findFragmentById(R.id.activity_app_all_screen_fragment_container);
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        if (allScreenFrag != null) {
            fragmentTransaction.remove(allScreenFrag);
        }
        fragmentTransaction.add(R.id.activity_app_all_screen_fragment_container, frag).commit();
        findViewById(R.id.activity_app_all_screen_fragment_container).setVisibility(View.VISIBLE);
    }

    public void showBluetoothErrorDialog() {
        GeneralPopupFragment frag = new GeneralPopupFragment();
        Bundle bundle = new Bundle();
        // Button text is got_it, which matches neither branch of onGeneralPopupActionClicked, so
        // the button only closes the popup.
        bundle.putInt(GeneralPopupFragment.ARG_IMG_RES_KEY, R.drawable.ic_bluetooth_error);
        bundle.putString(GeneralPopupFragment.ARG_MAIN_TEXT_KEY, getString(R.string.bluetooth_error_title));
        bundle.putString(GeneralPopupFragment.ARG_SUB_TEXT_KEY, getString(R.string.bluetooth_error_msg));
        bundle.putString(GeneralPopupFragment.ARG_BTN_ACTION_KEY, getString(R.string.got_it));
        frag.setArguments(bundle);
        frag.setCallbackListener(this);

        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment allScreenFrag = fragmentManager.findFragmentById(R.id.activity_app_all_screen_fragment_container);
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        if (allScreenFrag != null) {
            fragmentTransaction.remove(allScreenFrag);
        }
        fragmentTransaction.add(R.id.activity_app_all_screen_fragment_container, frag).commit();
        findViewById(R.id.activity_app_all_screen_fragment_container).setVisibility(View.VISIBLE);
    }

    public void showNoConnectivityErrorDialog() {
        GeneralPopupFragment frag = new GeneralPopupFragment();
        Bundle bundle = new Bundle();
        // Shown by onTTCBtnClicked when there is no internet; it also replaces any current overlay
        // popup.
        bundle.putInt(GeneralPopupFragment.ARG_IMG_RES_KEY, R.drawable.ic_no_connection);
        bundle.putString(GeneralPopupFragment.ARG_MAIN_TEXT_KEY, getString(R.string.connection_error_title));
        bundle.putString(GeneralPopupFragment.ARG_SUB_TEXT_KEY, getString(R.string.connection_error_msg));
        bundle.putString(GeneralPopupFragment.ARG_BTN_ACTION_KEY, getString(R.string.got_it));
        frag.setArguments(bundle);
        frag.setCallbackListener(this);

        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment allScreenFrag = fragmentManager.findFragmentById(R.id.activity_app_all_screen_fragment_container);
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        if (allScreenFrag != null) {
            fragmentTransaction.remove(allScreenFrag);
        }
        fragmentTransaction.add(R.id.activity_app_all_screen_fragment_container, frag).commit();
        findViewById(R.id.activity_app_all_screen_fragment_container).setVisibility(View.VISIBLE);
    }


    @Override
    public void onPMTLocationNotFound() {
        DebugLog.d(TAG, "location discovery done with no location found");
        // No venue nearby still settles the location state, which leads to the list unless a deep
        // link or stored id says otherwise.
        onLocationStateSet();
    }


    @Override
    public void onToolbarItemSelected(int id) {
        // getResourceName throws for ids that are not resources, such as the IToolbarUI action
        // constants, so those are logged as plain numbers.
        try {
            DebugLog.d(TAG, "Inside onToolbarItemSelected with id: " + getResources().getResourceName(id));
        } catch (Exception e) {
            DebugLog.d(TAG, "Inside onToolbarItemSelected with id#: " + id);
        }

        switch (id) {
            case R.id.searchView:
            Fragment currentFragment =  getSupportFragmentManager().findFragmentById(R.id.activity_app_fragment_container);
            // The dim overlay is added on top of the current fragment, not in its place, and only
            // if it is not already the current fragment.
            if (currentFragment == null || !currentFragment.getClass().equals(DimBlockFragment.class)) {
                getSupportFragmentManager().
                        beginTransaction().
                        add(R.id.activity_app_fragment_container, new DimBlockFragment(), DimBlockFragment.class.getSimpleName()).
                        commit();
            }
            break;
            // Back from the toolbar follows the same order as the hardware back key.
            case R.id.toolbar_menu_back:
                onBackPressed();
            break;
            // The analytics flag is false for list and true for map.
            case R.id.toolbar_menu_list:
                LocalyticsManager.venuesListMapToggleEvent(this, false);
                showVenuesList();
            break;
            case R.id.toolbar_menu_map:
                LocalyticsManager.venuesListMapToggleEvent(this, true);
                showVenuesMap();
            break;
            case R.id.venue_details_open_now:
                onOpenNowClicked();

                break;
            //venue details error - location settings button
            case IToolbarUI.TURN_ON_LOCATION_SERV_ID:
                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            break;
            //venue details error - refresh
            case IToolbarUI.REFETCH_VENUE_DETAILS:
                DebugLog.d(TAG, "Trying to refetch venue details data");
                // A refetch only works on a venue page with a known id; the page is told to reset
                // before a new task is started with the same listener and loader manager.
                Fragment currentFrag =  getSupportFragmentManager().findFragmentById(R.id.activity_app_fragment_container);
                if (currentFrag != null && currentFrag instanceof VenueDetailsFragment) {
                    VenueDetailsFragment venueDetailsFragment = (VenueDetailsFragment)currentFrag;
                    String venueLocationID = venueDetailsFragment.getVenueLocationId();
                    if (venueLocationID != null) {

                        venueDetailsFragment.refetchVenueDetailsData();

                        VenueDetailsTask venueDetailsTask = new VenueDetailsTask();

                        Bundle bundle = new Bundle();
                        bundle.putString(VenueDetailsTask.LOCATION_ID, venueLocationID);

                        venueDetailsTask.setLoaderManager(loaderManager);
                        venueDetailsTask.setListener(this);
                        venueDetailsTask.execute(this, bundle);
                    } else {
                        DebugLog.d(TAG, "Got locationId null, cannot refetch venue details");
                    }
                } else {
                    DebugLog.d(TAG, "Cannot get venue location id");
                }

            break;
            //venue details error - app settings button
            case IToolbarUI.TURN_ON_LOC_PERMISSION_ID:
                // Opens this app's own details page in system settings, where location permission
                // can be granted.
                startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:com.dalderel.PowerMatrix_Android")));
                break;
            default:
                DebugLog.d(TAG, "No action for id: " + id);
            break;
        }
    }
    private void onOpenNowClicked() {
        Fragment currentFragment =  getSupportFragmentManager().findFragmentById(R.id.activity_app_fragment_container);
        if (currentFragment instanceof VenueDetailsFragment) {
            VenueDetailsFragment fragment = (VenueDetailsFragment)currentFragment;
            fragment.showOpenHours(getSupportFragmentManager());
        }
    }

    public Location getCurrentGPSLocation() {
        return latLonLocationProvider.getLastKnownLocation();
    }


    @Override
    public void onSearchFilter(@Nullable String query, boolean isClientReq) {

        // commitNow removes the dim overlay at once, so the lookup below finds the list or map
        // beneath it, not the overlay.
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.activity_app_fragment_container);
        if (fragment instanceof DimBlockFragment) {
            fm.beginTransaction().remove(fragment).commitNow();
        }

        // A null query only clears the overlay and sends no search.
        if (query != null) {
            //Find the fragment currently shown in the container
            Fragment currentFragment =  getSupportFragmentManager().findFragmentById(R.id.activity_app_fragment_container);
            if (currentFragment != null) {
                try {
                    // A current fragment that cannot take location data throws on this cast; the
                    // exception is caught and logged.
                    IlocationDataHanglingFragment locationDataHangling = (IlocationDataHanglingFragment)currentFragment;
                    locationDataHangling.getData(true, query, isClientReq, false);
                } catch (Exception e) {
                    DebugLog.e(TAG, "Cannot send query to location fragment : " + e.getMessage());
                }
            }
        }
    }


    @Override
    public void isSearchActive(boolean yes) {
        // Tap-to-charge is blocked while search is active, and allowed again when it ends.
        tapToChargeView.setFloatingActionViewClickable(!yes);
    }

    @Override
    public void onGeneralPopupXClicked() {
        clearAllScreenFragment();
    }

    @Override
    public void onGeneralPopupActionClicked(String actionBtnText) {
        // Popup buttons are told apart only by their text, compared with string resources
        // regardless of case; any other text only closes the popup.
        clearAllScreenFragment();
        if (actionBtnText.equalsIgnoreCase(getString(R.string.turn_on))) {
            startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:com.dalderel.PowerMatrix_Android")));
        } else if (actionBtnText.equalsIgnoreCase(getString(R.string.sdk_init_failed_error_btn_action))) {
            // The indicator stays visible until the SDK init callbacks hide it.
            waitingIndicator.setVisibility(View.VISIBLE);
            initJalvarenSDK();
        }
    }

    private void clearAllScreenFragment() {
        //need to hide the parent of the fragment as it has shown on front of the main screen
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.activity_app_all_screen_fragment_container);

        if (fragment != null) {
            // commitAllowingStateLoss lets this run from SDK callbacks and the delayed runnable
            // even after state is saved, where commit would throw.
            fm.beginTransaction().remove(fragment).commitAllowingStateLoss();
        }

        // The container is hidden even when no fragment was present, so it never stays visible
        // empty.
        findViewById(R.id.activity_app_all_screen_fragment_container).setVisibility(View.GONE);
    }

    @Override
    public void onReadyForTap() {
        DebugLog.d(TAG,"Got callback from SDK we are ready for tap!");
        // Once the SDK is prepared, the tap runs right away, with no second button press.
        initUserTap();
    }

    @Override
    public void onNotReadyForTap() {
        DebugLog.d(TAG,"Got callback from SDK that we are NOT ready for tap!");
        // Both not-ready and prepare failure enable the button again, stop the waiting animation
        // and show the same retry-not-ready message.
        tapToChargeView.setFloatingActionViewClickable(true);
        tapToChargeView.resetWaitingLottieAnimation();
        clearAllScreenFragment();
        showTTCErrorMsgPopup(TapToChargeResultReceiver.ERROR_CODE_RETRY_NOT_READY);
    }

    @Override
    public void onPrepareFailed(int error) {
        DebugLog.d(TAG,"Callback from SDK - prepare for tap failed");
        tapToChargeView.setFloatingActionViewClickable(true);
        tapToChargeView.resetWaitingLottieAnimation();
        clearAllScreenFragment();
        showTTCErrorMsgPopup(TapToChargeResultReceiver.ERROR_CODE_RETRY_NOT_READY);
    }

    @Override
    public void onTTCBtnClicked() {

        //Can't let user tap TO charge while dim pass is visible
        FragmentManager fm = getSupportFragmentManager();
        Fragment currentFragment =  fm.findFragmentById(R.id.activity_app_fragment_container);
        // While the search dim overlay covers the screen, the press only stops the waiting
        // animation.
        if (currentFragment instanceof DimBlockFragment) {
            tapToChargeView.resetWaitingLottieAnimation();
            return;
        }

        //Check Network connectivity first
        if (!connectivityStateHelper.isConnectedToInternet()) {
            // No internet shows a popup and ends here without resetting the animation or changing
            // clickability.
            showNoConnectivityErrorDialog();
            //Localytics
            // Check if there is no internet
            LocalyticsManager.ttcActionNoInternetEvent(this);
            return;
        }

        //Check that we have location permission
        boolean isAnyLocationPermissionGranted = LocationPermissionManager.getInstance().hasAnyPermissionGranted(this);
        // Without any location permission, the permission popup offers a shortcut to the app
        // settings page.
        if (!isAnyLocationPermissionGranted) {
            tapToChargeView.resetWaitingLottieAnimation();
            showNoLocationPermission();

            //Localytics
            LocalyticsManager.ttcActionNoLocationPermission(this);
            // Clickability is only turned off after all early exits above, so those paths leave
            // the button usable.
            return;
        }

        //Disable the tap to charge view so won't get started again
        tapToChargeView.setFloatingActionViewClickable(false);


        //Check first location state to do proper action
        DebugLog.d(TAG, "Check first location state to do proper action");
        DataStorage dataStorage = DataStorage.getInstance();
        String locationId = dataStorage.getCurrentLocationId(this);
        // A stored location id is the only sign of being inside a venue.
        boolean inVenue = locationId != null ? true : false;

        if (!inVenue) {

            tapToChargeView.dismissUserMessage();
            // The counter is read and reduced by the storage on every out-of-venue press; the
            // tutorial shows only while the returned value is above zero.
            int showTTCTutorialCounter = dataStorage.getAndReduceShowTTCTutorialCounter(this);
            if (showTTCTutorialCounter > 0) {
                DebugLog.d(TAG, "We still have "+ showTTCTutorialCounter +" times to show TTC tutorial");
                findViewById(R.id.activity_app_all_screen_fragment_container).setVisibility(View.VISIBLE);

                getSupportFragmentManager().beginTransaction().
                        add(R.id.activity_app_all_screen_fragment_container, new TTCTutorialFragment()).commit();
            }

            // Handler.postDelayed takes milliseconds, so 10 * 1000L clears the overlay and enables
            // the button 10 seconds later, whether or not a tutorial was shown.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    clearAllScreenFragment();
                    tapToChargeView.setFloatingActionViewClickable(true);
                }
            }, 10 * 1000L);

            //Localytics
            //Check if user not in venue when pressing on TTC btn
            LocalyticsManager.ttcActionNotChargingEvent(this);
            return;
        } else if (dataStorage.isLoginMandatoryOnTTC(this) && AppLoginManager.getInstance().getCurrentState() == AppLoginManager.STATE_LOGGED_OUT) {
            // A venue that requires login sends a logged-out user to the login page, and the
            // button is enabled again immediately.
            DebugLog.d(TAG, "Login is requested by current venue in order to execute TTC");

            //Open & Stop Animating
            tapToChargeView.resetWaitingLottieAnimation();
            openMoreActivity(MoreActivity.MORE_LOGIN_MANAGEMENT_FRAGMENT);
            tapToChargeView.setFloatingActionViewClickable(true);
        } else {

            DebugLog.d(TAG, "All is set to start TTC");

            tapToChargeView.dismissUserMessage();
            // Same tutorial counter as the out-of-venue path; here the tutorial overlay stays
            // until a charge or prepare result clears it.
            int showTTCTutorialCounter = dataStorage.getAndReduceShowTTCTutorialCounter(this);
            if (showTTCTutorialCounter > 0) {
                DebugLog.d(TAG, "We still have "+ showTTCTutorialCounter +" times to show TTC tutorial");
                findViewById(R.id.activity_app_all_screen_fragment_container).setVisibility(View.VISIBLE);

                getSupportFragmentManager().beginTransaction().
                        add(R.id.activity_app_all_screen_fragment_container, new TTCTutorialFragment()).commit();
            }

            if (isBTOn()) {
                // When the SDK is already ready, the tap runs at once; otherwise prepareForTap
                // runs and onReadyForTap continues the flow.
                if (PMTSdk.isReadyToTap(this)) {
                    initUserTap();
                } else {
                    DebugLog.d(TAG,"We are not ready for TTC so get prepared");
                    prepareForTap();
                }
            } else {
                turnBTOn(new BluetoothChangedListener() {
                    @Override
                    public void onBTHasTurnedOn() {
                        if (PMTSdk.isReadyToTap(AppActivity.this)) {
                            initUserTap();
                        } else {
                            DebugLog.d(TAG,"We are not ready for TTC so get prepared");
                            prepareForTap();
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onChargeSucceeded() {
        // Every charge result enables the button again, stops the animation and clears the
        // overlay, which also removes a tutorial still showing.
        tapToChargeView.setFloatingActionViewClickable(true);
        tapToChargeView.resetWaitingLottieAnimation();
        clearAllScreenFragment();
        //Stated Charging Action Event
        LocalyticsManager.ttcActionChargingEvent(this);
    }

    @Override
    public void onChargeFailed(int error) {
        tapToChargeView.setFloatingActionViewClickable(true);
        tapToChargeView.resetWaitingLottieAnimation();
        clearAllScreenFragment();
        // The SDK error code goes unchanged both to the tap-to-charge view and to analytics.
        showTTCErrorMsgPopup(error);

        //Have got error user tried to charge
        //but got some error
        LocalyticsManager.ttcActionErrorEvent(this, error);
    }

    private void showTTCErrorMsgPopup(int error) {
        // The null check covers calls that arrive before initUI has found the view.
        if (tapToChargeView != null)
            tapToChargeView.showError(error);
    }

    private void initUserTap() {
        // A new receiver is made for each tap. Its Handler is created on the calling thread, so on
        // the main thread the results come back there.
        TapToChargeResultReceiver tapToChargeResultReceiver = new TapToChargeResultReceiver(new Handler());
        tapToChargeResultReceiver.setTapToChargeCallback(this);
        PMTSdk.userTap(tapToChargeResultReceiver, false);
    }

    private void prepareForTap() {
        // One receiver per prepare request; its callback leads to onReadyForTap, onNotReadyForTap
        // or onPrepareFailed.
        PrepareForTapResultReceiver prepareForTapResultReceiver = new PrepareForTapResultReceiver(new Handler());
        prepareForTapResultReceiver.setPrepareForTapCallback(this);
        PMTSdk.prepareForTap(prepareForTapResultReceiver);
    }



    @Override
    protected void onPMTSdkInitSucceed() {
        DebugLog.d(TAG,"SDK init done successfully");
        waitingIndicator.setVisibility(View.GONE);
        // After a successful init, including one retried from the failure popup, location
        // discovery starts again and ends in choosing a screen.
        askForLocation(quickDiscoverLocationResultReceiver);

    }

    @Override
    protected void onPMTSdkInitFailed(int failedCode) {
        DebugLog.d(TAG,"SDK init failed with error: " + failedCode);
        waitingIndicator.setVisibility(View.GONE);
        // A failed init shows the non-cancelable dialog, whose button retries the init.
        showSDKNotInitializedDialog();
    }

    @Override
    public Context getContext() {
        // Returns this activity so interfaces needing a Context can use it.
        return AppActivity.this;
    }
}
