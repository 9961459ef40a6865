/*
 * Shows the About screen. It inflates the layout, underlines the three link labels, writes the
 * version text and forwards taps on terms, privacy policy and credits to a delegate supplied by
 * the host. The screen is tagged for analytics each time its view is created. Navigation itself is
 * left to whoever implements CallbackDelegate.
 */
package com.dalderel.PowerMatrix_Android.fragments;

import android.graphics.Paint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalderel.PowerMatrix_Android.R;
import com.dalderel.PowerMatrix_Android.utils.LocalyticsManager;

public class AboutFragment extends Fragment {

    /**
     * Optional; while it is null, taps on the three links do nothing.
     */
    private CallbackDelegate callbackDelegate;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.about_fragment, container, false);
        initUI(rootView);
        LocalyticsManager.tagScreen(getContext().getApplicationContext(), LocalyticsManager.ABOUT);
        return rootView;
    }

    private void initUI(View rootView) {
        TextView versionNumberTv = (TextView) rootView.findViewById(R.id.about_fragment_version_number_tv);
        TextView termsOfUseTv = (TextView) rootView.findViewById(R.id.about_fragment_terms_of_use_tv);
        TextView privacyPolicyTv = (TextView) rootView.findViewById(R.id.about_fragment_privacy_policy_tv);
        TextView creditTv = (TextView) rootView.findViewById(R.id.about_fragment_credit_tv);

        // OR-ing in the underline flag adds it while keeping every paint flag already set on the
        // label.
        termsOfUseTv.setPaintFlags(termsOfUseTv.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        privacyPolicyTv.setPaintFlags(privacyPolicyTv.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        creditTv.setPaintFlags(creditTv.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        // The version number is a fixed literal appended after the localized label, with one space
        // between them.
        versionNumberTv.setText(getString(R.string.version) + " 2.1.3.06");

        // Each listener reads the delegate field at tap time, so a delegate set after the view is
        // built still receives clicks.
        termsOfUseTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(callbackDelegate != null) {
                    callbackDelegate.onTermsClicked();
                }
            }
        });
        privacyPolicyTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(callbackDelegate != null) {
                    callbackDelegate.onPolicyClicked();
                }
            }
        });
        creditTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(callbackDelegate != null) {
                    callbackDelegate.onCreditClicked();
                }
            }
        });
    }

    public void setCallbackDelegate(CallbackDelegate callbackDelegate) {
        this.callbackDelegate = callbackDelegate;
    }

    /**
     * Implemented by the host to open the terms, privacy policy or credits content.
     */
    public interface CallbackDelegate {
        void onTermsClicked();
        void onPolicyClicked();
        void onCreditClicked();
    }
}
