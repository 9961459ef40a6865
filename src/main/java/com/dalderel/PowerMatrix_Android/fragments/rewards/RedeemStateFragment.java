package com.dalderel.PowerMatrix_Android.fragments.rewards;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalderel.PowerMatrix_Android.R;

/**
 * Offer step of the rewards flow: the user either closes or starts redeeming.
 */
public class RedeemStateFragment extends Fragment {
    private Callback callback;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.reward_redeem_it_layout, container, false);

        //Init Close text view
        TextView close = (TextView) view.findViewById(R.id.reward_redeem_it_close_TV);
        //Init Redeem now text view
        TextView redeem = (TextView) view.findViewById(R.id.reward_redeem_it_redeem_now_TV);

        //Handle clicks on close
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both handlers call the callback without a null check, so setCallback must run
                // before the view is shown.
                callback.onCloseClicked();
            }
        });
        //Handle clicks on redeem now
        redeem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Redeem now is only reported; this fragment does not change state itself.
                callback.onRedeemNowClicked();
            }
        });
        return view;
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
     * Callback that manages the events from the redeem fragment
     */
    public interface Callback {
        /**
         * Fired after close button is clicked in the fragment
         */
        void onCloseClicked();

        /**
         * Fired after redeeming now button is clicked on the fragment
         */
        void onRedeemNowClicked();
    }
}
