package com.dalderel.PowerMatrix_Android.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalderel.PowerMatrix_Android.R;
import com.dalderel.PowerMatrix_Android.utils.LocalyticsManager;

/**
 * Welcoming a user to the on boarding flow
 */

public class BoardingWelcomeFragment extends Fragment {
    /**
     * The view that display welcome text with links to terms and condition and policy
     */
    private TextView conditionsTextWithLinks;

    /**
     * The view (updated UI is TextView) that display continue
     */
    private TextView continueBtn;
    /**
     * We expect an activity to implement this interface to be notify on events
     */
    public interface CallbackDelegate {
        /**
         * Notify that terms element was clicked
         */
        void onTermsClicked();
        /**
         * Notify that policy element was clicked
         */
        void onPolicyClicked();
        /**
         *Notify that continue button was clicked
         */
        void onContinueClicked();
    }
    /**
     * Our CallbackDelegate declared above
     */
    private CallbackDelegate callbackDelegate;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.on_boarding_welcome, container, false);
        conditionsTextWithLinks = (TextView) view.findViewById(R.id.on_boarding_welcome_conditions);
        continueBtn = (TextView) view.findViewById(R.id.on_boarding_welcome_continue_tv);

        // Analytics
        LocalyticsManager.tagScreen(getContext().getApplicationContext(), LocalyticsManager.ON_BOARDING_WELCOME);

        // initActions uses both text views, so it must run after they are looked up above or it
        // throws a NullPointerException.
        initActions();
        return view;


    }
    private void initActions() {
        // Setting up action for terms of use link
        SpannableString termsOfUseClickableSpan = new SpannableString( getResources().getString(R.string.welcome_terms));
        // Clicks that happen before setCallbackDelegate is called are dropped silently.
        ClickableSpan termsClickListener = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                if (callbackDelegate != null) {
                    callbackDelegate.onTermsClicked();
                }
            }
        };
        // The span runs from 0 to the string's length, so the whole terms text is the link.
        // EXCLUSIVE_EXCLUSIVE keeps text appended right after it out of the link.
        termsOfUseClickableSpan.setSpan(termsClickListener ,0 , termsOfUseClickableSpan.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Setting up action for privacy policy link
        SpannableString privacyPolicyClickableSpan = new SpannableString( getResources().getString(R.string.welcome_privacy_policy));
        ClickableSpan policyClickListener = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                if (callbackDelegate != null) {
                    callbackDelegate.onPolicyClicked();
                }
            }
        };
        privacyPolicyClickableSpan.setSpan(policyClickListener ,0 , privacyPolicyClickableSpan.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);


        //Note the order of appending the spans is essential!
        conditionsTextWithLinks.setText(termsOfUseClickableSpan);
        // The result reads "terms", space, welcome_and_the, space, "policy". Only the first and
        // last parts are clickable.
        conditionsTextWithLinks.append(" ");
        conditionsTextWithLinks.append( getResources().getString(R.string.welcome_and_the));
        conditionsTextWithLinks.append(" ");
        conditionsTextWithLinks.append(privacyPolicyClickableSpan);
        // Without LinkMovementMethod the TextView does not pass touches to its ClickableSpans, so
        // neither link would respond.
        conditionsTextWithLinks.setMovementMethod(LinkMovementMethod.getInstance());

// Setting up action for continue Button
        continueBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (callbackDelegate != null) {
                    callbackDelegate.onContinueClicked();
                }
            }
        });

    }
    /**
     * Registering an object implementing the {@link CallbackDelegate} interface
     * @param callbackDelegate The delegate to notify on different events occurs inside this fragment
     */
    public void setCallbackDelegate(CallbackDelegate callbackDelegate) {
        // Only one delegate is held, so a later call replaces the earlier one. Passing null turns
        // off all three notifications.
        this.callbackDelegate = callbackDelegate;
    }


}
