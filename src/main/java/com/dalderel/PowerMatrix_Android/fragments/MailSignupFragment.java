package com.dalderel.PowerMatrix_Android.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalderel.PowerMatrix_Android.R;
import com.dalderel.PowerMatrix_Android.utils.DebugLog;
import com.dalderel.PowerMatrix_Android.utils.LocalyticsManager;
import com.dalderel.PowerMatrix_Android.utils.Utils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Presenting the content for the user to sign up using first name, last name and email
 */

public class MailSignupFragment extends Fragment {

    private static final String TAG = MailSignupFragment.class.getSimpleName();
    private TextInputEditText firstNameInputEditT;
    private TextInputEditText lastNameInputEditT;
    private TextInputEditText emailInputEditT;
    private Listener listener;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mail_login_popup, container, false);
        initUI(view);
        // Analytics
        LocalyticsManager.tagScreen(getContext().getApplicationContext(), LocalyticsManager.EMAIL_POP_UP);

        return view;
    }

    /**
     * Inits the content and actions of the fields , buttons etc oof the view.
     * Assigns the reference to the edittext inner fields and sets various click and touch listeners
     * @param root The root view to get the views references from
     */
    private void initUI(View root) {
        // The click is consumed here so taps on the overlay don't fall through to screens below
        // it.
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            // Doing nothing in order to prevent click to go further down the hierarchy of the UI (i.e. root)
                DebugLog.d(TAG, "Fetching click event to prevent fetch to lower screens");
            }
        });
        firstNameInputEditT = (TextInputEditText) root.findViewById(R.id.mail_login_popup_first_name);
        lastNameInputEditT = (TextInputEditText) root.findViewById(R.id.mail_login_popup_last_name);
        emailInputEditT = (TextInputEditText) root.findViewById(R.id.mail_login_popup_email);

        root.findViewById(R.id.mail_login_popup_x).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DebugLog.d(TAG, "the X-Dismiss was clicked");
                if (listener != null) {
                    listener.onMailRegisterPopupDismiss();
                }
            }
        });

        root.findViewById(R.id.mail_login_popup_accept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DebugLog.d(TAG, "Mail signup accept input clicked");
                signupIfValid();
            }
        });
    }

    /**
     * Validates the first name, last name and email fields, notifying the listener of the first
     * problem found or registering the user when all are valid
     */
    private void signupIfValid() {
        // The fields are read fresh on every accept tap.
        String firstName = firstNameInputEditT.getText().toString();
        String lastName = lastNameInputEditT.getText().toString();
        String email = emailInputEditT.getText().toString();
        // The checks run in a fixed order and stop at the first failure, so one tap reports one
        // error. For example, empty first and last names report only TYPE_FIRST_NAME.
        // TextUtils.isEmpty lets whitespace-only input pass.
        if (TextUtils.isEmpty(firstName)) {
            DebugLog.d(TAG, "first name field left blanked");
            if (listener != null) {
                listener.onEmptyRequiredField(Listener.TYPE_FIRST_NAME);
            }

        } else if (TextUtils.isEmpty(lastName)) {
            DebugLog.d(TAG, "last name field left blanked");
            if (listener != null) {
                listener.onEmptyRequiredField(Listener.TYPE_LAST_NAME);
            }
        } else if (TextUtils.isEmpty(email)) {
            DebugLog.d(TAG, "email field left blanked");
            // Instead of two blank cases , one can check with regex the format and decide whether the
            // field was left blanked or it's invalid
            if (listener != null) {
                listener.onEmptyRequiredField(Listener.TYPE_EMAIL);
            }

        } else if (!Utils.isValidEmailFormat(email)) {
            DebugLog.d(TAG, "Email is in invalid format");
            if (listener != null) {
                listener.onInvalidEmailFormat();
            }
        } else {
            DebugLog.d(TAG, "All's right - sign it up");
            // The argument order is email, first name, last name, unlike the order the fields are
            // read in. Without a listener, a valid form does nothing.
            if (listener != null) {
                // Assuming email validity is correct up until here
                listener.onRegister(email,firstName,lastName);
            }
        }
    }

    /**
     * Use this to register as a listener to events occuring in the UI when presenting email signup
     * @param listener the listener to notify
     */
    public void setListener(MailSignupFragment.Listener listener) {
        // Only one listener is held, and events raised while it is null are dropped.
        this.listener = listener;
    }

    /**
     * The interface is package-private, so only types in this package can implement it.
     */
    interface Listener {
        /**
         * These values are passed to onEmptyRequiredField, and implementers switch on 1 to 3.
         */
        int TYPE_FIRST_NAME = 1;
        int TYPE_LAST_NAME = 2;
        int TYPE_EMAIL = 3 ;


        /**
         * This is a source-only marker with no runtime effect. Nothing limits the int to the three
         * TYPE_ values, which is why implementers need a default branch.
         */
        @Retention(RetentionPolicy.SOURCE)
        @interface FieldType {}

        void onMailRegisterPopupDismiss();

        /**
         * Email comes first here, ahead of the names.
         */
        void onRegister(String email, String firstName, String lastName);

        void onEmptyRequiredField(@FieldType int field);

        void onInvalidEmailFormat();

    }
}
