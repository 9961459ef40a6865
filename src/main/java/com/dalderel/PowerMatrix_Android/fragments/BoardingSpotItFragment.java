/*
 * Shows the spot-it onboarding step with two choices, enabling location services or skipping with
 * not now. Each tap is forwarded to the host through CallbackDelegate, and the screen is tagged
 * for analytics when its view is created.
 */
package com.dalderel.PowerMatrix_Android.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalderel.PowerMatrix_Android.R;
import com.dalderel.PowerMatrix_Android.utils.LocalyticsManager;

public class BoardingSpotItFragment extends Fragment {

    private CallbackDelegate callbackDelegate;

    /**
     * Bound in onCreateView() before initActions() runs, since that method attaches the listeners
     * to these labels.
     */
    private TextView on_boarding_spot_it_layout_enable_locations_service_tv;
    private TextView on_boarding_spot_it_layout_not_now_tv;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.on_boarding_spot_it_layout, container, false);
        on_boarding_spot_it_layout_enable_locations_service_tv = (TextView) rootView.findViewById(R.id.on_boarding_spot_it_layout_enable_locations_service_tv);
        on_boarding_spot_it_layout_not_now_tv = (TextView) rootView.findViewById(R.id.on_boarding_spot_it_layout_not_now_tv);
        LocalyticsManager.tagScreen(getContext().getApplicationContext(), LocalyticsManager.ON_BOARDING_SPOT_IT);
        initActions();

        return rootView;
    }

    /**
     * Neither listener checks the delegate for null, so setCallbackDelegate() must be called
     * before either label can be tapped.
     */
    private void initActions() {
        on_boarding_spot_it_layout_enable_locations_service_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callbackDelegate.onEnableLocationsServicesClicked();
            }
        });
        on_boarding_spot_it_layout_not_now_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callbackDelegate.onNotNowClicked();
            }
        });
    }

    /**
     * Can be replaced at any time, since the listeners read the field when tapped.
     */
    public void setCallbackDelegate(CallbackDelegate callbackDelegate) {
        this.callbackDelegate = callbackDelegate;
    }

    /**
     * The host decides what each choice does; this fragment only reports which one was tapped.
     */
    public interface CallbackDelegate {
        void onEnableLocationsServicesClicked();

        void onNotNowClicked();
    }
}
