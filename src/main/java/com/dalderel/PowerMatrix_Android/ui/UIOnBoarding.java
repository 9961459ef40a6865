/*
 * Runs the onboarding flow by swapping page fragments in a single container through the fragment
 * manager. This object is the callback delegate of every page fragment and of the web content
 * fragment, so each page event returns here and picks the next step. From the welcome page,
 * continue leads to the get-a-ring page if coarse location is already granted, and otherwise to
 * the spot-it page. From spot-it, the user can ask for the permission dialog, or choose not now,
 * which either ends the tutorial or moves on to get-a-ring. Terms and policy open a web page on
 * top of the current page, and back or close removes it. init, setFragmentManager and setListener
 * are expected before any page is shown.
 */
package com.dalderel.PowerMatrix_Android.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.anthonycr.grant.PermissionsManager;
import com.localytics.android.Localytics;
import com.dalderel.PowerMatrix_Android.R;
import com.dalderel.PowerMatrix_Android.fragments.BoardingGetaRingFragment;
import com.dalderel.PowerMatrix_Android.fragments.BoardingSpotItFragment;
import com.dalderel.PowerMatrix_Android.fragments.BoardingWelcomeFragment;
import com.dalderel.PowerMatrix_Android.fragments.WebContentFragment;
import com.dalderel.PowerMatrix_Android.utils.DataStorage;
import com.dalderel.PowerMatrix_Android.utils.DebugLog;
import com.dalderel.PowerMatrix_Android.utils.LocalyticsManager;

final class UIOnBoarding implements IUIPMTOnBoarding, BoardingWelcomeFragment.CallbackDelegate, BoardingSpotItFragment.CallbackDelegate,
                                    BoardingGetaRingFragment.CallbackDelegate, WebContentFragment.Listener {

    private static final String TAG = UIOnBoarding.class.getSimpleName();
    private View rootView;
    private IUIPMTOnBoardingListener listener;

    /**
     * Stays null until setFragmentManager is called; until then replaceFragment only logs, and no
     * page appears.
     */
    private FragmentManager fragmentManager;
    @Override
    public void init(LayoutInflater inflater, ViewGroup parent) {
        rootView = inflater.inflate(R.layout.fragment_on_boarding, parent, false);
    }

    @Override
    public View getRootView() {
        return rootView;
    }

    @Override
    public void setFragmentManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    @Override
    public void setListener(IUIPMTOnBoardingListener listener) {
        this.listener = listener;
    }

    @Override
    public void showFirstPage() {
        DebugLog.d(TAG, "Showing start page - welcome");
        BoardingWelcomeFragment fragment = new BoardingWelcomeFragment();
        fragment.setCallbackDelegate(this);
        replaceFragment(fragment, null);
    }

    @Override
    public void showGetAringPage() {
        DebugLog.d(TAG, "Showing get a ring page");
        BoardingGetaRingFragment fragment = new BoardingGetaRingFragment();
        fragment.setCallbackDelegate(this);
        replaceFragment(fragment, null);
    }

    private void showSpotItPage() {
        DebugLog.d(TAG, "Showing spot it page");
        BoardingSpotItFragment fragment = new BoardingSpotItFragment();
        fragment.setCallbackDelegate(this);
        replaceFragment(fragment, null);
    }

    /**
     * Adds newFragment to the on-boarding container, first removing whatever page is there unless
     * the new one is web content. args, when given, become the fragment's arguments before it is
     * added.
     */
    private void replaceFragment(Fragment newFragment, @Nullable Bundle args){
        if (fragmentManager != null){
            try {
                Fragment existingFrag;
                if (newFragment != null) {
                    // web content is shown on top of the current page, other pages replace it
                    if (!newFragment.getClass().equals(WebContentFragment.class) &&
                            (existingFrag = fragmentManager.findFragmentById(R.id.fragment_on_boarding_frag_container)) != null){
                        // The remove and the add are separate transactions, and both use
                        // commitAllowingStateLoss, so neither throws if it runs after the activity
                        // has saved its state.
                        fragmentManager.beginTransaction().remove(existingFrag).commitAllowingStateLoss();
                    }
                    if (args != null){
                        newFragment.setArguments(args);
                    }
                    // The fragment is tagged with its class's simple name.
                    fragmentManager.beginTransaction().add(R.id.fragment_on_boarding_frag_container, newFragment, newFragment.getClass().getSimpleName()).commitAllowingStateLoss();
                } else {
                    DebugLog.d(TAG, "No fragment instance for type %s", newFragment.getClass().getSimpleName());
                }
            } catch (Exception e){
                DebugLog.d(TAG, "Cannot add fragment of type %s\nDue to error %s",
                        newFragment.getClass().getSimpleName(), e.getMessage());
            }

        } else {
            DebugLog.d(TAG, "No fragment manger - cannot show page");
        }
    }

    @Override
    public void onContinueClicked() {
        // With coarse location already granted, the spot-it page is skipped.
        if (PermissionsManager.hasPermission(rootView.getContext(), android.Manifest.permission.ACCESS_COARSE_LOCATION)){
            showGetAringPage();
        } else {
            showSpotItPage();
        }
    }


    @Override
    public void onTermsClicked() {

        Localytics.tagScreen(LocalyticsManager.TERMS_OF_USE);
        WebContentFragment webViewFrag = new WebContentFragment();
        Bundle bundle = new Bundle();
        // The URL is resolved to text here, while the title is passed as a resource id for the
        // fragment to resolve.
        bundle.putString(WebContentFragment.URL_ARG, rootView.getResources().getString(R.string.terms_and_cond_url));
        bundle.putInt(WebContentFragment.TITLE_RES_ARG, R.string.terms_and_cond_title);
        webViewFrag.setListener(this);
        replaceFragment(webViewFrag, bundle);
    }

    @Override
    public void onPolicyClicked() {
        Localytics.tagScreen(LocalyticsManager.PRIVACY_POLICY);
        WebContentFragment webViewFrag = new WebContentFragment();
        Bundle bundle = new Bundle();
        bundle.putString(WebContentFragment.URL_ARG, rootView.getResources().getString(R.string.privacy_policy_url));
        bundle.putInt(WebContentFragment.TITLE_RES_ARG, R.string.privacy_policy_title);
        webViewFrag.setListener(this);
        replaceFragment(webViewFrag, bundle);
    }

    @Override
    public void onBackPressed() {
        // Uses fragmentManager directly, so setFragmentManager must already have been called.
        Fragment fragment = fragmentManager.findFragmentById(R.id.fragment_on_boarding_frag_container);
        if (fragment != null && fragment.getClass().equals(WebContentFragment.class)){
            // Because the web page was added on top without removing the page under it, removing
            // it shows that page again.
            fragmentManager.beginTransaction().remove(fragment).commit();
        } else if (listener != null){
            listener.onExit();
        }
    }

    @Override
    public void onCloseClicked() {
        DebugLog.d(TAG, "Got close event from web page");
        // Closing from the web page takes the same path as the back key.
        onBackPressed();
    }

    @Override
    public void onEnableLocationsServicesClicked() {
        // Calls the listener without a null check, so a listener must be set before this page is
        // used.
        listener.onShowPermissionDialog();
    }

    @Override
    public void onNotNowClicked() {
        // When isEmbedded is true, the get-a-ring page is skipped and the tutorial ends straight
        // away.
        if (DataStorage.getInstance().isEmbedded(rootView.getContext())) {
            if (listener != null) listener.onTutorialEnd();
        } else {
            showGetAringPage();
        }
    }

    @Override
    public void onGetARingContinueClicked() {
        if (listener != null) listener.onTutorialEnd();
    }
}
