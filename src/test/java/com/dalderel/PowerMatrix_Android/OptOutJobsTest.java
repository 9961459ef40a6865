/*
 * Checks the privacy opt-out round trip between the analytics SDK and the local cloud. An account
 * flagged opted out in the cloud makes the next launch opt the phone out and show the drawer
 * logged out; the next mail login then clears the flag. One test swaps the cloud for a JDK
 * HttpServer on the same port that fails every call and counts opt-ins, then restarts the cloud in
 * a finally block. The last test checks that the manifest routes the instance-id event to the
 * app's service and that the service hands the token to Localytics.
 */
package com.dalderel.PowerMatrix_Android;

import static com.dalderel.PowerMatrix_Android.LoginJobsTest.fillMailForm;
import static com.dalderel.PowerMatrix_Android.LoginJobsTest.openDrawer;
import static com.dalderel.PowerMatrix_Android.LoginJobsTest.openLogin;
import static com.dalderel.PowerMatrix_Android.LoginJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.google.firebase.iid.FirebaseInstanceId;
import com.jalvaren.sdk.PMTSdk;
import com.localytics.android.Localytics;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import localcloud.LocalCloud;
import testsupport.Idle;
import testsupport.Phone;

/**
 * The cloud's opt-out of a user, the opt-in again at the next login (sent once more when the call
 * fails), and the push token handed to the analytics service.
 */
@RunWith(RobolectricTestRunner.class)
public class OptOutJobsTest {

    private LocalCloud cloud;

    @Before
    public void setUp() {
        cloud = Phone.ready();
        // Each test begins with analytics opted in.
        Localytics.setPrivacyOptedOut(false);
    }

    @Test
    public void userOptedOutByTheCloudIsLoggedOutAndOptedInAgainAtLogin() {
        AppActivity app = Phone.startAsNewUser(null);
        logInByMail(app);
        LocalCloud.Account account = cloud.account(PMTSdk.getAccountID(app));
        // Set on the cloud's copy of the account; only the next launch can see it.
        account.optOut = true;

        AppActivity next = Phone.startAgain();
        // The phone opts out some time after launch, hence the poll.
        assertTrue(Idle.until(Localytics::isOptedOut, 5000));
        openDrawer(next);
        // The drawer shows the plain login label again, so the user was logged out.
        assertEquals(next.getString(R.string.login), text(next, R.id.more_menu_login_text));

        logInByMail(next);
        assertTrue(Idle.until(() -> !account.optOut, 5000));
        assertFalse(Localytics.isOptedOut());
    }

    @Test
    public void optInIsSentAgainWhenTheCloudFailsTheFirstCall() throws Exception {
        AppActivity app = Phone.startAsNewUser(null);
        // Starts opted out so that the login has an opt-in to send.
        Localytics.setPrivacyOptedOut(true);
        MoreActivity more = openLogin(app);
        // In the cloud's place, a server that fails every call and counts the opt-ins.
        AtomicInteger optIns = new AtomicInteger();
        HttpServer failing = null;
        try {
            // The cloud may close before answering its stop request, so an IOException here is
            // expected.
            LocalCloud.post("/control/stop", "{}");
        } catch (IOException e) {
            // it stopped before answering
        }
        // Retries binding the cloud's port every 20 ms until the old server releases it, failing
        // after 250 tries (about 5 s).
        for (int attempt = 0; failing == null; attempt++) {
            try {
                failing = HttpServer.create(new InetSocketAddress("localhost", LocalCloud.PORT), 0);
            } catch (BindException e) {
                assertTrue(attempt < 250);
                Thread.sleep(20);
            }
        }
        // Only opt-in paths are counted. Every call's body is read and answered with 500 and no
        // body (length -1), then closed.
        failing.createContext("/", call -> {
            if (call.getRequestURI().getPath().equals("/app/userOptIn")) {
                optIns.incrementAndGet();
            }
            call.getRequestBody().readAllBytes();
            call.sendResponseHeaders(500, -1);
            call.close();
        });
        failing.start();
        try {
            Phone.tap(more, R.id.login_options_pp_checkbox);
            Phone.tap(more, R.id.login_options_sign_in_email_btn);
            fillMailForm(more, "Ann", "Lee", "ann.lee@example.com");
            // Two opt-ins: the first, failed call and the one sent again.
            assertTrue(Idle.until(() -> optIns.get() == 2, 5000));
        } finally {
            // Runs even if the test fails: stops the failing server at once and restarts the local
            // cloud for later tests.
            failing.stop(0);
            LocalCloud.start();
        }
    }

    @Test
    public void tokenRefreshHandsTheTokenToLocalytics() {
        Intent refresh = new Intent("com.google.firebase.INSTANCE_ID_EVENT").setPackage(Phone.app().getPackageName());
        // The implicit event intent, limited to the app's package, must resolve to the app's own
        // service.
        ResolveInfo handler = Phone.app().getPackageManager().resolveService(refresh, 0);
        assertEquals(LocalyticsFierbaseInstanceIDService.class.getName(), handler.serviceInfo.name);
        // An earlier id, so the check shows it was replaced.
        Localytics.setPushRegistrationId("an-earlier-token");

        // create, then startCommand with flags 0 and start id 1, runs the refresh.
        LocalyticsFierbaseInstanceIDService service = Robolectric.buildService(LocalyticsFierbaseInstanceIDService.class, refresh)
                .create().startCommand(0, 1).get();
        assertNotNull(Localytics.getPushRegistrationId());
        assertEquals(FirebaseInstanceId.getInstance().getToken(), Localytics.getPushRegistrationId());
        // After handing the token on, the service stops itself.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    private static void logInByMail(AppActivity app) {
        MoreActivity more = openLogin(app);
        Phone.tap(more, R.id.login_options_pp_checkbox);
        Phone.tap(more, R.id.login_options_sign_in_email_btn);
        fillMailForm(more, "Ann", "Lee", "ann.lee@example.com");
    }
}
