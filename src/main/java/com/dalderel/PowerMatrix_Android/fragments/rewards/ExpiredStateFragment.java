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
 * Expired reward part of the rewards flow
 */
public class ExpiredStateFragment extends Fragment {

    /**
     * Set by the host through setCallback; this fragment only reports close taps.
     */
    private Callback callback;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.reward_expired_layout, container, false);

        //Init Close text view
        TextView close = (TextView) view.findViewById(R.id.reward_expired_layout_TV);

        //Handle clicks on close
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Called without a null check, so setCallback must run before the view is shown.
                callback.onCloseClicked();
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
     * Callback that manages the events from the expired fragment
     */
    public interface Callback {
        /**
         * This callback fired after the close button is clicked
         */
        void onCloseClicked();
    }
}
