/*
 * Walks the drawer's other rows under Robolectric: the tutorial pager, the web pages (help,
 * privacy, terms, credits), About and the store link. Rows are opened through the login test's
 * drawer helpers. Tests that must pause, restart or recreate a screen use openRowInHand, which
 * returns an ActivityController rather than the bare activity. Web pages are checked through
 * ShadowWebView: the end of a page load is reported by calling the client's onPageFinished by
 * hand. Pulls to refresh are raw touch events, and link taps ask the client whether to handle a
 * built request.
 */
package com.dalderel.PowerMatrix_Android;

import static com.dalderel.PowerMatrix_Android.LoginJobsTest.frames;
import static com.dalderel.PowerMatrix_Android.LoginJobsTest.openDrawer;
import static com.dalderel.PowerMatrix_Android.LoginJobsTest.tapMenuRow;
import static com.dalderel.PowerMatrix_Android.LoginJobsTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.Map;

import testsupport.Phone;

/**
 * The drawer's More rows: tutorial, web pages, About and the rings store.
 */
@RunWith(RobolectricTestRunner.class)
public class MoreJobsTest {

    @Before
    public void setUp() {
        // Only prepares the cloud; no test here reads accounts, so the handle is not kept.
        Phone.ready();
    }

    @Test
    public void tutorialShowsSevenPagesWithDots() {
        MoreActivity more = openRow(Phone.startAsNewUser(null), "Tutorial");
        ViewPager pages = more.findViewById(R.id.tutorial_fragment_viewpager);
        // Seven pages and, below, seven dot tabs, one per page.
        assertEquals(7, pages.getAdapter().getCount());
        assertEquals(7, ((TabLayout) more.findViewById(R.id.tutorial_fragment_tab_layout)).getTabCount());
        assertTrue(Phone.texts(more).contains(more.getString(R.string.welcome_exclamation_point)));
        // Index 6 is the last of 0..6; with no smooth scroll the page is laid out at once for the
        // text check.
        pages.setCurrentItem(6, false);
        assertTrue(Phone.texts(more).contains(more.getString(R.string.locate_spots)));
        more.onBackPressed();
        assertTrue(more.isFinishing());
    }

    @Test
    public void helpPageReloadsOnPullAndLetsLinksLeaveTheApp() {
        AppActivity app = Phone.startAsNewUser(null);
        ActivityController<MoreActivity> help = openRowInHand(app, "Help");
        MoreActivity more = help.get();
        // The help row opens the shared web screen with the help title and URL.
        assertEquals(more.getString(R.string.help), text(more, R.id.web_content_bar_title));
        WebView web = more.findViewById(R.id.web_content_webview);
        ShadowWebView page = shadowOf(web);
        assertEquals(more.getString(R.string.help_url), page.getLastLoadedUrl());

        // Robolectric's web view loads nothing, so the page end is reported by hand before the
        // pull, as a real load would do.
        page.getWebViewClient().onPageFinished(web, page.getLastLoadedUrl());
        pullDown(more, more.findViewById(R.id.web_content_refresh_layout));
        // One pull gives exactly one reload.
        assertEquals(1, page.getReloadInvocations());
        // The reloaded page is also reported as finished before the link taps.
        page.getWebViewClient().onPageFinished(web, page.getLastLoadedUrl());

        // tapLink returns the client's answer: true means the app handles the link itself. A
        // mailto link becomes an ACTION_SEND intent carrying the address and subject from the
        // link.
        assertTrue(tapLink(web, "mailto:support@localhost?subject=Charging"));
        Intent mail = shadowOf(Phone.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"support@localhost"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Charging", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // An http link also leaves the app, as ACTION_VIEW of the same URL.
        assertTrue(tapLink(web, "http://localhost:18080/pages/store"));
        Intent browser = shadowOf(Phone.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("http://localhost:18080/pages/store"), browser.getData());
        // Back from the browser, a pull reloads the page again.
        help.pause().stop().restart().resume();
        pullDown(more, more.findViewById(R.id.web_content_refresh_layout));
        // Two more reloads since the check that read 1, across the restart and this pull.
        assertEquals(3, page.getReloadInvocations());

        // Back closes help; the privacy row then opens the same web screen with its own title and
        // URL.
        more.onBackPressed();
        assertTrue(more.isFinishing());
        MoreActivity privacy = openRow(app, "Privacy policy");
        assertEquals(more.getString(R.string.privacy_policy_title), text(privacy, R.id.web_content_bar_title));
        assertEquals(more.getString(R.string.privacy_policy_url),
                shadowOf((WebView) privacy.findViewById(R.id.web_content_webview)).getLastLoadedUrl());
    }

    @Test
    public void aboutShowsVersionAndOpensTermsAndCreditsClosingBackToTheMenu() {
        MoreActivity more = openRow(Phone.startAsNewUser(null), "About");
        // The version text is the localized "version" word, a space and the fixed version string.
        assertEquals(more.getString(R.string.version) + " 2.1.3.06", text(more, R.id.about_fragment_version_number_tv));

        Phone.tap(more, R.id.about_fragment_terms_of_use_tv);
        // Terms opens over About in the same activity.
        assertEquals(more.getString(R.string.terms_and_cond_title), text(more, R.id.web_content_bar_title));
        assertEquals(more.getString(R.string.terms_and_cond_url),
                shadowOf((WebView) more.findViewById(R.id.web_content_webview)).getLastLoadedUrl());
        // The close button removes only the web page. The activity stays open, back on About.
        Phone.tap(more, R.id.web_content_bar_x);
        assertTrue(more.findViewById(R.id.web_content_webview) == null);
        assertFalse(more.isFinishing());

        Phone.tap(more, R.id.about_fragment_credit_tv);
        assertEquals(more.getString(R.string.credits), text(more, R.id.web_content_bar_title));
        // Credits are loaded as data with a base URL rather than from a URL, so the check reads
        // getLastLoadDataWithBaseURL.
        assertTrue(shadowOf((WebView) more.findViewById(R.id.web_content_webview)).getLastLoadDataWithBaseURL().data
                .contains("Open source libraries"));
        // The credits are text with nothing to refresh: a pull leaves no spinner turning.
        SwipeRefreshLayout credits = more.findViewById(R.id.web_content_refresh_layout);
        pullDown(more, credits);
        assertFalse(credits.isRefreshing());
        // The first Back returns from credits to About; only the second one closes the screen.
        more.onBackPressed();
        assertFalse(more.isFinishing());
        more.onBackPressed();
        assertTrue(more.isFinishing());
    }

    @Test
    public void aboutAndItsTermsPageOutliveARotation() {
        AppActivity app = Phone.startAsNewUser(null);
        ActivityController<MoreActivity> about = openRowInHand(app, "About");
        Phone.tap(about.get(), R.id.about_fragment_terms_of_use_tv);

        // recreate stands in for a rotation. The rebuilt screen must restore both the About
        // fragment and the terms fragment above it, hence two.
        MoreActivity more = about.recreate().get();
        assertEquals(2, more.getSupportFragmentManager().getFragments().size());
        // The restored terms page still closes back to About, which still opens credits.
        Phone.tap(more, R.id.web_content_bar_x);
        assertTrue(more.findViewById(R.id.web_content_webview) == null);
        Phone.tap(more, R.id.about_fragment_credit_tv);
        assertEquals(more.getString(R.string.credits), text(more, R.id.web_content_bar_title));
    }

    @Test
    public void ringsStoreRowOpensTheStoreInTheBrowser() {
        AppActivity app = Phone.startAsNewUser(null);
        openDrawer(app);
        // The store row starts the browser at once with the store URL rather than opening a screen
        // of the app.
        tapMenuRow(app, "Rings store");
        Intent browser = shadowOf(Phone.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse(app.getString(R.string.url_jalvaren_store)), browser.getData());
    }

    private static MoreActivity openRow(AppActivity app, String title) {
        // Returns the started MoreActivity as Phone.follow builds it, with no controller to drive
        // its lifecycle.
        openDrawer(app);
        tapMenuRow(app, title);
        return Phone.follow(app, MoreActivity.class, null);
    }

    /** The row's screen as the system starts it, its lifecycle driven by the test. */
    private static ActivityController<MoreActivity> openRowInHand(AppActivity app, String title) {
        openDrawer(app);
        tapMenuRow(app, title);
        // Phone.startedActivity takes the intent the drawer tap launched; building from it with
        // setup gives a controller the test can pause, restart or recreate.
        return Robolectric.buildActivity(MoreActivity.class, Phone.startedActivity(app, MoreActivity.class)).setup();
    }

    /** A finger pulls the page down and lets go; the spinner slides into place. */
    private static void pullDown(MoreActivity more, ViewGroup view) {
        long t = SystemClock.uptimeMillis();
        // The gesture goes down at y 20, moves in 20 px steps from 40 to 800 (39 moves), each
        // timed y ms after the down, and goes up at 800 at t + 820.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 20, 0));
        for (int y = 40; y <= 800; y += 20) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 820, MotionEvent.ACTION_UP, 100, 800, 0));
        // Lets the spinner's move into place run for a second.
        frames(more, 1000);
        // Robolectric runs view animations without drawing them, so the call a drawn frame makes
        // when the spinner's animation ends is made here.
        for (int i = 0; i < view.getChildCount(); i++) {
            // The spinner child is matched by its simple class name and reached by reflection,
            // since the test cannot refer to its class.
            if (view.getChildAt(i).getClass().getSimpleName().equals("CircleImageView")) {
                ReflectionHelpers.callInstanceMethod(view.getChildAt(i), "onAnimationEnd");
            }
        }
    }

    /** The user taps a link in the page: the web view asks its client what to do with it. */
    private static boolean tapLink(WebView web, String url) {
        // Builds a minimal main-frame GET with a user gesture, not a redirect, and no headers; the
        // client's boolean is returned unchanged.
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, new WebResourceRequest() {
            @Override
            public Uri getUrl() {
                return Uri.parse(url);
            }

            @Override
            public boolean isForMainFrame() {
                return true;
            }

            @Override
            public boolean isRedirect() {
                return false;
            }

            @Override
            public boolean hasGesture() {
                return true;
            }

            @Override
            public String getMethod() {
                return "GET";
            }

            @Override
            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        });
    }
}
