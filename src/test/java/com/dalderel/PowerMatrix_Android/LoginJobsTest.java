/*
 * Drives the app's login flows end to end under Robolectric against the local cloud. Each test
 * starts the app as a new user, opens the login screen through the drawer, taps views by id, then
 * checks both the cloud's stored account and the drawer's login texts. The static helpers at the
 * bottom are imported by the other job tests. openLogin builds on openDrawer, and both let frames
 * run for a second so that slide animations end before the next tap. The cloud handle from setUp
 * is the only state kept per test.
 */
package com.dalderel.PowerMatrix_Android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.facebook.login.LoginManager;
import com.jalvaren.sdk.PMTSdk;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import localcloud.LocalCloud;
import testsupport.Idle;
import testsupport.Phone;

/**
 * Login from the drawer: the privacy checkbox, Facebook through the service's answer, the e-mail
 * form, and the login kept for the next launch.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {

    /**
     * The local cloud from Phone.ready; tests look accounts up in it by the SDK's account id to
     * see what the app sent.
     */
    private LocalCloud cloud;

    @Before
    public void setUp() {
        cloud = Phone.ready();
        // Clears any Facebook login left by an earlier test in the same process, so each test
        // starts logged out.
        LoginManager.getInstance().logOut();
    }

    @Test
    public void facebookLoginSendsTokenAndShowsNameInDrawer() {
        AppActivity app = Phone.startAsNewUser(null);
        MoreActivity more = openLogin(app);

        Phone.tap(more, R.id.login_options_fb_btn);
        // Facebook tapped before the privacy checkbox is ticked must raise the policy alert.
        assertEquals(more.getString(R.string.need_accept_policy_to_login_msg), dialogMessage());
        ShadowDialog.getLatestDialog().dismiss();
        // peek leaves the queue untouched; the next started activity may be absent or something
        // else, but it must not be the Facebook login request.
        ShadowActivity.IntentForResult none = shadowOf(more).peekNextStartedActivityForResult();
        assertTrue(none == null || !LoginManager.ACTION_LOGIN.equals(none.intent.getAction()));
        // With the checkbox ticked, the later Facebook tap goes through.
        Phone.tap(more, R.id.login_options_pp_checkbox);

        logInWithFacebook(more);
        LocalCloud.Account account = cloud.account(PMTSdk.getAccountID(app));
        // The token reaches the cloud asynchronously, so the test polls for up to 5000 ms rather
        // than asserting at once.
        assertTrue(Idle.until(() -> "fb-token-1".equals(account.socialToken), 5000));
        assertEquals("FB", account.tokenType);
        assertEquals("fb-1001", account.uniqueId);
        // A successful login finishes the login screen, which returns the user to the app screen.
        assertTrue(more.isFinishing());
        openDrawer(app);
        assertEquals("Ann Lee", text(app, R.id.more_menu_login_text));
        assertEquals(app.getString(R.string.logged_in_facebook), text(app, R.id.more_menu_login_by_text));
    }

    @Test
    public void emailSignInShowsNameInDrawer() {
        AppActivity app = Phone.startAsNewUser(null);
        MoreActivity more = openLogin(app);
        Phone.tap(more, R.id.login_options_pp_checkbox);
        Phone.tap(more, R.id.login_options_sign_in_email_btn);
        fillMailForm(more, "Ann", "Lee", "ann.lee@example.com");

        // Unlike the Facebook path, nothing is awaited here: valid fields and Continue must finish
        // the screen straight away.
        assertTrue(more.isFinishing());
        openDrawer(app);
        assertEquals("Ann Lee", text(app, R.id.more_menu_login_text));
        assertEquals(app.getString(R.string.logged_in_email), text(app, R.id.more_menu_login_by_text));
    }

    @Test
    public void storedLoginIsRestoredAtNextLaunch() {
        AppActivity app = Phone.startAsNewUser(null);
        MoreActivity more = openLogin(app);
        Phone.tap(more, R.id.login_options_pp_checkbox);
        logInWithFacebook(more);
        LocalCloud.Account account = cloud.account(PMTSdk.getAccountID(app));
        // Waits until the first login has reached the cloud, then wipes the token there, so it can
        // only come back if the app resends its stored login at the next launch.
        assertTrue(Idle.until(() -> account.socialToken != null, 5000));
        account.socialToken = null;

        AppActivity next = Phone.startAgain();
        // Seeing the same token again proves the relaunched app read its saved login and sent it
        // once more.
        assertTrue(Idle.until(() -> "fb-token-1".equals(account.socialToken), 5000));
        openDrawer(next);
        assertEquals("Ann Lee", text(next, R.id.more_menu_login_text));
    }

    @Test
    public void mailFormAlertsOnEachMissingOrBadField() {
        // Starts the login screen directly, with the extra that selects the login management
        // fragment; only the form is under test, so the drawer is skipped.
        MoreActivity more = Robolectric.buildActivity(MoreActivity.class, new Intent(Phone.app(), MoreActivity.class)
                .putExtra(MoreActivity.MORE_EXTRA_KEY, MoreActivity.MORE_LOGIN_MANAGEMENT_FRAGMENT)).setup().get();
        Phone.tap(more, R.id.login_options_email_signup_btn);
        // The sign-up button is blocked by the same policy alert until the checkbox is ticked.
        assertEquals(more.getString(R.string.need_accept_policy_to_login_msg), dialogMessage());
        ShadowDialog.getLatestDialog().dismiss();
        Phone.tap(more, R.id.login_options_pp_checkbox);
        Phone.tap(more, R.id.login_options_email_signup_btn);

        // Each row is first name, last name, e-mail and the expected alert. The last two rows show
        // that an empty address and one with no domain suffix get the same message.
        String[][] cases = {
                {"", "Lee", "ann.lee@example.com", more.getString(R.string.mail_register_error_first_name_blank_msg)},
                {"Ann", "", "ann.lee@example.com", more.getString(R.string.mail_register_error_last_name_blank_msg)},
                {"Ann", "Lee", "", more.getString(R.string.mail_register_error_invalid_mail_msg)},
                {"Ann", "Lee", "ann.lee@example", more.getString(R.string.mail_register_error_invalid_mail_msg)},
        };
        for (String[] c : cases) {
            fillMailForm(more, c[0], c[1], c[2]);
            // The e-mail value doubles as the assertion message, so a failure names its case.
            assertEquals(c[2], c[3], dialogMessage());
            // android.R.id.button3 is the alert's neutral button; clicking it dismisses the alert.
            ShadowDialog.getLatestDialog().findViewById(android.R.id.button3).performClick();
            // A condition that is never true turns this into a plain wait of about 50 ms, letting
            // the dismissal settle.
            Idle.until(() -> false, 50);
            // The form must still be showing after each error, so the next case is typed into the
            // same fields.
            assertTrue(more.findViewById(R.id.mail_login_popup_accept) != null);
        }
    }

    /** The user taps Facebook; the service's screen answers with Ann Lee's login. */
    static void logInWithFacebook(MoreActivity more) {
        Phone.tap(more, R.id.login_options_fb_btn);
        // Unlike peek, getNext takes the request off the queue; its action must be the Facebook
        // login one.
        ShadowActivity.IntentForResult login = shadowOf(more).getNextStartedActivityForResult();
        assertEquals(LoginManager.ACTION_LOGIN, login.intent.getAction());
        // Hands an OK result back to the login screen with user id, token and names, as the
        // Facebook screen would.
        shadowOf(more).receiveResult(login.intent, Activity.RESULT_OK, new Intent()
                .putExtra(LoginManager.EXTRA_USER_ID, "fb-1001")
                .putExtra(LoginManager.EXTRA_TOKEN, "fb-token-1")
                .putExtra(LoginManager.EXTRA_FIRST_NAME, "Ann")
                .putExtra(LoginManager.EXTRA_LAST_NAME, "Lee"));
        // Plain 100 ms wait for the result to be handled.
        Idle.until(() -> false, 100);
    }

    /** Types into the e-mail form and taps its Continue. */
    static void fillMailForm(Activity more, String first, String last, String email) {
        ((EditText) more.findViewById(R.id.mail_login_popup_first_name)).setText(first);
        ((EditText) more.findViewById(R.id.mail_login_popup_last_name)).setText(last);
        ((EditText) more.findViewById(R.id.mail_login_popup_email)).setText(email);
        // Continue comes after all three fields are set, so validation sees the whole form at
        // once.
        Phone.tap(more, R.id.mail_login_popup_accept);
    }

    /** Opens the drawer by its toolbar button and taps "Log in". */
    static MoreActivity openLogin(AppActivity app) {
        openDrawer(app);
        Phone.tap(app, R.id.more_menu_login_text);
        // Gives the drawer a second to close and the new screen time to start before Phone.follow
        // picks up the MoreActivity the tap launched.
        frames(app, 1000);
        return Phone.follow(app, MoreActivity.class, null);
    }

    /** The user taps the toolbar's menu button; the drawer slides open. */
    static void openDrawer(AppActivity app) {
        Toolbar bar = app.findViewById(R.id.pmt_locations_toolbar_toolbar);
        // The menu button is found as an ImageButton child of the toolbar; each such child found
        // is clicked.
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof ImageButton) {
                bar.getChildAt(i).performClick();
            }
        }
        frames(app, 1000);
    }

    /** Taps the drawer's row with this title; the drawer slides shut. */
    static void tapMenuRow(AppActivity app, String title) {
        ViewGroup list = app.findViewById(R.id.more_menu_list);
        // Rows match on their title text exactly. The first match is clicked and given a second to
        // close the drawer; with no match the test fails naming the title.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (title.equals(((TextView) row.findViewById(R.id.more_menu_item_title)).getText().toString())) {
                row.performClick();
                frames(app, 1000);
                return;
            }
        }
        throw new AssertionError("No drawer row " + title);
    }

    /** The screen draws its frames for this long, as the phone does while an animation runs. */
    static void frames(Activity activity, long ms) {
        View screen = activity.getWindow().getDecorView();
        // Width and height are at least 1 because Bitmap.createBitmap rejects a zero size, which
        // an unmeasured decor view may have.
        Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, screen.getWidth()),
                Math.max(1, screen.getHeight()), Bitmap.Config.ARGB_8888));
        // Moves the paused main looper on in 16 ms steps and draws the screen after each one. For
        // ms = 1000 that is 63 steps (t = 0, 16, …, 992).
        for (long t = 0; t < ms; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            screen.draw(canvas);
        }
    }

    static String text(Activity activity, int id) {
        // Assumes the id is a TextView on the given screen; otherwise the cast or the null view
        // fails the test.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The message of the alert on top. */
    static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Checked first, so a missing alert fails with "an alert shows" rather than a null
        // pointer.
        assertTrue("an alert shows", dialog != null && dialog.isShowing());
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
