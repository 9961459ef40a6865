/*
 * Asks the user for a birth date in a non-cancelable dialog and reports the choice through
 * CallbackListener: Continue passes the picked date and Cancel passes null. Both buttons go
 * through the overridden dismiss(), which records the age validation action as unlocked in
 * DataStorage before closing. A clickable terms span in the footer leads to the terms of use.
 * onResume() fixes the dialog window to sizes taken from dimension resources.
 */
package com.dalderel.PowerMatrix_Android.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatDialogFragment;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.TextView;

import com.dalderel.PowerMatrix_Android.R;
import com.dalderel.PowerMatrix_Android.cloud.ResVenueDetails;
import com.dalderel.PowerMatrix_Android.utils.DataStorage;
import com.dalderel.PowerMatrix_Android.utils.DebugLog;
import com.dalderel.PowerMatrix_Android.utils.LocalyticsManager;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class AgeRestrictionDialogFragment extends AppCompatDialogFragment {

    public static final String TAG = AgeRestrictionDialogFragment.class.getSimpleName();

    private CallbackListener callbackListener;
    private DatePicker datePicker;

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.age_restriction_dialog, container, false);

        LocalyticsManager.tagScreen(getContext().getApplicationContext(), LocalyticsManager.AGE_VERIFICATION);

        // Back presses and outside touches cannot close the dialog, so the user has to press
        // Cancel or Continue to close it.
        setCancelable(false);

        datePicker = (DatePicker) rootView.findViewById(R.id.age_restriction_dialog_datepicker);
        Date maxDate = new Date();
        // Caps the picker at the current moment, so no future date can be chosen.
        datePicker.setMaxDate(maxDate.getTime());

        rootView.findViewById(R.id.age_restriction_cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DebugLog.d(TAG, "Cancel button clicked");

                // A null date marks the cancel path for the listener.
                if (callbackListener != null) {
                    callbackListener.onDateEntered(null);
                }

                // Because dismiss() is overridden, cancelling also records the age restriction as
                // unlocked.
                dismiss();
            }
        });

        rootView.findViewById(R.id.age_restriction_continue_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DebugLog.d(TAG, "Continue button clicked");

                // dismiss() is overridden, so Continue also records the age restriction as
                // unlocked, before the listener fetches what the unlock lets in.
                dismiss();

                if (callbackListener != null) {
                    // DatePicker and Calendar both count months from zero, so the month passes
                    // through unchanged; 5 March 2000 arrives as month 2. set(year, month, day)
                    // replaces only the date fields, so hour, minute and second keep the values
                    // from Calendar.getInstance().
                    final int dayOfMonth = datePicker.getDayOfMonth();
                    final int month = datePicker.getMonth();
                    final int year = datePicker.getYear();
                    final Calendar calendar = Calendar.getInstance();
                    calendar.set(year, month, dayOfMonth);
                    calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
                    callbackListener.onDateEntered(calendar.getTime());
                }
            }
        });

        TextView agreeTv = (TextView) rootView.findViewById(R.id.age_restrictions_by_click_i_agree);
        SpannableString ss = new SpannableString(getResources().getString(R.string.welcome_terms));

        // The span runs from 0 to the string's length, so every part of the terms text can be
        // tapped.
        ss.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                DebugLog.d(TAG, "Terms clicked");
                if (callbackListener != null) {
                    callbackListener.onTermsOfUseClicked();
                }
            }

        }, 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        agreeTv.setText(R.string.by_clicking_continue);
        agreeTv.append(" ");
        agreeTv.append(ss);
        // Without LinkMovementMethod the TextView would not deliver taps to the ClickableSpan.
        agreeTv.setMovementMethod(LinkMovementMethod.getInstance());

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sizing happens in onResume() because the dialog's window exists by then; the popup
        // dimensions replace whatever size the layout asked for.
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.width = getResources().getDimensionPixelSize(R.dimen.age_restriction_popup_width);
        params.height = getResources().getDimensionPixelSize(R.dimen.age_restriction_popup_height);
        getDialog().getWindow().setAttributes(params);
    }

    @Override
    public void dismiss() {
        // Runs on every close routed through this method, cancel included, and needs an attached
        // context.
        DataStorage.getInstance().addUnlockedRestriction(getContext(), ResVenueDetails.AGE_VALIDATE_ACTION);
        super.dismiss();
    }

    public void setCallbackListener(CallbackListener callbackListener) {
        this.callbackListener = callbackListener;
    }

    public interface CallbackListener {
        void onTermsOfUseClicked();
        void onDateEntered(Date date);
    }
}
