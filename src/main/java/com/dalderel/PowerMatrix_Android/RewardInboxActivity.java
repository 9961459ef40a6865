/*
 * Shows a customer's rewards as a scrolling list. The customer key arrives as an intent extra in
 * onCreate, and each onStart launches an AllRewardsTask with that key while the progress bar is
 * shown. The task reports back through onDataReady, which picks one of three outcomes: a snackbar
 * with a retry action for a null or invalid result, an empty-state message when there are no
 * rewards, or the list filled through InboxAdapter. Tapping a row opens the reward's detail
 * screen. onDestroy clears the inbox source fields held statically on LocalyticsManager.
 */
package com.dalderel.PowerMatrix_Android;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.dalderel.PowerMatrix_Android.model.AllUserRewards;
import com.dalderel.PowerMatrix_Android.model.RewardItem;
import com.dalderel.PowerMatrix_Android.tasks.AllRewardsTask;
import com.dalderel.PowerMatrix_Android.tasks.ITask;
import com.dalderel.PowerMatrix_Android.utils.DebugLog;
import com.dalderel.PowerMatrix_Android.utils.LocalyticsManager;
import com.dalderel.PowerMatrix_Android.utils.Utils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RewardInboxActivity extends AppCompatActivity implements
        ITask.Listener<AllUserRewards> {

    private static final String TAG = RewardInboxActivity.class.getSimpleName();

    /**
     * Intent extra key for the customer key. It is read once in onCreate and passed unchanged as
     * the task argument on every fetch, so a missing extra sends null to AllRewardsTask.
     */
    public static final String EXTRA_CUSTOMER_KEY = "InboxActivity.extra_customer_key";

    private RecyclerView recyclerView;

    private ImageView inbox_layout_x_IV;
    private ProgressBar inbox_layout_progress_bar;
    private TextView inbox_layout_no_rewards_TV;
    private RelativeLayout inbox_layout_rootView;

    private InboxAdapter inboxAdapter;

    private String customerKey;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.inbox_layout);

        // Read before onStart runs, so every fetchRewardItems call sees the value set here.
        customerKey = getIntent().getStringExtra(EXTRA_CUSTOMER_KEY);

        initUI();
    }

    private void initUI() {
        inbox_layout_rootView = (RelativeLayout) findViewById(R.id.inbox_layout_rootView);

        inbox_layout_x_IV = (ImageView)
                findViewById(R.id.inbox_layout_x_IV);

        inbox_layout_progress_bar = (ProgressBar)
                findViewById(R.id.inbox_layout_progress_bar);

        inbox_layout_no_rewards_TV = (TextView)
                findViewById(R.id.inbox_layout_no_rewards_TV);

        recyclerView = (RecyclerView)
                findViewById(R.id.inbox_layout_recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // Tells RecyclerView that adapter changes do not alter its own size, so content updates
        // need not relayout the RecyclerView itself.
        recyclerView.setHasFixedSize(true);

        // Starts with an empty list, so getItemCount returns 0 until onDataReady swaps in the
        // fetched rewards.
        inboxAdapter = new InboxAdapter(new ArrayList<RewardItem>());
        recyclerView.setAdapter(inboxAdapter);

        inbox_layout_x_IV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Fetching here rather than in onCreate reloads the list each time the screen becomes
        // visible again, for example after returning from the reward detail screen.
        fetchRewardItems();
    }

    private void fetchRewardItems() {
        // Shown before the task starts and hidden again at the top of onDataReady.
        if (inbox_layout_progress_bar != null) {
            inbox_layout_progress_bar.setVisibility(View.VISIBLE);
        }
        AllRewardsTask task = new AllRewardsTask();
        Bundle arguments = new Bundle();
        arguments.putString(AllRewardsTask.ARG_CUSTOMER_KEY, customerKey);
        // The result comes back through onDataReady on this activity.
        task.setListener(RewardInboxActivity.this);
        task.execute(RewardInboxActivity.this, arguments);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DebugLog.d(TAG, "Make sure to reset BI data related to inbox source");
        // Both fields are static on LocalyticsManager, so setting them to null here keeps values
        // set for this screen from outliving it.
        LocalyticsManager.rewardInboxEventSrc = null;
        LocalyticsManager.rewardInboxEventVenueDetails = null;
    }

    public void onTaskCanceled() {

    }

    @Override
    public void onDataReady(@Nullable AllUserRewards allUserRewards) {
        // Hidden first so it disappears on every outcome, including the error path that returns
        // early.
        inbox_layout_progress_bar.setVisibility(View.GONE);
        // A null result and one whose isValid is false are handled the same way. The list is left
        // as it was, and the snackbar's retry action calls fetchRewardItems again, which shows the
        // progress bar and starts a new task.
        if (allUserRewards == null || !allUserRewards.isValid()) {
            Utils.showSnackBarWithAction(inbox_layout_rootView,
                    getString(R.string.something_whent_wrong_pls_try_again),
                    getString(R.string.retry_all_caps),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            fetchRewardItems();
                        }
                    });
            return;
        }
        // A valid result with a null or zero-length array shows the empty-state text instead of
        // the list, and the analytics event below is not sent.
        if (allUserRewards.getAllRewards() == null || allUserRewards.getAllRewards().length == 0) {
            recyclerView.setVisibility(View.GONE);
            inbox_layout_no_rewards_TV.setVisibility(View.VISIBLE);
            return;
        }
        recyclerView.setVisibility(View.VISIBLE);
        inbox_layout_no_rewards_TV.setVisibility(View.GONE);

        // Arrays.asList wraps the array in a fixed-size list backed by it and replaces the
        // adapter's list outright. notifyDataSetChanged then rebinds every row.
        inboxAdapter.rewardItems = Arrays.asList(allUserRewards.getAllRewards());
        inboxAdapter.notifyDataSetChanged();

        // Reports the number of rewards shown, for example 3 for a three-element array. This line
        // is reached only when at least one reward exists.
        LocalyticsManager.rewardsInboxEvent(this, allUserRewards.getAllRewards().length);
    }

    /**
     * Binds RewardItem entries to reward_item rows. The activity writes rewardItems directly and
     * then calls notifyDataSetChanged, so the field should only be replaced together with that
     * call.
     */
    public class InboxAdapter extends RecyclerView.Adapter<InboxAdapter.InboxViewHolder> {

        public List<RewardItem> rewardItems;

        public InboxAdapter(List<RewardItem> rewardItems) {
            this.rewardItems = rewardItems;
        }

        @Override
        public InboxViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.reward_item, parent, false);

            return new InboxViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(final InboxViewHolder holder, int position) {
            final RewardItem rewardItem = rewardItems.get(position);

            // Only rewards whose status matches STATUS_REDEEMED_NOT_USED, ignoring case, show the
            // timer animation. Both branches set visibility because a recycled holder keeps the
            // state of the row it last showed.
            if(rewardItem.getCurrentStatus().equalsIgnoreCase(RewardItem.StatusAndAction.STATUS_REDEEMED_NOT_USED)){
                holder.reward_item_timer_animation.setVisibility(View.VISIBLE);
            } else {
                holder.reward_item_timer_animation.setVisibility(View.GONE);
            }

            String customerLogoUrl = rewardItem.getCustomer().getLogoUrl();
            String rewardImageUrl = rewardItem.getIconUrl();

            // For a null or empty URL the placeholder is set directly. Otherwise Picasso shows the
            // placeholder while loading and on error, so a recycled row does not keep the previous
            // row's image.
            if (!TextUtils.isEmpty(customerLogoUrl)) {
                Picasso.with(holder.reward_item_customer_logo_IV.getContext())
                        .load(customerLogoUrl)
                        .error(R.drawable.place_holder_img_video)
                        .placeholder(R.drawable.place_holder_img_video)
                        .into(holder.reward_item_customer_logo_IV);
            } else {
                holder.reward_item_customer_logo_IV.setImageResource(R.drawable.place_holder_img_video);
            }

            if (!TextUtils.isEmpty(rewardImageUrl)) {
                Picasso.with(holder.reward_item_IV.getContext())
                        .load(rewardImageUrl)
                        .error(R.drawable.place_holder_img_video)
                        .placeholder(R.drawable.place_holder_img_video)
                        .into(holder.reward_item_IV);
            } else {
                holder.reward_item_IV.setImageResource(R.drawable.place_holder_img_video);
            }

            holder.reward_item_customer_name_TV.setText(rewardItem.getCustomer().getName());

            holder.reward_item_cupon_title_TV.setText(rewardItem.getTitle());
            holder.reward_item_cupon_subtitle_TV.setText(rewardItem.getSubTitle());

            // An IMPULSE reward, matched case-sensitively, shows a dash instead of a date. Every
            // other type formats getExpirationTimestampMS through Utils.
            if(rewardItem.getRewardType().equals("IMPULSE")){
                holder.reward_item_expireTV.setText("-");
            } else {
                holder.reward_item_expireTV.setText(
                        Utils.formatRewardExperationDate(rewardItem.getExpirationTimestampMS()));
            }


            // The listener is replaced on each bind, so a click opens the reward currently bound
            // to this holder, not one from an earlier binding.
            holder.reward_item_contenair.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startRewardDetailsActivity(rewardItem);
                }
            });
        }

        @Override
        public int getItemCount() {
            // A null list counts as empty rather than failing.
            return rewardItems == null ? 0 : rewardItems.size();
        }

        /**
         * Looks up the row's views once per inflated row. The clock icon, coupon icon and expire
         * label are made visible here, and no bind step changes them afterwards.
         */
        public class InboxViewHolder extends RecyclerView.ViewHolder {

            private ConstraintLayout reward_item_contenair;

            private ImageView reward_item_customer_logo_IV;
            private ImageView reward_item_clock_iv;
            private ImageView reward_item_cupon_iv;
            private ImageView reward_item_IV;

            private TextView reward_item_expireTV;
            private TextView reward_item_customer_name_TV;
            private TextView reward_item_cupon_title_TV;
            private TextView reward_item_cupon_subtitle_TV;

            private LottieAnimationView reward_item_timer_animation;

            private TextView reward_item_expire_text_view;

            private InboxViewHolder(View itemView) {
                super(itemView);

                reward_item_contenair = (ConstraintLayout)
                        itemView.findViewById(R.id.reward_item_contenair);

                reward_item_customer_logo_IV = (ImageView)
                        itemView.findViewById(R.id.reward_item_customer_logo_IV);

                reward_item_clock_iv = (ImageView)
                        itemView.findViewById(R.id.reward_item_clock_iv);

                reward_item_cupon_iv = (ImageView)
                        itemView.findViewById(R.id.reward_item_cupon_iv);

                reward_item_IV = (ImageView)
                        itemView.findViewById(R.id.reward_item_IV);

                reward_item_expireTV = (TextView)
                        itemView.findViewById(R.id.reward_item_expireTV);
                reward_item_customer_name_TV = (TextView)
                        itemView.findViewById(R.id.reward_item_customer_name_TV);
                reward_item_cupon_title_TV = (TextView)
                        itemView.findViewById(R.id.reward_item_cupon_title_TV);
                reward_item_cupon_subtitle_TV = (TextView)
                        itemView.findViewById(R.id.reward_item_cupon_subtitle_TV);

                reward_item_timer_animation = (LottieAnimationView)
                        itemView.findViewById(R.id.reward_item_timer_animation);
                reward_item_expire_text_view = (TextView)
                        itemView.findViewById(R.id.reward_item_expire_text_view);

                reward_item_expire_text_view.setVisibility(View.VISIBLE);
                reward_item_clock_iv.setVisibility(View.VISIBLE);
                reward_item_cupon_iv.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Opens RewardActivity with the reward's id and serial number as its extras.
     */
    private void startRewardDetailsActivity(RewardItem rewardItem){
        Intent intent = new Intent(RewardInboxActivity.this, RewardActivity.class);
        intent.putExtra(RewardActivity.EXTRA_REWARD_ID, rewardItem.getId());
        intent.putExtra(RewardActivity.EXTRA_REWARD_SN, rewardItem.getSerialNumber());
        startActivity(intent);
    }
}
