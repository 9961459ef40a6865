package com.dalderel.PowerMatrix_Android.ui;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.dalderel.PowerMatrix_Android.R;
import com.dalderel.PowerMatrix_Android.utils.ConnectivityStateHelper;
import com.dalderel.PowerMatrix_Android.utils.DataStorage;
import com.dalderel.PowerMatrix_Android.utils.DebugLog;
import com.dalderel.PowerMatrix_Android.utils.LocalyticsManager;
import com.jalvaren.sdk.handlers.TapToChargeResultReceiver;

/**
 * Here we design the tap to charge button that consists of:
 * 1. floating action button
 * 2. user message container: to show info/error from the ui
 * <p>
 * When we are in charging state clicks on the floating button toggle the currently charging msg.
 * When exiting the charge state all ui is reset: we dismiss user msg and show
 * Ready or not ready state according to location state.
 * <p>
 * Implementation detail: floating button updates the ui:
 * 1. from user clicks event
 * 2. when state of charging changes
 * 3. detection error changes
 * 4. location state event changes
 * Finally clicks can be enabled/disabled
 */

public class PMTTapToChargeView extends FrameLayout {
    public final static String TAG = PMTTapToChargeView.class.getSimpleName();
    public static final String SUCCESS_FILE_NAME_LOTTIE_ANIM="success_charge.json";
    public static final String WAITING_FILE_NAME_LOTTIE_ANIM="wait.json";
    // Exposed API
    public interface Callback {
        /**
         * Fire when user clicks the ttc btn
         */
        void onTTCBtnClicked();
    }
    // UI
    private PMTFloatingActionView floatingActionView;
    private FrameLayout userMsgLayoutContainer;
    private LottieAnimationView lottieAnimationViewSuccessCharging;
    private LottieAnimationView lottieAnimationViewWaiting;
    // Flags to control ui
    private  BroadcastReceiver connectivityChangeReceiver;
    private boolean isInChargingState; // it is possible we are in charge state but not in location
    private boolean clickIsEnabled; // flag to indicate if click is allowed
    private boolean isConnectedToInternet;
    private boolean shouldShowLottieAnimChargingSuccess;
    private boolean welcomePopupHasShown;
    // our callback to ttc btn click event
    private Callback callbackListener;
    private final Animator.AnimatorListener chargeSuccessAnimatorListener = getChargeSuccessAnimatorListener();
    public PMTTapToChargeView(@NonNull Context context) {
        super(context);
        initUI(context);
    }

    public PMTTapToChargeView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initUI(context);
    }

    public PMTTapToChargeView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initUI(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public PMTTapToChargeView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr, @StyleRes int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initUI(context);
    }

    private void initUI(Context context){
        View rootView = LayoutInflater.from(context).inflate(R.layout.pmt_ttc_component,this,true);
        userMsgLayoutContainer = (FrameLayout) rootView.findViewById(R.id.pmt_ttc_component_msg_container);
        floatingActionView = (PMTFloatingActionView)rootView.findViewById(R.id.pmt_ttc_component_floating_btn);
        // lottie
        lottieAnimationViewSuccessCharging = (LottieAnimationView) rootView.findViewById(R.id.lottie_animation_charge_success);
        lottieAnimationViewWaiting = (LottieAnimationView) rootView.findViewById(R.id.lottie_animation_charge_waiting);
        connectivityChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                // A broadcast without EXTRA_KEY_IS_CONNECTED counts as connected. The flag is
                // stored before the charging check, so setNotChargingState later sees the latest
                // value even though the button is not restyled now.
                isConnectedToInternet = intent.getBooleanExtra(ConnectivityStateHelper.EXTRA_KEY_IS_CONNECTED, true);
                // ignore if we are in charging
                if (!isInChargingState) {
                    if (!isConnectedToInternet) {
                        floatingActionView.setDisabled();
                    }
                    else {
                        // Venue is read from the stored location id, not from the last
                        // updateByLocationState argument.
                        if(DataStorage.getInstance().getCurrentLocationId(ctx) != null){
                            floatingActionView.setNormal();
                        } else {
                            // not in venue
                            floatingActionView.setDisabled();
                        }
                    }
                }
            }
        };

        // This stays registered until destroy() unregisters it, so the owner must call destroy()
        // when the view goes away. LocalBroadcastManager keys on the application context, so
        // destroy() reaches the same instance through the container's context.
        LocalBroadcastManager.getInstance(context).registerReceiver(connectivityChangeReceiver,
                new IntentFilter(ConnectivityStateHelper.ACTION_CONNECTIVITY_CHANGE));

        // This listener runs once per success animation. It hides the view and clears the flag, so
        // the success animation plays only once until setNotChargingState or
        // resetWaitingLottieAnimation sets the flag again.
        lottieAnimationViewSuccessCharging.addAnimatorListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {}

            @Override
            public void onAnimationEnd(Animator animation) {
                // reset anim
                resetLottieAnimation(lottieAnimationViewSuccessCharging);
                // reset flag
                shouldShowLottieAnimChargingSuccess = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {}

            @Override
            public void onAnimationRepeat(Animator animation) {}
        });
        // set default ui
        floatingActionView.setProgress(100);
        isInChargingState = false;
        clickIsEnabled = true;
        isConnectedToInternet = true;
        // The flag starts true so that the first charge plays the success animation.
        shouldShowLottieAnimChargingSuccess = true;
        welcomePopupHasShown = false;
        floatingActionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DebugLog.d(TAG,"Tap to charge view clicked");
                // When clicks are disabled, taps are only logged. The button's look is set
                // elsewhere.
                if (clickIsEnabled) {
                    if(isInChargingState) { // the tap to charge view is in charging state - wont go to wait state
                        // clicks toggle u you are charging msg
                        boolean wasShowingMsg = userMsgLayoutContainer.getChildCount()>0;
                        if (wasShowingMsg){
                            // Dismiss msg
                            DebugLog.d(TAG, "Currently showing 'you charge' msg - so dismiss");
                            resetUserMsgContainer();
                        } else {
                            // Show charging msg
                            // We only reach in this state if a transaction of charging has started
                            // I assume this is valid since ui is in charging state
                            DebugLog.d(TAG, "Currently not showing 'you charge' msg - so show it");
                            showChargingMsg();
                        }
                    } else { // Go 2 wait state
                        //dismiss msg
                        dismissUserMessage();
                        // 1. play lottie anim
                        if(isConnectedToInternet) {
                            // With no connection the waiting animation is skipped, but the
                            // callback below still fires.
                            playLottieAnimation(lottieAnimationViewWaiting, WAITING_FILE_NAME_LOTTIE_ANIM);
                        }
                        // 2. callback owner of ttc
                        if(callbackListener != null){
                            callbackListener.onTTCBtnClicked();
                        }
                    }
                } else{
                    DebugLog.w(TAG,"Click event is not enabled");
                }
            }
        });
    }

    /**
     * Apply the new location state
     * Only if we are not in charging
     * @param isInVenue true if in else false
     */
    public void updateByLocationState(boolean isInVenue){
        if(!isInChargingState) { // only if we are not in charge state
            boolean shouldShowWelcomePopup;
            // should show popup
            if(!welcomePopupHasShown) { // show only once at a time
                // The stored counter is queried on every location update until a popup has shown
                // in this view. A value of 0 or less means no popup.
                long popupCounter = DataStorage.getInstance().getAndReduceShowTTCWelcomePopupCounter(getContext());
                shouldShowWelcomePopup = popupCounter > 0;
            }
            else {
                shouldShowWelcomePopup = false;
            }
            if(isInVenue) {
                floatingActionView.setNormal();
                if(shouldShowWelcomePopup){
                    DebugLog.d(TAG,"Show welcome msg for IN VENUE");
                    userMsgLayoutContainer.setVisibility(VISIBLE);
                    userMsgLayoutContainer.setClickable(true);
                    userMsgLayoutContainer.setBackgroundResource(R.color.dim_color);
                    // inflate with attachToRoot true returns the root passed in, so rootView is
                    // userMsgLayoutContainer itself and the cast to FrameLayout holds. The layout
                    // is added after any children already there.
                    FrameLayout rootView = (FrameLayout) LayoutInflater.from(userMsgLayoutContainer.getContext()).inflate(R.layout.ttc_welcome_in_venue,userMsgLayoutContainer,true);
                    FrameLayout xClickBtn = (FrameLayout) rootView.findViewById(R.id.ttc_welcome_in_venue_x_btn);
                    xClickBtn.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            resetUserMsgContainer();
                        }
                    });

                    welcomePopupHasShown = true;
                }
            }
            else{
                // Outside the venue the button is disabled, but the welcome popup may still show.
                floatingActionView.setDisabled();
                if(shouldShowWelcomePopup) {
                    DebugLog.d(TAG,"show welcome msg for OUT OF VENUE");
                    userMsgLayoutContainer.setVisibility(VISIBLE);
                    userMsgLayoutContainer.setClickable(true);
                    userMsgLayoutContainer.setBackgroundResource(R.color.dim_color);
                    FrameLayout rootView = (FrameLayout) LayoutInflater.from(userMsgLayoutContainer.getContext()).inflate(R.layout.ttc_welcome_out_venue,userMsgLayoutContainer,true);
                    FrameLayout xClickBtn = (FrameLayout) rootView.findViewById(R.id.ttc_welcome_out_venue_x_btn);
                    xClickBtn.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            resetUserMsgContainer();
                        }
                    });

                    welcomePopupHasShown = true;
                }
            }
        } else {
            // we are in charge state - do nothing
            DebugLog.d(TAG,"We are currently in charging state so ignore location state");
        }

    }

    /**
     * Remove any of the user msg from the container
     */
    public void dismissUserMessage(){
        // remove any msg
        boolean wasDisplayingMsg = userMsgLayoutContainer.getChildCount()>0;
        if(wasDisplayingMsg) {
            DebugLog.d(TAG,"Currently showing msg - so dismiss");
            resetUserMsgContainer();
        }
    }

    private void resetUserMsgContainer(){
        // A GONE container gets no touches. The no-op listener below replaces the dismiss handler
        // set by showChargingMsg, so taps on the dim background of a later error or welcome popup
        // do nothing.
        userMsgLayoutContainer.setClickable(false); // disable click to behind layers
        userMsgLayoutContainer.removeAllViews(); // remove msg from container
        userMsgLayoutContainer.setVisibility(GONE);
        // make the container not to propagate click but do nothing
        userMsgLayoutContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DebugLog.d(TAG,"Do nothing");
            }
        });
    }

    /**
     * Show the msg that corresponds to the given error
     * @param errorCode the error
     */
    public void showError(int errorCode){
        final boolean isEmbedded = DataStorage.getInstance().isEmbedded(userMsgLayoutContainer.getContext());
        // Only ERROR_CODE_NO_PROXIMITY shows the not-detected message. Every other code,
        // including unknown ones, shows the realign message.
        if(TapToChargeResultReceiver.ERROR_CODE_NO_PROXIMITY == errorCode){ // spot not detected
            showErrorNotDetected(isEmbedded);
        } else {
            showErrorRealignPhone(isEmbedded);
        }
    }

    private void showErrorNotDetected(boolean isEmbedded){
        userMsgLayoutContainer.setVisibility(VISIBLE);
        userMsgLayoutContainer.setClickable(true);
        userMsgLayoutContainer.setBackgroundResource(R.color.dim_color);
        FrameLayout rootView = (FrameLayout) LayoutInflater.from(userMsgLayoutContainer.getContext()).inflate(R.layout.ttc_error_not_detected,userMsgLayoutContainer,true);
        FrameLayout xClickBtn = (FrameLayout) rootView.findViewById(R.id.ttc_error_not_detected_x_btn);
        xClickBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                resetUserMsgContainer();
            }
        });
        // TODO use same xml and alter only what is needed
        if(isEmbedded){
            ImageView mainImgView = (ImageView) rootView.findViewById(R.id.ttc_error_not_detected_main_img);
            TextView subTextView = (TextView) rootView.findViewById(R.id.ttc_error_not_detected_sub_txt);
            mainImgView.setImageResource(R.drawable.error_spot_not_detected_embedded);
            subTextView.setText(R.string.ttc_error_spot_no_detected_embedded_msg);
        }
    }

    private void showErrorRealignPhone(boolean isEmbedded){
        userMsgLayoutContainer.setVisibility(VISIBLE);
        userMsgLayoutContainer.setClickable(true);
        userMsgLayoutContainer.setBackgroundResource(R.color.dim_color);
        FrameLayout rootView = (FrameLayout) LayoutInflater.from(userMsgLayoutContainer.getContext()).inflate(R.layout.ttc_error_realign,userMsgLayoutContainer,true);
        FrameLayout xClickBtn = (FrameLayout) rootView.findViewById(R.id.ttc_error_realign_x_btn);
        xClickBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                resetUserMsgContainer();
            }
        });
        // TODO use same xml and alter only what is needed
        if(isEmbedded){
            ImageView mainImgView = (ImageView) rootView.findViewById(R.id.ttc_error_realign_main_img);
            TextView mainTxtView = (TextView) rootView.findViewById(R.id.ttc_error_realign_main_txt);
            TextView subTxtView = (TextView) rootView.findViewById(R.id.ttc_error_realign_sub_txt);
            mainImgView.setImageResource(R.drawable.error_realign_phone_embedded);
            mainTxtView.setText(R.string.ttc_error_realign_phone_embedded_title);
            subTxtView.setText(R.string.ttc_error_realign_phone_embedded_msg);
        }
    }

    /**
     * Set the ui to be in the in charging state
     * @param chargeLevel int in [0,100]
     */
    public void setInChargingState(int chargeLevel){
        DebugLog.d(TAG,"Going into charge state");
        // Repeated calls while already charging are ignored, so a later chargeLevel is not applied
        // here.
        if(!isInChargingState) {
            isInChargingState = true;
            // This clears any error or welcome popup before the charging UI appears.
            dismissUserMessage();

            if(lottieAnimationViewWaiting.getVisibility()==VISIBLE){
                // reset if in the middle of it
                resetLottieAnimation(lottieAnimationViewWaiting);
            }
            // The "charging started" event is sent only when the success animation is due. If the
            // flag was cleared, the button switches to charging quietly.
            if(shouldShowLottieAnimChargingSuccess) {
                LocalyticsManager.chargingEvents(userMsgLayoutContainer.getContext().getApplicationContext(), true); // charging started
                floatingActionView.setChargingWithAnimation(chargeLevel);
                // When this ends, the listener from initUI hides the view and clears the flag, and
                // the listener added in playLottieAnimation shows the charging message.
                playLottieAnimation(lottieAnimationViewSuccessCharging,SUCCESS_FILE_NAME_LOTTIE_ANIM);
            }
            else{
                floatingActionView.setCharging(chargeLevel);
            }
        }
    }

    /**
     * Enter not charging state
     */
    public void setNotChargingState(){
        if(isInChargingState) {
            DebugLog.d(TAG,"We were in charging so reset to not charging");
            isInChargingState = false;
            // The flag is re-armed so that the next charge plays the success animation and sends
            // the start event.
            shouldShowLottieAnimChargingSuccess = true;
            LocalyticsManager.chargingEvents(userMsgLayoutContainer.getContext().getApplicationContext(), false); // charging finished

            // reset the charge success anim if still showing
            if(lottieAnimationViewSuccessCharging.getVisibility()==VISIBLE){
                resetLottieAnimation(lottieAnimationViewSuccessCharging);
            }
            dismissUserMessage();

            // The venue is re-read from storage because location updates were ignored while
            // charging.
            if (isInVenue()) {
                // we are not in charge so reset ui depending on internet connection
                if (!isConnectedToInternet) {
                    floatingActionView.setDisabled();
                } else {
                    floatingActionView.setNormal();
                }
            }
            else {
                // not charging but we are not in venue
                floatingActionView.setDisabled();
            }
        } else {
            DebugLog.d(TAG,"We are already not in charging - do nothing");
        }
    }

    private boolean isInVenue() {
        // if we are not in charging state - should be in venue to show you can tap to charge
        // we only update the ui by location event when we are not in charging state
        return DataStorage.getInstance().getCurrentLocationId(userMsgLayoutContainer.getContext()) != null;
    }

    // Lottie animation
    private void playLottieAnimation(@NonNull final LottieAnimationView lottieAnimationView, @NonNull String animationFile){
        DebugLog.d(TAG,"Playing animation of file: "+ animationFile);
        lottieAnimationView.setVisibility(VISIBLE);
        lottieAnimationView.setAnimation(animationFile);

        // Outside the venue the waiting animation is driven by a ValueAnimator from 0 to 1 over
        // 10000 ms. When it ends, resetWaitingLottieAnimation hides the view and re-arms the
        // success flag.
        if(!isInVenue() && animationFile.equals(WAITING_FILE_NAME_LOTTIE_ANIM)){
            // Play waiting anim 10 sec for landing page btn click
            ValueAnimator anim = ValueAnimator.ofFloat(0, 1);
            anim.setDuration(10000);// 1000 * 10 sec= 10000 ms
            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    float progress = (float) animator.getAnimatedValue();
                    lottieAnimationView.setProgress(progress);
                }
            });
            anim.addListener(getWaitAnimatorListener());
            anim.start();
        } else {

            // The view keeps its listeners in a set, so adding the one charge success listener on
            // every success play leaves it attached once: each play shows the charging message once.
            if (animationFile.equals(SUCCESS_FILE_NAME_LOTTIE_ANIM)){
                lottieAnimationView.addAnimatorListener(chargeSuccessAnimatorListener);
            }

            //finally play the anim once
            lottieAnimationView.playAnimation();
        }
    }

    private Animator.AnimatorListener getWaitAnimatorListener() {
        return new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                resetWaitingLottieAnimation();
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        };
    }


    private Animator.AnimatorListener getChargeSuccessAnimatorListener() {
        return new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                showChargingMsg();
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        };
    }

    private void resetLottieAnimation(@NonNull LottieAnimationView lottieAnimationView){
        // INVISIBLE rather than GONE keeps the view's space in the layout. A cancelled animation
        // does not run on hidden, nor reach its end listeners.
        lottieAnimationView.cancelAnimation();
        lottieAnimationView.setVisibility(INVISIBLE);
    }

    public void resetWaitingLottieAnimation(){
        resetLottieAnimation(lottieAnimationViewWaiting);
        // A finished wait re-arms the success animation for the next charge.
        shouldShowLottieAnimChargingSuccess = true;
    }

    /**
     * Styles the ui btn to disabled
     */
    public void setDisabledState(){
        floatingActionView.setDisabled();
    }

    /**
     * Set the click on the wireless component to be enabled/disabled
     * @param enabled true if clickable else false
     */
    public void setFloatingActionViewClickable(boolean enabled){
        DebugLog.d(TAG, "Make the TTC button "+(enabled? "clickable" : "non clickable"));
        // This only gates the click handler. The button's style is unchanged.
        clickIsEnabled = enabled;
    }

    // Check if the device is currently plugged to a power source
    private boolean isPlugged() {
        // Passing a null receiver returns the last sticky ACTION_BATTERY_CHANGED intent without
        // registering anything.
        Intent intent = userMsgLayoutContainer.getContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        boolean isPlugged = (plugged == BatteryManager.BATTERY_PLUGGED_AC || plugged == BatteryManager.BATTERY_PLUGGED_USB);
        // BATTERY_PLUGGED_WIRELESS exists only from API 17, which is the first level above
        // JELLY_BEAN.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            isPlugged = isPlugged || (plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS);
        }
        return isPlugged;
    }

    // Show the general charging popup
    private void showChargingMsg(){
        // show only if really charging in case of multiple calls to this fun
        if (isPlugged()) {
            userMsgLayoutContainer.setVisibility(VISIBLE);
            userMsgLayoutContainer.setClickable(true);
            userMsgLayoutContainer.setBackgroundResource(R.color.dim_color);
            LayoutInflater.from(userMsgLayoutContainer.getContext()).inflate(R.layout.ttc_charging_default_msg,userMsgLayoutContainer,true);
            // dismiss the msg on container click
            userMsgLayoutContainer.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    resetUserMsgContainer();
                }
            });
        }
    }

    /**
     * Release resources like receivers and clear variables
     */
    public void destroy() {
        // The callback is dropped first so that no click reaches the owner during teardown.
        callbackListener = null;
        if(null != userMsgLayoutContainer) {
            resetUserMsgContainer();
            LocalBroadcastManager.getInstance(userMsgLayoutContainer.getContext()).unregisterReceiver(connectivityChangeReceiver);
        }
        else{
            DebugLog.w(TAG,"No ui context - cannot free receivers");
        }

    }


    public void setCallbackListener(Callback callbackListener) {
        this.callbackListener = callbackListener;
    }
}
