/*
 * Hosts the profile sign-in options: it builds the options view through UIFactory, listens to its
 * choices, and for email sign-up stacks a MailSignupFragment over the host activity, handling that
 * overlay's validation and register events. Facebook sign-in hands this fragment to
 * AppLoginManager, and activity results are forwarded to the same manager. Errors show as
 * GenericDialogFragment dialogs. The host must be a MoreActivity, and the mailSignupFragment field
 * keeps at most one email overlay open at a time.
 */
package com.dalderel.PowerMatrix_Android.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalderel.PowerMatrix_Android.MoreActivity;
import com.dalderel.PowerMatrix_Android.R;
import com.dalderel.PowerMatrix_Android.ui.IUILoginOptions;
import com.dalderel.PowerMatrix_Android.ui.UIFactory;
import com.dalderel.PowerMatrix_Android.utils.AppLoginManager;
import com.dalderel.PowerMatrix_Android.utils.DebugLog;
import com.dalderel.PowerMatrix_Android.utils.LocalyticsManager;

/**
 * In profile section - this layer manages different session layers and handles user presentation
 * of the auth options for the app
 */

public class LoginManagementFragment extends Fragment implements IUILoginOptions.IUILoginOptionsListener , MailSignupFragment.Listener{
    public static final String TAG = LoginManagementFragment.class.getSimpleName();
    /**
     * Overlay currently shown for email sign-up, or null when none is open; registerWithMail
     * checks it so a second overlay is never stacked.
     */
    private MailSignupFragment mailSignupFragment;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The options view comes from UIFactory keyed by the interface's simple name, then is
        // cast; it is initialised and given this listener before its root view is returned.
        IUILoginOptions loginOptions = (IUILoginOptions) UIFactory.getInstance().getUI(IUILoginOptions.class.getSimpleName());
        loginOptions.init(inflater, container);
        loginOptions.setListener(this);

        // Analytics
        LocalyticsManager.tagScreen(getContext().getApplicationContext(),LocalyticsManager.LOG_IN_SCREEN);

        // A recreated view starts with no overlay recorded, so the next email tap adds a fresh
        // one.
        mailSignupFragment = null;

        return loginOptions.getRootView();
    }

    @Override
    public void onFacebookLogin() {
        // The fragment itself is passed as the caller; onActivityResult forwards results back to
        // this same manager.
        AppLoginManager.getInstance().registerWithFacebook(this);
    }

    @Override
    public void onGooglePlusLogin() {
    }

    @Override
    public void onMailLogin() {
        registerWithMail();

    }

    @Override
    public void onMailSignUp() {
        registerWithMail();
    }

    /**
     * Displays the corresponding fragment for the user to enter his info, by checking inner field ref
     * and instantiating it, set {@link #mailSignupFragment} to null in order to show the overlapping frag again
     */
    private void registerWithMail() {
        if (mailSignupFragment == null) {
            // The listener is set before the overlay is added, so its dismiss and register events
            // reach this fragment.
            mailSignupFragment = new MailSignupFragment();
            mailSignupFragment.setListener(this);
            ((MoreActivity)getActivity()).addOverlapedFragment(mailSignupFragment);
        }
    }

    @Override
    public void onMailRegisterPopupDismiss() {
        DebugLog.d(TAG, "Should dismiss email register dialog");
        // Clearing the reference lets the next email tap add the overlay again, before the back
        // press is sent to the host activity.
        mailSignupFragment = null;
        getActivity().onBackPressed();
    }

    @Override
    public void onRegister(String email, String firstName, String lastName) {
        DebugLog.d(TAG, String.format("Register with email: %s name: %s %s", email, firstName, lastName));
        // Argument order here is first name, last name, email, unlike the email-first order of
        // this callback.
        AppLoginManager.getInstance().registerWithEmail(firstName,lastName,email);
        // onMailRegisterPopupDismiss clears the overlay reference and presses back once; the next
        // line presses back a second time.
        onMailRegisterPopupDismiss();
        getActivity().onBackPressed();
    }

    @Override
    public void onEmptyRequiredField(@FieldType int fieldType) {
        switch (fieldType) {
            case TYPE_FIRST_NAME:
                showGenericError( getString(R.string.mail_register_error_first_name_blank_title), getString(R.string.mail_register_error_first_name_blank_msg));
                break;
            case TYPE_LAST_NAME:
                showGenericError( getString(R.string.mail_register_error_last_name_blank_title), getString(R.string.mail_register_error_last_name_blank_msg));
                break;
            case TYPE_EMAIL:
                // An empty email reuses the invalid-format dialog, so both cases show the same
                // title and message.
                onInvalidEmailFormat();
                break;
            default:
                DebugLog.w(TAG, "Got unknown field type left empty:" + fieldType);
        }
    }

    @Override
    public void onInvalidEmailFormat() {
        showGenericError( getString(R.string.mail_register_error_invalid_mail_title), getString(R.string.mail_register_error_invalid_mail_msg));
    }

    /**
     * Uses the {@link GenericDialogFragment} in order to show a generic info dialog , with only neutral button
     * @param title the title of the dialog
     * @param body The description to be shown on the dialog
     */
    private void showGenericError(String title, String body) {
        GenericDialogFragment genericDialogFragment =
                new GenericDialogFragment();
        Bundle args = new Bundle();
        // Only title and message are set; with no positive or negative text GenericDialogFragment
        // shows just an OK button that dismisses it.
        args.putString(GenericDialogFragment.TITLE_KEY,title);
        args.putString(GenericDialogFragment.MSG_KEY, body);
        genericDialogFragment.setArguments(args);
        genericDialogFragment.show(getChildFragmentManager(), GenericDialogFragment.TAG);
    }

    @Override
    public void onPrivacyPolicy() {
        ((MoreActivity)getActivity()).onPolicyClicked();
    }

    @Override
    public void onShowNeedAcceptTerms() {
        android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(getContext(), R.style.NoPolicyAcceptedOnLoginDialogTheme);
        alertDialogBuilder.setMessage(R.string.need_accept_policy_to_login_msg)
                .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
        // Not cancelable, so back or an outside tap leaves it open and only OK closes it.
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result is forwarded regardless of request or result code.
        AppLoginManager.getInstance().onActivityResult(requestCode,resultCode,data);
        // Navigating up the stack as we don't want a user to be on an empty fragment
        getActivity().onBackPressed();
    }
}
