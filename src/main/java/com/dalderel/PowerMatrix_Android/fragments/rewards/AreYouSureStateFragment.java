/*
 * Shows the confirmation step before a reward is redeemed. onCreateView reads the "counterInSec"
 * argument, turns it into whole minutes to fill the message template, and sends the yes and cancel
 * taps to the Callback the host set through setCallback.
 */
package com.dalderel.PowerMatrix_Android.fragments.rewards;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalderel.PowerMatrix_Android.R;

public class AreYouSureStateFragment extends Fragment {
    private Callback callback;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.reward_redeem_are_you_sure_layout, container, false);
        final TextView yesText = (TextView) view.findViewById(R.id.reward_redeem_are_you_sure_layout_yes_TV);
        TextView cancelText = (TextView) view.findViewById(R.id.reward_redeem_are_you_sure_layout_cancel_TV);
        TextView message = (TextView) view.findViewById(R.id.reward_redeem_are_you_sure_layout_msg_TV);
        String messageText = "";
        // Arguments must be set before the view is created. A missing key gives 0, which falls
        // through to the zero-minutes text.
        int counterInSec = getArguments().getInt("counterInSec");
        String messageTemplate = getActivity().getResources().getString(R.string.after_tapping_to_redeem_you_ll_have_only);
        // Above 119 seconds the count is rounded down to whole minutes: 179 gives 179/60 = 2.
        // Counts from 60 to 119 and below 60 each get their own fixed string instead.
        if(counterInSec > 119){
            String minutesText = getString(R.string.reward_minutes);
            // String.replace swaps every "@@##" in the template, not only the first one.
            messageText = messageTemplate.replace("@@##" , counterInSec/60 + " " + minutesText) ;
        }else if(counterInSec > 59){
            messageText = messageTemplate.replace("@@##" , getString(R.string.reward_1_minute)) ;
        }else{
            messageText = messageTemplate.replace("@@##" , getString(R.string.reward_0_minutes)) ;
        }
        message.setText(messageText);

        yesText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // There is no null check here, so setCallback must run before the user can tap yes
                // or cancel.
                callback.onOkClicked();
            }
        });
        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callback.onBackClicked();
            }
        });
        return view;
    }

    /**
     * Set callback for the relevant event from this fragment
     * @param callback Callback for the event from the fragment
     */
    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Callback that manages the events from the are you sure fragment
     */
    public interface Callback {
        void onBackClicked();
        void onOkClicked();
    }
}
