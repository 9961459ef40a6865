/*
 * Screen that shows one reward's details and drives its redeem and used actions. onCreate reads
 * the reward id and serial number from the intent extras, with empty strings as defaults, and
 * creates a RewardActionBarManager that reports button presses through IRewardActionCallback. Each
 * onStart runs RewardDetailsTask. Its result in onDataReady fills in the logo, icon, available
 * days, hours, HTML description and expiry, then maps the reward's type, availability and status
 * to one action-bar state and slides the bar in. onRedeemNow sends a redeem action and, once it is
 * approved for an available reward, fetches the details again so the bar reflects the new status.
 * onUsed sends the used action without waiting for a reply.
 */
package com.dalderel.PowerMatrix_Android;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.dalderel.PowerMatrix_Android.model.RewardItem;
import com.dalderel.PowerMatrix_Android.tasks.ITask;
import com.dalderel.PowerMatrix_Android.tasks.RewardActionTask;
import com.dalderel.PowerMatrix_Android.tasks.RewardDetailsTask;
import com.dalderel.PowerMatrix_Android.ui.IRewardActionBar;
import com.dalderel.PowerMatrix_Android.ui.IRewardActionCallback;
import com.dalderel.PowerMatrix_Android.ui.RewardActionBarManager;
import com.dalderel.PowerMatrix_Android.utils.DebugLog;
import com.dalderel.PowerMatrix_Android.utils.LocalyticsManager;
import com.dalderel.PowerMatrix_Android.utils.Utils;
import com.squareup.picasso.Picasso;

public class RewardActivity extends AppCompatActivity implements ITask.Listener<RewardItem>, IRewardActionCallback {

    private static final String TAG = RewardActivity.class.getSimpleName();
    /**
     * Both extras are optional. PMTApp.showReward sets only the id, so the serial number falls
     * back to an empty string.
     */
    public static final String EXTRA_REWARD_ID = "RewardActivity.extra_reward_id";
    public static final String EXTRA_REWARD_SN = "RewardActivity.extra_reward_sn";

    private RelativeLayout reward_details_layout_rootView;
    private ImageView reward_details_x_IV;
    private ProgressBar reward_details_progressBar;
    FrameLayout reward_details_action_bar_container;
    private TextView reward_details_TV, reward_item_customer_name_TV, reward_item_cupon_title_TV, reward_item_cupon_subtitle_TV,
            reward_item_expireTV, reward_item_expire_text_view;
    private ImageView reward_item_customer_logo_IV, reward_item_IV, reward_item_cupon_iv, reward_item_clock_iv;
    private LinearLayout reward_item_days_container;
    private IRewardActionBar rewardActionBar;
    /**
     * Holds the id and serial number sent by every task. Each valid detail result overwrites
     * itemSN, so later actions use the serial number returned by the cloud even when the intent
     * carried none.
     */
    private RewardItemData rewardItemData;
    private LottieAnimationView lottie_animation_gift;

    /**
     * Plain holder for the reward's identity. It is also passed whole to
     * LocalyticsManager.rewardActionEvent.
     */
    public static final class RewardItemData {
        public String itemId;
        public String itemSN;
        public String name;
        public String customerId;
        public String customerName;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.reward_details);

        reward_details_progressBar = (ProgressBar) findViewById(R.id.reward_details_progressBar);

        reward_details_action_bar_container = (FrameLayout) findViewById(R.id.reward_details_action_bar_container);

        // Takes the container id and the framework FragmentManager. Passing this activity to
        // setCallback routes the bar's close, redeem and used actions back here.
        rewardActionBar = new RewardActionBarManager(R.id.reward_details_action_bar_container, getFragmentManager());
        rewardActionBar.setCallback(this);

        rewardItemData = new RewardItemData();
        // Empty defaults keep the task bundles free of null when the activity starts without
        // extras.
        rewardItemData.itemId = "";
        rewardItemData.itemSN = "";

        Bundle b = getIntent().getExtras();
        if(b != null) {
            rewardItemData.itemId = b.getString(EXTRA_REWARD_ID, "");
            rewardItemData.itemSN = b.getString(EXTRA_REWARD_SN, "");
        }

        // Runs after setContentView, because the findViewById lookups in initUI need the inflated
        // layout.
        initUI();

    }

    /**
     * Plays gift.json and hides the view when the animation ends. It is called only for rewards
     * whose status is new.
     */
    private void showLottie() {

        lottie_animation_gift = (LottieAnimationView) findViewById(R.id.lottie_animation_gift);
        lottie_animation_gift.setVisibility(View.VISIBLE);
        lottie_animation_gift.setAnimation("gift.json");
        lottie_animation_gift.addAnimatorListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                lottie_animation_gift.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        lottie_animation_gift.playAnimation();
    }

    private void initUI() {

        reward_details_layout_rootView = (RelativeLayout) findViewById(R.id.reward_details_layout_rootView);

        reward_item_customer_logo_IV = (ImageView) findViewById(R.id.reward_item_customer_logo_IV);
        reward_item_IV = (ImageView) findViewById(R.id.reward_item_IV);
        reward_item_clock_iv = (ImageView) findViewById(R.id.reward_item_clock_iv);
        reward_item_cupon_iv = (ImageView) findViewById(R.id.reward_item_cupon_iv);

        reward_details_TV = (TextView) findViewById(R.id.reward_details_TV);
        reward_item_expire_text_view = (TextView) findViewById(R.id.reward_item_expire_text_view);
        reward_item_expireTV = (TextView) findViewById(R.id.reward_item_expireTV);
        reward_item_customer_name_TV = (TextView) findViewById(R.id.reward_item_customer_name_TV);
        reward_item_cupon_title_TV = (TextView) findViewById(R.id.reward_item_cupon_title_TV);
        reward_item_cupon_subtitle_TV = (TextView) findViewById(R.id.reward_item_cupon_subtitle_TV);
        reward_item_days_container = (LinearLayout) findViewById(R.id.reward_item_days_container);

        reward_details_x_IV = (ImageView) findViewById(R.id.reward_details_x_IV);
        // The close icon simply finishes the activity, the same as the action bar's onClose.
        reward_details_x_IV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Fetching in onStart, not onCreate, reloads the reward's status every time the screen
        // becomes visible again.
        fetchRewardDetails();
    }

    /**
     * Shows the spinner and runs the detail task, which reports back to onDataReady because this
     * activity is the listener. The retry snackbar and an approved redeem also call it.
     */
    private void fetchRewardDetails() {

        if(reward_details_progressBar != null) {
            reward_details_progressBar.setVisibility(View.VISIBLE);
        }

        RewardDetailsTask task = new RewardDetailsTask();
        Bundle b = new Bundle();
        b.putString(RewardDetailsTask.ARG_REWARD_ID, rewardItemData.itemId);
        b.putString(RewardDetailsTask.ARG_REWARD_SN, rewardItemData.itemSN);
        task.setLoaderManager(getSupportLoaderManager());
        task.setListener(this);
        task.execute(RewardActivity.this, b);

    }

    @Override
    public void onTaskCanceled() {

    }

    @Override
    public void onDataReady(@Nullable RewardItem data) {

        // The spinner is hidden first, so it disappears for valid and invalid results alike.
        reward_details_progressBar.setVisibility(View.GONE);

        // On a null or invalid result, the screen keeps whatever it showed before and offers a
        // retry that runs the same fetch again.
        if(data == null || data.isValid() == false) {
            DebugLog.d(TAG, "The data is not valid - nothing to do here");
            Utils.showSnackBarWithAction(reward_details_layout_rootView, getString(R.string.something_whent_wrong_pls_try_again), getString(R.string.retry_all_caps), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fetchRewardDetails();
                }
            });
            return;
        }

        // These values feed the later redeem and used actions and the analytics events.
        rewardItemData.itemSN = data.getSerialNumber();
        rewardItemData.name = data.getNiceName();
        rewardItemData.customerId = data.getCustomer().getKey();
        rewardItemData.customerName = data.getCustomer().getName();

        String logoUrl = data.getCustomer().getLogoUrl();
        String iconUrl = data.getIconUrl();

        // An empty or null URL shows the placeholder right away. Otherwise Picasso shows the same
        // placeholder while loading and if the load fails.
        if (TextUtils.isEmpty(logoUrl) == false) {
            Picasso.with(this).load(logoUrl).error(R.drawable.place_holder_img_video).placeholder(R.drawable.place_holder_img_video).into(reward_item_customer_logo_IV);
        } else {
            reward_item_customer_logo_IV.setImageResource(R.drawable.place_holder_img_video);
        }

        if (TextUtils.isEmpty(iconUrl) == false) {
            Picasso.with(this).load(iconUrl).error(R.drawable.place_holder_img_video).placeholder(R.drawable.place_holder_img_video).into(reward_item_IV);
        } else {
            reward_item_IV.setImageResource(R.drawable.place_holder_img_video);
        }

        reward_item_clock_iv.setVisibility(View.VISIBLE);
        reward_item_cupon_iv.setVisibility(View.VISIBLE);
        reward_item_expire_text_view.setVisibility(View.VISIBLE);

        reward_item_customer_name_TV.setText(data.getCustomer().getName());
        reward_item_cupon_title_TV.setText(data.getTitle());
        reward_item_cupon_subtitle_TV.setText(data.getSubTitle());
        reward_item_days_container.setVisibility(View.VISIBLE);
        // onDataReady runs again after every fetch, so the old day and hour views are cleared here
        // to avoid adding them twice.
        reward_item_days_container.removeAllViews();

        String[] daysOfWeek = getResources().getStringArray(R.array.daysOfWeekTwoLetters);
        // The same index i reads both the day labels and getDaysAvailables(), so the availability
        // array needs at least as many entries as the label array. Available days turn dark
        // magenta; the others keep the color from their layout.
        for (int i = 0; i < daysOfWeek.length; i++) {
            getLayoutInflater();
            TextView dayTV = (TextView) LayoutInflater.from(this).inflate(R.layout.reward_item_day_tv, null);
            if (data.getDaysAvailables()[i] == true) {
                dayTV.setTextColor(getResources().getColor(R.color.dark_magenta));
            }
            dayTV.setText(daysOfWeek[i]);
            reward_item_days_container.addView(dayTV);
            // The view was inflated with no parent, so it gets its LinearLayout.LayoutParams from
            // the container in addView; that is why params are read only after adding. Each day
            // becomes a 25dp square with a 3dp right margin.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) dayTV.getLayoutParams();
            params.setMargins(0, 0, Utils.dpToPx(3), 0);
            params.height = Utils.dpToPx(25);
            params.width = Utils.dpToPx(25);
            dayTV.setLayoutParams(params);

        }

        getLayoutInflater();
        // The hours label is added to the same container after the day views, so it appears at the
        // end of that row.
        TextView hoursTV = (TextView) LayoutInflater.from(this).inflate(R.layout.reward_item_hours_tv, null);
        hoursTV.setText(data.getHoursOfAvailability());
        hoursTV.setTextColor(getResources().getColor(R.color.dark_magenta));
        hoursTV.setPadding(Utils.dpToPx(2), 0, Utils.dpToPx(2), 0);
        reward_item_days_container.addView(hoursTV);

        Spanned spanned = null;
        // Android N and later take an explicit legacy mode; older versions use the single-argument
        // form.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            spanned = Html.fromHtml(data.getLongDescription(), Html.FROM_HTML_MODE_LEGACY);
        }else
        {
            spanned = Html.fromHtml(data.getLongDescription());
        }

        // Makes links inside the HTML description respond to taps.
        reward_details_TV.setMovementMethod(LinkMovementMethod.getInstance());// if you want to open links
        reward_details_TV.setText(spanned);

        // IMPULSE rewards show "-" instead of an expiration date; all other types format the
        // expiry timestamp.
        if (data.getRewardType().equals("IMPULSE")) {
            reward_item_expireTV.setText( "-");
        } else {
            reward_item_expireTV.setText(Utils.formatRewardExperationDate(data.getExpirationTimestampMS()));
        }

        // A NEXT_VISIT reward that cannot be redeemed yet gets its own bar state. The method then
        // slides the bar in, logs the view and returns early, skipping the status mapping below.
        if (data.getRewardType().equals("NEXT_VISIT") && data.isAvailableForRedeem() == false) {

            DebugLog.d(TAG, "The fetched reward is currently not available");
            rewardActionBar.onNotAvailableNextVisit();

            if(reward_details_action_bar_container.getVisibility() != View.VISIBLE) {
                animateViewFromBottomToTop(reward_details_action_bar_container);
            }
            LocalyticsManager.rewardViewEvent(this, data);
            return;
        }

        // If the reward is not available now, or the activity is finishing, the else branch shows
        // the not-available state instead of a status-based state.
        if(data.isAvailableNow() && isFinishing() == false) {

            String status = data.getCurrentStatus();

            // First the status string becomes a number, then the number picks the bar state. For
            // example, STATUS_EXPIRED gives 3, which calls onExpired. An unrecognised status gives
            // -1, which matches no case, so it leaves the bar unchanged, as STATUS_UNKNOWN (5)
            // also does.
            int statusCode = 0;
            switch (status) {
                case RewardItem.StatusAndAction.STATUS_SAVED:
                    statusCode = 1;
                    break;
                case RewardItem.StatusAndAction.STATUS_REDEEMED_NOT_USED:
                    statusCode = 2;
                    break;
                case RewardItem.StatusAndAction.STATUS_REDEEMED_AND_USED:
                    statusCode = 4;
                    break;
                case RewardItem.StatusAndAction.STATUS_EXPIRED:
                    statusCode = 3;
                    break;
                case RewardItem.StatusAndAction.STATUS_NEW:
                    statusCode = 0;
                    break;
                case RewardItem.StatusAndAction.STATUS_UNKNOWN:
                    statusCode = 5;
                    break;
                default:
                    statusCode = -1;
                    break;
            }
            switch (statusCode)
            {
                // A new reward gets the same ready-to-redeem bar as a saved one, plus the gift
                // animation.
                case 0:
                    rewardActionBar.onReadyToRedeem(data.getValidityCounterSec());
                    showLottie();
                    break;
                case 1:
                    DebugLog.d(TAG, "Show reward is ready for redeeming");
                    rewardActionBar.onReadyToRedeem(data.getValidityCounterSec());
                    break;

                case 2:
                    DebugLog.d(TAG, "Reward is currently redeeming show counter");
                    // Passes the remaining validity seconds so the bar can show a countdown while
                    // the reward is being redeemed.
                    rewardActionBar.onRedeeming(data.getValidityCounterSec());
                    break;

                case 3:
                    DebugLog.d(TAG, "Reward has expired");
                    rewardActionBar.onExpired();
                    break;

                case 4:
                    DebugLog.d(TAG, "Reward is marked as used");
                    rewardActionBar.onUsed();
                    break;

                case 5:
                    DebugLog.d(TAG, "Got unknown status, how the hell we got here??");
                    break;

            }
        } else {

            DebugLog.d(TAG, "The fetched reward is currently not available");
            rewardActionBar.onNotAvailableNow();

        }

        // The bar slides in only while the container is not VISIBLE. The animation makes it
        // visible, so later results update the bar without animating again.
        if(reward_details_action_bar_container.getVisibility() != View.VISIBLE) {
            animateViewFromBottomToTop(reward_details_action_bar_container);
        }

        // A view event is logged for every valid result, including re-fetches after a retry or a
        // redeem.
        LocalyticsManager.rewardViewEvent(this, data);

    }

    @Override
    public void onClose() {
        DebugLog.d(TAG, "User asked to close reward");
        finish();
    }

    @Override
    public void onRedeemNow() {

        DebugLog.d(TAG, "User asked to redeem reward");

        // Cancel, denial and a reward not available now hide this below. An approved redeem of an
        // available reward refreshes the details, whose result hides it.
        reward_details_progressBar.setVisibility(View.VISIBLE);

        RewardActionTask task = new RewardActionTask();
        Bundle b = new Bundle();
        b.putString(RewardActionTask.ARG_REWARD_ID, rewardItemData.itemId);
        b.putString(RewardActionTask.ARG_REWARD_SN, rewardItemData.itemSN);
        // The id and serial number come from rewardItemData, so a redeem sent after a valid fetch
        // uses the cloud's serial number.
        b.putString(RewardActionTask.ARG_ACTION, RewardItem.StatusAndAction.ACTION_REDEEM);

        task.setListener(new ITask.Listener<RewardItem.StatusAndAction>() {
            @Override
            public void onTaskCanceled() {
                reward_details_progressBar.setVisibility(View.GONE);
                DebugLog.e(TAG, "Redeeming got canceled");
                Utils.showSnackBar(reward_details_layout_rootView, getString(R.string.something_whent_wrong_pls_try_again));
            }

            @Override
            public void onDataReady(@Nullable RewardItem.StatusAndAction data) {
                if(data != null && data.isValid()) {
                    DebugLog.d(TAG, "Redeeming approved check if available");
                    if(data.isAvailableNow()) {
                        DebugLog.d(TAG, "Reward currently available so check details for counter");
                        // The status change shows up only through this second detail fetch, which
                        // also hides the spinner in onDataReady.
                        fetchRewardDetails(); // now we move on to check the details
                    } else {
                        DebugLog.d(TAG, "Reward is currently NOT available");
                        reward_details_progressBar.setVisibility(View.GONE);
                        rewardActionBar.onNotAvailableNow();
                    }
                } else {
                    DebugLog.e(TAG, "Redeeming denied by cloud");
                    reward_details_progressBar.setVisibility(View.GONE);
                    Utils.showSnackBar(reward_details_layout_rootView, getString(R.string.something_whent_wrong_pls_try_again));
                }
            }
        });
        task.execute(this, b);

        // The redeem event is logged when the request is sent, before the cloud approves or denies
        // it.
        LocalyticsManager.rewardActionEvent(this, rewardItemData, LocalyticsManager.REWARD_ACTION_REDEEMING);
    }

    @Override
    public void onUsed() {

        DebugLog.d(TAG, "User notified the reward got used - send action");

        RewardActionTask task = new RewardActionTask();
        Bundle b = new Bundle();
        b.putString(RewardActionTask.ARG_REWARD_ID, rewardItemData.itemId);
        b.putString(RewardActionTask.ARG_REWARD_SN, rewardItemData.itemSN);
        b.putString(RewardActionTask.ARG_ACTION, RewardItem.StatusAndAction.ACTION_USED);
        task.execute(this, b);

        LocalyticsManager.rewardActionEvent(this, rewardItemData, LocalyticsManager.REWARD_ACTION_USED);
    }

    /**
     * Waits for a layout pass so getHeight returns the real height. The listener removes itself
     * first, so the slide runs only once per call. The view starts shifted down by its own height
     * and moves up to zero in 500 ms; for example, a height of 180 px goes from 180 to 0. It
     * becomes visible when the animation starts.
     */
    private void animateViewFromBottomToTop(final View view) {
        ViewTreeObserver vto = view.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int initialYPos = view.getHeight();
                view.setTranslationY(initialYPos);
                view.animate()
                        .translationYBy(-initialYPos)
                        .setDuration(500)
                        .setListener(
                                new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationStart(Animator animation) {
                                        view.setVisibility(View.VISIBLE);
                                    }
                                })
                        .start();
            }
        });
    }

}
