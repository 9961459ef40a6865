/*
 * Tests the settings screen as a user reaches it, with the app started and the screen opened from
 * the drawer, or with the screen's activity built on its own. Turning the age switch on opens a
 * date dialog: Continue stores the birth date and keeps the switch on, while Cancel, or turning
 * the switch off again, leaves no date. A stored adult date is then checked against a venue near a
 * simulated GPS fix, and log-out is checked through its confirmation dialog. The pickBirthDate and
 * standAt helpers drive the dialog and the location.
 */
package com.dalderel.PowerMatrix_Android;

import static com.dalderel.PowerMatrix_Android.LoginJobsTest.dialogMessage;
import static com.dalderel.PowerMatrix_Android.LoginJobsTest.openDrawer;
import static com.dalderel.PowerMatrix_Android.LoginJobsTest.tapMenuRow;
import static com.dalderel.PowerMatrix_Android.LoginJobsTest.text;
import static com.dalderel.PowerMatrix_Android.VenuesJobsTest.tapText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.widget.CompoundButton;
import android.widget.DatePicker;

import com.dalderel.PowerMatrix_Android.fragments.AgeRestrictionDialogFragment;
import com.dalderel.PowerMatrix_Android.utils.DataStorage;
import com.facebook.login.LoginManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import testsupport.Idle;
import testsupport.Phone;

/**
 * Settings from the drawer: the age switch with its date dialog, and log-out.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    @Before
    public void setUp() {
        // Each test starts from a freshly readied phone with no Facebook login, so a login made by
        // an earlier test does not change what settings shows.
        Phone.ready();
        LoginManager.getInstance().logOut();
    }

    @Test
    public void ageSwitchStoresBirthDateThatUnlocksAgeRestrictedOffers() {
        standAt(51.5155, -0.1410); // at the Old Mill Pub, whose beer offer is for adults
        // Passing null starts the app with no per-screen callback, unlike StartApp, which passes
        // its printer.
        AppActivity app = Phone.startAsNewUser(null);
        openDrawer(app);
        tapMenuRow(app, "Settings");
        MoreActivity more = Phone.follow(app, MoreActivity.class, null);

        Phone.tap(more, R.id.settings_fragment_switch);
        // DatePicker months count from 0, so month 4 is May, and the date is stored as 1990-05-17.
        pickBirthDate(more, 1990, 4, 17, R.id.age_restriction_continue_btn);
        assertEquals("1990-05-17", DataStorage.getInstance().getUserDateOfBirth(more));
        assertTrue(((CompoundButton) more.findViewById(R.id.settings_fragment_switch)).isChecked());
        // Back finishes the settings activity and returns to AppActivity, where the venue row is
        // tapped.
        more.onBackPressed();
        assertTrue(more.isFinishing());

        tapText(app, "Old Mill Pub");
        // The venue's age-restricted offer only shows once the stored birth date counts as adult;
        // the test waits up to 10 s for the page to load.
        assertTrue(Idle.until(() -> Phone.texts(app).contains("Craft beer tasting tonight"), 10000));
    }

    @Test
    public void logOutAsksThenLogsOut() {
        AppActivity app = Phone.startAsNewUser(null);
        // A logged-in user is needed here, because the last test shows that log-out asks nothing
        // when no one is logged in.
        MoreActivity login = LoginJobsTest.openLogin(app);
        Phone.tap(login, R.id.login_options_pp_checkbox);
        Phone.tap(login, R.id.login_options_sign_in_email_btn);
        LoginJobsTest.fillMailForm(login, "Ann", "Lee", "ann.lee@example.com");
        openDrawer(app);
        tapMenuRow(app, "Settings");
        MoreActivity more = Phone.follow(app, MoreActivity.class, null);

        Phone.tap(more, R.id.settings_fragment_log_out);
        assertEquals(more.getString(R.string.logout_confirm_dialog_message), dialogMessage());
        // android.R.id.button1 is the positive button of a platform alert dialog, so this confirms
        // the log-out.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        // The condition never holds, so this only lets 100 ms pass for the work that the
        // confirmation posted.
        Idle.until(() -> false, 100);
        assertTrue(more.isFinishing());
        openDrawer(app);
        // The drawer's row reading the login label again shows that the session ended.
        assertEquals(app.getString(R.string.login), text(app, R.id.more_menu_login_text));
    }

    @Test
    public void ageSwitchOffOrDialogCancelLeavesNoBirthDate() {
        // Built straight from an intent with the settings extra, so no app start, on-boarding or
        // login comes first.
        MoreActivity more = Robolectric.buildActivity(MoreActivity.class, new Intent(Phone.app(), MoreActivity.class)
                .putExtra(MoreActivity.MORE_EXTRA_KEY, MoreActivity.MORE_SETTINGS)).setup().get();
        CompoundButton ageSwitch = more.findViewById(R.id.settings_fragment_switch);

        Phone.tap(more, R.id.settings_fragment_switch);
        pickBirthDate(more, 1990, 4, 17, R.id.age_restriction_cancel_btn);
        assertNull(DataStorage.getInstance().getUserDateOfBirth(more));
        assertFalse(ageSwitch.isChecked());

        Phone.tap(more, R.id.settings_fragment_switch);
        pickBirthDate(more, 1990, 4, 17, R.id.age_restriction_continue_btn);
        // A second tap turns the switch off, which must also remove the date that Continue had
        // just stored.
        Phone.tap(more, R.id.settings_fragment_switch);
        assertNull(DataStorage.getInstance().getUserDateOfBirth(more));
        assertFalse(ageSwitch.isChecked());
        Phone.tap(more, R.id.settings_fragment_log_out);
        // The age dialog is the latest dialog made; if log-out opens none, getLatestDialog still
        // returns that dismissed dialog, which is not showing.
        assertFalse("no log-out prompt for a user who is not logged in", ShadowDialog.getLatestDialog().isShowing());
    }

    /** In the age dialog the user picks a date (month from 0) and taps the button. */
    private static void pickBirthDate(MoreActivity more, int year, int month, int day, int button) {
        // The settings fragment sits in more_activity_root, and the age dialog was added to its
        // child fragment manager, not the activity's.
        Fragment settings = more.getSupportFragmentManager().findFragmentById(R.id.more_activity_root);
        DialogFragment dialog = (DialogFragment) settings.getChildFragmentManager()
                .findFragmentByTag(AgeRestrictionDialogFragment.TAG);
        assertTrue("the age dialog shows", dialog != null && dialog.getDialog().isShowing());
        ((DatePicker) dialog.getDialog().findViewById(R.id.age_restriction_dialog_datepicker)).updateDate(year, month, day);
        dialog.getDialog().findViewById(button).performClick();
        // A wait that always runs its full 100 ms, so the button's effects are in place before the
        // caller's assertions.
        Idle.until(() -> false, 100);
    }

    /** The phone's GPS fix moves here. */
    private static void standAt(double lat, double lon) {
        // A GPS-provider fix with 10 m accuracy, stamped with the current time, handed to
        // Robolectric's shadow LocationManager as the phone's new position.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) Phone.app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }
}
