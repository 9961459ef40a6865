/*
 * Hosts one of several secondary screens, chosen by an int extra in the launching intent:
 * settings, tutorial, help, privacy policy, about or login management. Login management is the
 * default when no extra is given. Fragments stack in one container. Back, or a fragment's close
 * callback, removes only the top one and finishes the activity once the container is empty. The
 * about screen's callbacks open credits, terms and policy as further web-content fragments on top.
 * After recreation, the saved fragments are kept and only linked again to this activity as
 * listener or delegate.
 */
package com.dalderel.PowerMatrix_Android;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import com.dalderel.PowerMatrix_Android.fragments.AboutFragment;
import com.dalderel.PowerMatrix_Android.fragments.LoginManagementFragment;
import com.dalderel.PowerMatrix_Android.fragments.SettingsFragment;
import com.dalderel.PowerMatrix_Android.fragments.TutorialFragment;
import com.dalderel.PowerMatrix_Android.fragments.WebContentFragment;
import com.dalderel.PowerMatrix_Android.utils.LocalyticsManager;

public class MoreActivity extends AppCompatActivity implements WebContentFragment.Listener,
        AboutFragment.CallbackDelegate {

    private static final String TAG = MoreActivity.class.getSimpleName();

    /**
     * Intent extra key holding one of the MORE_ constants below. A value matching none of them
     * adds no fragment, since the switch has no default branch.
     */
    public static final String MORE_EXTRA_KEY = "more_extra_key";

    public static final int MORE_SETTINGS = 1;
    public static final int MORE_TUTORIAL = 2;
    public static final int MORE_HELP = 4;
    public static final int MORE_POLICY = 5;
    public static final int MORE_ABOUT = 6;
    public static final int MORE_LOGIN_MANAGEMENT_FRAGMENT = 7;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.more_activity);

        // Localytics:
        LocalyticsManager.tagScreen(getApplicationContext(), LocalyticsManager.MORE);

        // A recreated activity gets its fragments back from the saved state; they only need this
        // activity as their listener and delegate again.
        if (savedInstanceState != null) {
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                if (fragment instanceof WebContentFragment) {
                    ((WebContentFragment) fragment).setListener(this);
                } else if (fragment instanceof AboutFragment) {
                    ((AboutFragment) fragment).setCallbackDelegate(this);
                }
            }
            // Returning here also skips adding the screen again, which would put a second copy
            // over the restored one.
            return;
        }

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

        Intent intent = getIntent();
        // Without the extra, the login management screen is shown.
        int moreExtra = intent.getIntExtra(MORE_EXTRA_KEY, MORE_LOGIN_MANAGEMENT_FRAGMENT);

        switch (moreExtra) {

            case MORE_SETTINGS:
                SettingsFragment settingsFragment = new SettingsFragment();
                fragmentTransaction.add(R.id.more_activity_root, settingsFragment).commit();
                break;

            case MORE_TUTORIAL:
                TutorialFragment tutorialFragment = new TutorialFragment();
                fragmentTransaction.add(R.id.more_activity_root, tutorialFragment).commit();
                break;

            case MORE_HELP:
                // Localytics:
                LocalyticsManager.tagScreen(getApplicationContext(), LocalyticsManager.HELP);
                // Help loads a page from a URL string resource. The fragment gets its title as a
                // resource id and calls this activity back on close.
                WebContentFragment webContentFragment = new WebContentFragment();
                Bundle args = new Bundle();
                args.putString(WebContentFragment.URL_ARG, getResources().getString(R.string.help_url));
                args.putInt(WebContentFragment.TITLE_RES_ARG, R.string.help);
                webContentFragment.setArguments(args);
                webContentFragment.setListener(this);
                fragmentTransaction.add(R.id.more_activity_root, webContentFragment).commit();
                break;

            // Policy builds and commits its own transaction, so the transaction opened above is
            // not committed in this case.
            case MORE_POLICY:
                onPolicyClicked();
                break;

            case MORE_ABOUT:
                AboutFragment aboutFragment = new AboutFragment();
                aboutFragment.setCallbackDelegate(this);
                fragmentTransaction.add(R.id.more_activity_root, aboutFragment).commit();
                break;

            case MORE_LOGIN_MANAGEMENT_FRAGMENT:
                LoginManagementFragment loginManagementFragment = new LoginManagementFragment();
                fragmentTransaction.add(R.id.more_activity_root, loginManagementFragment).commit();
                break;
        }

    }

    /**
     * Lets fragments push another screen. The previous top stays underneath and shows again when
     * this one is removed by Back.
     */
    public void addOverlapedFragment(Fragment fragment) {
        // Added on top of the current fragment without removing it:
        getSupportFragmentManager().beginTransaction().add(R.id.more_activity_root, fragment).commit();
    }

    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment topFragment = fm.findFragmentById(R.id.more_activity_root);
        if (null != topFragment) {
            // commitNowAllowingStateLoss applies the removal synchronously, so the lookup right
            // after already sees the fragment below, and it does not throw after state has been
            // saved. Example: with settings plus one overlay, the first Back removes the overlay;
            // the second removes settings and finishes.
            getSupportFragmentManager().beginTransaction().remove(topFragment).commitNowAllowingStateLoss();
            topFragment = fm.findFragmentById(R.id.more_activity_root);
            if (null == topFragment) {
                finish();
            }
        } else {
            // Reached only when the container is already empty.
            super.onBackPressed();
        }
    }

    @Override
    public void onCloseClicked() {
        // Closing a web-content fragment is handled exactly like Back, so only the top fragment
        // goes.
        onBackPressed();
    }

    @Override
    public void onCreditClicked() {
        // Localytics:
        LocalyticsManager.tagScreen(getApplicationContext(), LocalyticsManager.CREDITS);
        WebContentFragment tutorialFragment = new WebContentFragment();

        Bundle args = new Bundle();
        // Credits pass inline HTML through FREE_TEXT_ARG instead of a URL argument, with the title
        // as a resource id.
        args.putInt(WebContentFragment.TITLE_RES_ARG, R.string.credits);

        // Free text (TXT/HTML) content:
        String freeTextContent =
                "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>" +
                        "<html><body>" +
                        "<p><h3>Open source libraries used in this app development</h3></p>" +
                        "<li>Simplifying Android Permissions </br>https://github.com/anthonycr/Grant</li>" +
                        "<li>Facebook for Android </br>https://developers.facebook.com/docs/android/</li>" +
                        "<li>Picasso </br>http://square.github.io/picasso/</li>" +
                        "<li>AutoplayVideos </br>https://github.com/Krupen/AutoplayVideos</li>" +
                        "<li>Lottie </br>https://airbnb.design/lottie</li>" +
                        "</body></html>";

        args.putString(WebContentFragment.FREE_TEXT_ARG, freeTextContent);

        tutorialFragment.setArguments(args);
        tutorialFragment.setListener(this);
        getSupportFragmentManager().beginTransaction().add(R.id.more_activity_root, tutorialFragment).commit();
    }

    @Override
    public void onTermsClicked() {
        // Localytics:
        LocalyticsManager.tagScreen(getApplicationContext(), LocalyticsManager.TERMS_OF_USE);
        // Terms and policy follow the help pattern: URL and title come from resources, this
        // activity is the listener, and the fragment is added on top of whatever is shown.
        WebContentFragment webContentFragment = new WebContentFragment();
        Bundle args = new Bundle();
        args.putString(WebContentFragment.URL_ARG, getResources().getString(R.string.terms_and_cond_url));
        args.putInt(WebContentFragment.TITLE_RES_ARG, R.string.terms_and_cond_title);
        webContentFragment.setArguments(args);
        webContentFragment.setListener(this);
        getSupportFragmentManager().beginTransaction().add(R.id.more_activity_root, webContentFragment).commit();
    }

    @Override
    public void onPolicyClicked() {
        // Localytics:
        LocalyticsManager.tagScreen(getApplicationContext(), LocalyticsManager.PRIVACY_POLICY);
        WebContentFragment webContentFragment = new WebContentFragment();
        Bundle args = new Bundle();
        args.putString(WebContentFragment.URL_ARG, getResources().getString(R.string.privacy_policy_url));
        args.putInt(WebContentFragment.TITLE_RES_ARG, R.string.privacy_policy_title);
        webContentFragment.setArguments(args);
        webContentFragment.setListener(this);
        getSupportFragmentManager().beginTransaction().add(R.id.more_activity_root, webContentFragment).commit();
    }

}
