/*
 * Shows the get-a-ring onboarding step. A Lottie animation from the onboarding_get_a_ring.json
 * asset plays once each time the fragment starts and is cancelled when it stops. The continue
 * button hands control back to the host through CallbackDelegate.
 */
package com.dalderel.PowerMatrix_Android.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.dalderel.PowerMatrix_Android.R;
import com.dalderel.PowerMatrix_Android.utils.LocalyticsManager;

public class BoardingGetaRingFragment extends Fragment {

    private CallbackDelegate callbackDelegate;

    private TextView continueBtn;
    private LottieAnimationView lottieAnimationView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.on_boarding_get_a_ring_layout, container, false);

        continueBtn = (TextView) rootView.findViewById(R.id.on_boarding_get_a_ring_layout_continue_tv);
        lottieAnimationView = (LottieAnimationView) rootView.findViewById(R.id.on_boarding_get_a_ring_layout_animation_container);
        lottieAnimationView.setAnimation("onboarding_get_a_ring.json");
        LocalyticsManager.tagScreen(getContext().getApplicationContext(), LocalyticsManager.ON_BOARDING_GET_A_RING);
        initActions();
        return rootView;
    }

    private void initActions() {
        continueBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // There is no null check here, so setCallbackDelegate() must be called before the
                // user can tap continue.
                callbackDelegate.onGetARingContinueClicked();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Looping is off, so each start plays the animation through once; coming back to the
        // screen plays it again from onStart().
        lottieAnimationView.loop(false);
        lottieAnimationView.playAnimation();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops the animation while the fragment is not visible.
        lottieAnimationView.cancelAnimation();
    }

    public void setCallbackDelegate(CallbackDelegate callbackDelegate) {
        this.callbackDelegate = callbackDelegate;
    }

    /**
     * Implemented by the host to move on from this step.
     */
    public interface CallbackDelegate {
        void onGetARingContinueClicked();
    }
}
