package com.dalderel.PowerMatrix_Android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;

import com.airbnb.lottie.LottieAnimationView;
import com.dalderel.PowerMatrix_Android.fragments.GeneralPopupFragment;
import com.dalderel.PowerMatrix_Android.fragments.TTCTutorialFragment;
import com.jalvaren.sdk.PMTSdk;
import com.jalvaren.sdk.cache.LocationCacheWrapper;
import com.jalvaren.sdk.model.IPMTLocation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import localcloud.LocalCloud;
import testsupport.Idle;
import testsupport.Phone;
import testsupport.Stations;

/**
 * Tap to charge from the app's start: the lightning button outside a venue (the wait and the tap
 * tutorial), in a venue (prepare, tap, the station charging the phone), its failures, the login a
 * venue asks for first, and the SDK that could not start.
 */
@RunWith(RobolectricTestRunner.class)
public class TapToChargeJobsTest {
    private LocalCloud cloud;

    @Before
    public void setUp() {
        cloud = Phone.ready();
        // The SDK's location cache is static: a location found by an earlier test is not here.
        LocationCacheWrapper.storeLocations(new IPMTLocation[0]);
        LocationCacheWrapper.storeLocationId(0);
    }

    @Test
    public void outsideAVenueATapWaitsAndTheTutorialShowsForTheFirstThreeTaps() {
        AppActivity app = start();

        for (int tap = 1; tap <= 4; tap++) {
            tapTheLightningButton(app);
            assertEquals(View.VISIBLE, app.findViewById(R.id.lottie_animation_charge_waiting).getVisibility());
            assertEquals("tap " + tap, tap <= 3, popup(app) instanceof TTCTutorialFragment);
            timePasses(10);
            assertNull(popup(app));
            assertEquals(View.INVISIBLE, app.findViewById(R.id.lottie_animation_charge_waiting).getVisibility());
        }
    }

    @Test
    public void inAVenueATapChargesThePhoneWithTheSuccessAnimationThenTheChargingMessage() {
        Stations.phoneCanTransmit(Phone.app());
        Stations.advertise("120001", 1, 1, Stations.IDLE, -55);
        AppActivity app = start();

        tapTheLightningButton(app);
        assertTrue(popup(app) instanceof TTCTutorialFragment);
        Stations.chargingStarts(Phone.app());
        nextFrame();

        assertEquals(View.VISIBLE, app.findViewById(R.id.lottie_animation_charge_success).getVisibility());
        assertTrue(framesUntil(() -> Phone.texts(app).contains(app.getString(R.string.layout_charging_title))));
        assertNull(popup(app));
    }

    @Test
    public void liftedOffDuringTheSuccessAnimationTheNextChargePlaysItAgain() {
        Stations.phoneCanTransmit(Phone.app());
        Stations.advertise("120001", 1, 1, Stations.IDLE, -55);
        AppActivity app = start();
        LottieAnimationView success = (LottieAnimationView) app.findViewById(R.id.lottie_animation_charge_success);
        tapTheLightningButton(app);
        Stations.chargingStarts(Phone.app());
        nextFrame();
        assertEquals(View.VISIBLE, success.getVisibility());

        Stations.chargingStops(Phone.app());
        nextFrame();
        framesUntil(() -> !success.isAnimating());
        Stations.chargingStarts(Phone.app());
        nextFrame();

        assertEquals(View.VISIBLE, success.getVisibility());
    }

    @Test
    public void aTapThatNeverChargesShowsSpotNotDetected() {
        Stations.phoneCanTransmit(Phone.app());
        Stations.advertise("120001", 1, 1, Stations.IDLE, -55);
        AppActivity app = start();

        tapTheLightningButton(app);
        timePasses(20);

        assertTrue(framesUntil(() -> Phone.texts(app).contains(app.getString(R.string.layout_error_not_detected_title))));
    }

    @Test
    public void aTapAtAnOccupiedStationShowsRealign() {
        Stations.advertise("120001", 1, 1, Stations.OCCUPIED, -55);
        AppActivity app = start();

        tapTheLightningButton(app);
        // The phone cannot advertise: the SDK scans for the station while the cloud counts down.
        assertTrue(Stations.runStartedScan(Phone.app()));
        assertTrue(Stations.runStartedScan(Phone.app()));
        timePasses(30);

        assertTrue(framesUntil(() -> Phone.texts(app).contains(app.getString(R.string.layout_error_realign_title))));
    }

    @Test
    public void aVenueThatRequiresLoginOpensTheLoginScreenOnTap() {
        Stations.advertise("120004", 2, 1, Stations.IDLE, -55);
        AppActivity app = start();
        assertTrue(framesUntil(() -> Phone.texts(app).contains("200 Market Road, London")));

        tapTheLightningButton(app);

        Intent login = Phone.startedActivity(app, MoreActivity.class);
        assertNotNull(login);
        assertEquals(7, login.getIntExtra("more_extra_key", 0));
    }

    @Test
    public void whenTheSdkCouldNotStartItsPopupsButtonStartsItAgain() {
        // A new phone has no SDK account (the SDK's storage outlives tests in this JVM), and the
        // cloud does not take the app's key at first: the SDK cannot start.
        com.jalvaren.sdk.Utils.DataStorage.getInstance().setAccountId(null);
        cloud.data().apps.clear();
        AppActivity app = start();
        assertTrue(popup(app) instanceof GeneralPopupFragment);
        assertTrue(Phone.texts(app).contains(app.getString(R.string.sdk_init_failed_error_title)));

        cloud.reset();
        Phone.tap(app, R.id.general_msg_popup_action_btn);
        nextFrame();
        assertTrue(Idle.until(() -> PMTSdk.getAccountID(app) != null, 10000));
        assertNull(popup(app));
        assertTrue(Stations.runStartedScan(Phone.app()));
    }

    /**
     * The app's start; then time passes only when the test says (animations too: the choreographer
     * no longer moves the clock on each frame).
     */
    private static AppActivity start() {
        AppActivity app = Phone.startAsNewUser(null);
        ShadowChoreographer.setPaused(true);
        return app;
    }

    /** Frames are drawn as time passes (Lottie animates by the wall clock) until done, or 5 s. */
    private static boolean framesUntil(BooleanSupplier done) {
        return Idle.until(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return done.getAsBoolean();
        }, 5000);
    }

    /** A tap on the lightning button, and the next frame drawn. */
    private static void tapTheLightningButton(AppActivity app) {
        Phone.tap(app, R.id.pmt_ttc_component_floating_btn);
        nextFrame();
    }

    /**
     * The next frame is drawn: a view that asked for layout holds back the main looper's messages
     * (broadcasts, fragment commits) until then.
     */
    private static void nextFrame() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        Idle.until(() -> false, 100);
    }

    private static Fragment popup(AppActivity app) {
        return app.getSupportFragmentManager().findFragmentById(R.id.activity_app_all_screen_fragment_container);
    }

    /**
     * Time passes frame by frame (animations run); every second the main looper also takes what
     * worker threads posted meanwhile.
     */
    private static void timePasses(int seconds) {
        for (int frame = 1; frame <= seconds * 50; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (frame % 50 == 0) {
                Idle.until(() -> false, 50);
            }
        }
    }
}


