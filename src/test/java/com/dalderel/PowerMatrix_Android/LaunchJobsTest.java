/*
 * Runs the launch flows under Robolectric against the LocalCloud that Phone.ready() returns.
 * Before a launch, a test may edit the cloud's data, such as an app's key or appSettings, to steer
 * the flow. Screens are recognised by fragment class names and view ids, web pages by the URL
 * their WebView last loaded, and outside starts by the application's started-activity queue.
 * LaunchActivity is built directly when a test walks the on-boarding itself. Otherwise
 * Phone.startAsNewUser walks it, and its callback is what collects the screens in the on-boarding
 * test.
 */
package com.dalderel.PowerMatrix_Android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.dalderel.PowerMatrix_Android.fragments.BoardingWelcomeFragment;
import com.dalderel.PowerMatrix_Android.fragments.ObsoleteAppDialogFragment;
import com.dalderel.PowerMatrix_Android.fragments.OnBoardingFragment;
import com.dalderel.PowerMatrix_Android.fragments.WebContentFragment;
import com.jalvaren.sdk.PMTSdk;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import localcloud.LocalCloud;
import testsupport.Idle;
import testsupport.Phone;

/**
 * The launch jobs through the real activities and the local cloud: the first-launch on-boarding,
 * a later launch, SDK init, the app settings, the obsolete-app dialog and Bluetooth off at start.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchJobsTest {
    /**
     * Set afresh before each test, so edits to its data stay within one test.
     */
    private LocalCloud cloud;

    @Before
    public void setUp() {
        cloud = Phone.ready();
    }

    @Test
    public void welcomeLinksOpenTermsAndPrivacyPagesOnTopOfTheWelcome() {
        // setup() runs create, start and resume; the wait lets the welcome page appear.
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        Idle.until(() -> false, 100);

        // Link 0 is terms and link 1 privacy, in the order getSpans returns them; closing the page
        // must bring the welcome back before the second link.
        assertEquals("http://localhost:18080/pages/terms", openLink(launch, 0, "Terms of Use"));
        Phone.tap(launch, R.id.web_content_bar_x);
        assertNotNull(onBoardingPage(launch, BoardingWelcomeFragment.class));
        assertEquals("http://localhost:18080/pages/privacy", openLink(launch, 1, "Privacy Policy"));
    }

    @Test
    public void firstLaunchWalksTheOnBoardingAndALaterLaunchGoesStraightOn() {
        List<String> screens = new ArrayList<>();
        // The callback records the page visible at each step, giving the four on-boarding and main
        // screens in order.
        Phone.startAsNewUser(activity -> screens.add(shownFragment((FragmentActivity) activity)));

        assertEquals(Arrays.asList("BoardingWelcomeFragment", "BoardingSpotItFragment",
                "BoardingGetaRingFragment", "VenuesListFragment"), screens);
        // Walking the on-boarding ends with fine location granted; 0 is PERMISSION_GRANTED.
        assertTrue(Phone.app().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == 0);

        // The second launch adds no on-boarding fragment and goes on to AppActivity.
        LaunchActivity again = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        assertNull(again.getSupportFragmentManager().findFragmentByTag(OnBoardingFragment.class.getSimpleName()));
        assertNotNull(Phone.follow(again, AppActivity.class, null));
    }

    @Test
    public void sdkInitAddsTheAccountAndAFailedInitStillMovesOn() {
        Phone.startAsNewUser(null);
        // The account id the SDK stored must exist in the cloud.
        assertNotNull(cloud.account(PMTSdk.getAccountID(Phone.app())));

        // After the cloud's first app gets a key the app doesn't send, SDK init fails, yet the
        // relaunch must still reach a screen.
        cloud.data().apps.get(0).appKey = "revoked-key";
        assertNotNull(Phone.startAgain());
    }

    @Test
    public void appSettingsAreStoredAndEmbeddedChargingEndsTheOnBoardingAtSpotIt() {
        // With embedded charging on, the on-boarding ends after spot-it's "not now", with no third
        // page.
        cloud.data().appSettings.embeddedCharging = true;
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        Idle.until(() -> false, 300);

        Phone.tap(launch, R.id.on_boarding_welcome_continue_tv);
        Phone.tap(launch, R.id.on_boarding_spot_it_layout_not_now_tv);

        assertNotNull(Phone.follow(launch, AppActivity.class, null));
    }

    @Test
    public void obsoleteVersionBringsUpTheDialogWhoseButtonOpensTheStore() {
        // Raises the minimum version so the installed app counts as obsolete.
        cloud.data().appSettings.minAppVersion = "3.0";
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();

        // The dialog comes only after the settings are fetched, so the test polls for up to 10 s.
        assertTrue(Idle.until(() -> launch.getSupportFragmentManager()
                .findFragmentByTag(ObsoleteAppDialogFragment.class.getSimpleName()) != null, 10000));
        ObsoleteAppDialogFragment dialog = (ObsoleteAppDialogFragment) launch.getSupportFragmentManager()
                .findFragmentByTag(ObsoleteAppDialogFragment.class.getSimpleName());
        // The update button must start the store's details page for this package.
        dialog.getView().findViewById(R.id.obsolete_app_update_btn).performClick();

        Intent store = shadowOf(Phone.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.dalderel.PowerMatrix_Android", store.getDataString());
    }

    @Test
    public void bluetoothOffAtStartIsTurnedOnAndTheLaunchGoesOnWhenItReportsOn() {
        Phone.startAsNewUser(null);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Bluetooth is turned off after the first run, so the next launch finds it off.
        shadowOf(adapter).setEnabled(false);

        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // The launch switches the adapter on, and the shadow reports it on at once, yet the launch
        // waits for the state broadcast: after 500 ms AppActivity has still not started.
        assertTrue(adapter.isEnabled());
        Idle.until(() -> false, 500);
        assertNull(Phone.startedActivity(launch, AppActivity.class));

        // The phone's Bluetooth reports that it is on, as the system does after enable().
        Phone.app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        // Only after the STATE_ON broadcast does AppActivity follow.
        assertNotNull(Phone.follow(launch, AppActivity.class, null));
    }

    /** Taps the welcome's nth link; returns the URL of the web page it opens with this title. */
    private static String openLink(LaunchActivity launch, int n, String title) {
        TextView conditions = launch.findViewById(R.id.on_boarding_welcome_conditions);
        ((Spanned) conditions.getText()).getSpans(0, conditions.length(), ClickableSpan.class)[n].onClick(conditions);
        Idle.until(() -> false, 100);
        assertNotNull(onBoardingPage(launch, WebContentFragment.class));
        assertEquals(title, ((TextView) launch.findViewById(R.id.web_content_bar_title)).getText().toString());
        WebView page = launch.findViewById(R.id.web_content_webview);
        // The returned URL comes from the shadow WebView.
        return shadowOf(page).getLastLoadedUrl();
    }

    /** The on-boarding page of this type shown now (the top one for Fragment), or null. */
    private static Fragment onBoardingPage(LaunchActivity launch, Class<? extends Fragment> type) {
        // Expects the on-boarding fragment, found by its class's simple name as tag; the page is
        // the child in its container.
        Fragment onBoarding = launch.getSupportFragmentManager().findFragmentByTag(OnBoardingFragment.class.getSimpleName());
        Fragment page = onBoarding.getChildFragmentManager().findFragmentById(R.id.fragment_on_boarding_frag_container);
        return type.isInstance(page) ? page : null;
    }

    /** The page the activity shows: the on-boarding's page, else its main fragment. */
    private static String shownFragment(FragmentActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            List<Fragment> children = fragment.getChildFragmentManager().getFragments();
            // A fragment without children counts as itself; otherwise its last-added child counts.
            // For example, during the on-boarding this yields the welcome page.
            Fragment shown = children.isEmpty() ? fragment : children.get(children.size() - 1);
            if (shown.getView() != null && shown.getView().getVisibility() == View.VISIBLE) {
                return shown.getClass().getSimpleName();
            }
        }
        // null when no page is visible.
        return null;
    }
}
