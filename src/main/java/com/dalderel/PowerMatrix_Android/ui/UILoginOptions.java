/*
 * Builds the login options screen. It inflates the layout and wires three login buttons, which
 * forward to the listener only after the privacy-policy checkbox is ticked and otherwise ask the
 * listener to show the accept-terms prompt. It turns part of the checkbox label into a coloured
 * clickable link, and it styles one bullet's text with bold and a superscript. The listener field
 * is read at click time, so it can be set before or after init. getRootView returns null until
 * init has run.
 */
package com.dalderel.PowerMatrix_Android.ui;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.SuperscriptSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.dalderel.PowerMatrix_Android.R;
import com.dalderel.PowerMatrix_Android.utils.DebugLog;

class UILoginOptions implements IUILoginOptions {
    private static final String TAG = UILoginOptions.class.getSimpleName();
    /**
     * Opaque ARGB colour applied to the privacy-policy link text.
     */
    private static final int PMT_LIGHT_BLUE = 0xff2d8494;

    private View rootView;
    private IUILoginOptionsListener listener;
    /**
     * Mirrors the checkbox's checked state, and each init resets it to false; all three buttons
     * check it before calling the listener.
     */
    private boolean termsAccepted;

    @Override
    public void init(LayoutInflater inflater, ViewGroup parent) {
        termsAccepted = false;
        rootView = inflater.inflate(R.layout.login_options, parent, false);
        rootView.findViewById(R.id.login_options_fb_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DebugLog.d(TAG, "Facebook login clicked");
                // When no listener is set, a click only logs and does nothing else.
                if (termsAccepted && listener != null) {
                    listener.onFacebookLogin();

                } else if (listener != null) {
                    listener.onShowNeedAcceptTerms();
                }

            }
        });
        rootView.findViewById(R.id.login_options_email_signup_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DebugLog.d(TAG, "Email sign up clicked");
                if (termsAccepted && listener != null){
                    listener.onMailSignUp();
                } else if (listener != null){
                    listener.onShowNeedAcceptTerms();
                }
            }
        });
        rootView.findViewById(R.id.login_options_sign_in_email_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DebugLog.d(TAG, "Email sign in clicked");
                if (termsAccepted && listener != null) {
                    listener.onMailLogin();
                } else if (listener != null) {
                    listener.onShowNeedAcceptTerms();
                }

            }
        });

        final CheckBox ppCheckBox = ((CheckBox) rootView.findViewById(R.id.login_options_pp_checkbox));

        CharSequence ppCheckboxOrigTxt = ppCheckBox.getText();
        String ppLink = parent.getContext().getString(R.string.privacy_policy_checkbox_text_link_part);
        // Finds the link phrase inside the label so that only that range becomes clickable.
        int linkStartPos = ppCheckboxOrigTxt.toString().indexOf(ppLink);
        SpannableString spannablePP = new SpannableString(ppCheckboxOrigTxt);
        spannablePP.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                if (listener != null) {
                    // Toggling fires the checked-change listener set below, so termsAccepted stays
                    // in step with the box.
                    ppCheckBox.toggle();
                    listener.onPrivacyPolicy();
                }
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // The super call applies the default link styling, and the colour is then
                // overridden.
                super.updateDrawState(ds);
                ds.setColor(PMT_LIGHT_BLUE);
            }
        }, linkStartPos, linkStartPos + ppLink.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ppCheckBox.setText(spannablePP);
        // Without LinkMovementMethod, the TextView would not route taps to the ClickableSpan.
        ppCheckBox.setMovementMethod(LinkMovementMethod.getInstance());
        ppCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking or unchecking the box is the only thing that updates termsAccepted
                // after init.
                termsAccepted = isChecked;
            }
        });

        TextView bulletThirdClause = ((TextView) rootView.findViewById(R.id.login_options_pp_highlight_third_clause));
        CharSequence thirdClauseText = bulletThirdClause.getText();
        String boldPart = parent.getContext().getString(R.string.policy_highlights_third_clause_bold_part);
        // Position of the resource's bold phrase within the bullet text, used as the start of the
        // bold span.
        int startBoldIndex = thirdClauseText.toString().indexOf(boldPart);
        // Returns -1 when the text has no "3rd", and the superscript step is then skipped.
        int thirdClauseStartIndex = thirdClauseText.toString().indexOf("3rd");
        SpannableString spannable = new SpannableString(thirdClauseText);

        spannable.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), startBoldIndex,
                startBoldIndex + boldPart.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        if (thirdClauseStartIndex != -1) {
            // superscript the "rd" of "3rd"
            SuperscriptSpan span = new SuperscriptSpan();
            // The offset skips the digit. For example, in "the 3rd party" "3rd" starts at 4, so
            // both spans cover indices 5 to 7 (exclusive), which is "rd".
            int rdOffset = 1;
            spannable.setSpan(span, thirdClauseStartIndex + rdOffset,
                    thirdClauseStartIndex + rdOffset + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Shrinks the superscripted letters to 70% of the surrounding size.
            spannable.setSpan(new RelativeSizeSpan(0.7f), thirdClauseStartIndex + rdOffset,
                    thirdClauseStartIndex + rdOffset + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        bulletThirdClause.setText(spannable);
    }

    @Override
    public View getRootView() {
        return rootView;
    }

    @Override
    public void setListener(IUILoginOptionsListener listener) {
        this.listener = listener;
    }
}
