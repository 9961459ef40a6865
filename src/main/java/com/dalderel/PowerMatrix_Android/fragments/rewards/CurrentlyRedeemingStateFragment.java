package com.dalderel.PowerMatrix_Android.fragments.rewards;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalderel.PowerMatrix_Android.R;
import com.dalderel.PowerMatrix_Android.RewardInboxActivity;
import com.dalderel.PowerMatrix_Android.utils.DebugLog;

/**
 * Shows the running redeem countdown. Reaching zero reports the same event as tapping the used
 * button.
 */
public class CurrentlyRedeemingStateFragment extends Fragment {

    private static final String TAG = CurrentlyRedeemingStateFragment.class.getSimpleName();
    private static final long ONE_SEC_INTERVAL_IN_MILI = 1000;
    private CountDownTimer countDownTimer;
    private TextView usedBtn;
    private TextView timerText;
    private TextView saveForLaterBtn;
    private Callback callback;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.reward_on_going_redeeming_layout, container, false);
        init(view);
        return view;
    }

    private void init(View view) {
        timerText = (TextView) view.findViewById(R.id.reward_on_going_redeeming_layout_timer);

        // Handle used button which behave like "Close" button which basically will call
        // the callback that it was clicked
        usedBtn = (TextView) view.findViewById(R.id.reward_on_going_redeeming_layout_btn);
        usedBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DebugLog.d(TAG, "Used button got clicked");
                if (callback != null) {
                    callback.onUsedClicked();
                }
            }
        });

        // Needs arguments with "counterInSec". A value of 0 or less starts no timer and reports
        // nothing.
        setTimer(getArguments().getInt("counterInSec"));

        saveForLaterBtn = (TextView) view.findViewById(R.id.reward_save_for_later);
        saveForLaterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DebugLog.d(TAG, "save for later button clicked");
                Intent i = new Intent (getActivity().getBaseContext(), RewardInboxActivity.class);
                // Opens the inbox as a new top of task that is not kept in history, then finishes
                // this activity.
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                startActivity(i);
                getActivity().finish();
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        //Kill the timer on destroy to avoid leaks
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    /**
     * Starts the countdown timer by the received seconds left until 0 and showing it inside
     * the timer text view.
     * @param leftTimeSec Left time in seconds for the countdown operation
     */
    public void setTimer(int leftTimeSec) {
        // Start the timer only when there is time left
        if (leftTimeSec > 0) {
            // Initialize count down timer with the left time in miliseconds
            long leftTimeMili = leftTimeSec * ONE_SEC_INTERVAL_IN_MILI;
            final long secondsPerMinute = 60;
            // start() returns the timer itself and callbacks arrive later through a handler, so
            // the field is set before onTick uses it.
            countDownTimer = new CountDownTimer(leftTimeMili, ONE_SEC_INTERVAL_IN_MILI) {

                @Override
                public void onTick(long millisUntilFinished) {
                    // Integer division rounds down: 75,400 ms left gives 75 s, shown as 01:15.
                    long seconds = (millisUntilFinished / ONE_SEC_INTERVAL_IN_MILI);
                    long minutes = 0;

                    // Validate we still got seconds left
                    if (seconds > 0) {
                        // Splits only from 60 s up; 45 s stays 00:45.
                        if(seconds > (secondsPerMinute - 1)){
                            DebugLog.d(TAG, "Split left time into minutes and seconds");
                            minutes = seconds / secondsPerMinute;
                            seconds = seconds % secondsPerMinute;
                        }else{
                            DebugLog.d(TAG, "We have only seconds, leave minutes on 0");
                        }

                        timerText.setText(String.format("%02d:%02d", minutes, seconds));
                    } else {
                        // Got 0 on the seconds so stop the timer and call to on used
                        DebugLog.d(TAG, "Timer got to 0 seconds so mark as used and stop");
                        // The last tick can arrive with under a second left. Cancelling here stops
                        // the timer so onFinish does not report used a second time.
                        countDownTimer.cancel();
                        timerText.setText(R.string.reward_timer_default);
                        if (callback != null) {
                            callback.onUsedClicked();
                        }
                    }
                }

                @Override
                public void onFinish() {
                    // The count down has finished so call to used clicked for transferring
                    // to the last state
                    DebugLog.d(TAG, "Counter has finished, mark as used");
                    // Reached when no tick saw zero seconds; the outcome is the same as the
                    // zero-second tick branch.
                    timerText.setText(R.string.reward_timer_default);
                    if (callback != null) {
                        callback.onUsedClicked();
                    }
                }
            }.start();
        } else {
            DebugLog.d(TAG, "Got 0 right on start so marked as used");
        }
    }

    /**
     * Set callback for the relevant event from this fragment
     *
     * @param callback Callback for the event from the fragment
     */
    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Callback that manages the events from the redeeming fragment
     */
    public interface Callback {
        /**
         * Fired after used button is clicked on the fragment
         */
        void onUsedClicked();
        void onSaveForLaterClicked();
    }
}
