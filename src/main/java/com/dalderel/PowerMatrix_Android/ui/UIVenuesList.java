/*
 * Builds and drives a pull-to-refresh venue feed shown in an autoplay-video RecyclerView. init
 * inflates the layout, wires the refresh gesture and creates the adapter, so it must run before
 * setListener, setActivity, bindData or either refresh method, since these touch the views or the
 * adapter it creates. A refresh, whether pulled by the user or started through startRefreshing,
 * shows a blocking overlay and asks the listener to reload; bindData or stopRefreshing hides the
 * overlay again. bindData rebuilds the adapter's list as a header row, a rewards button row, then
 * the feed items, and the adapter appends a footer row and binds each row by its item type.
 */
package com.dalderel.PowerMatrix_Android.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.allattentionhere.autoplayvideos.AAH_CustomRecyclerView;
import com.allattentionhere.autoplayvideos.AAH_CustomViewHolder;
import com.allattentionhere.autoplayvideos.AAH_VideosAdapter;
import com.dalderel.PowerMatrix_Android.R;
import com.dalderel.PowerMatrix_Android.cloud.ResVenueOffers;
import com.dalderel.PowerMatrix_Android.model.GenLocationItem;
import com.dalderel.PowerMatrix_Android.model.IPMTFeedItem;
import com.dalderel.PowerMatrix_Android.model.LocationsListHeaderItem;
import com.dalderel.PowerMatrix_Android.model.MyRewardsListItem;
import com.dalderel.PowerMatrix_Android.model.PMTVenueDetails;
import com.dalderel.PowerMatrix_Android.utils.DataStorage;
import com.dalderel.PowerMatrix_Android.utils.DebugLog;
import com.dalderel.PowerMatrix_Android.utils.Utils;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the views and the adapter created in init; activity stays null until setActivity is
 * called, and bindData needs it to show its snackbar.
 */
final class UIVenuesList implements IUIVenuesList {

    private static final String TAG = "UIVenuesList";
    private View rootView;
    private IUIVenueListListener listener;
    private AAH_CustomRecyclerView recyclerView;
    private VenuesListAdapter adapter;
    private Activity activity;
    /**
     * Overlay shown and made clickable only while a refresh is running; stopRefreshing hides it
     * again.
     */
    private View venue_list_stumb_view;
    private SwipeRefreshLayout swipeContainer;

    /**
     * Layout ids are looked up by cast, so the inflated layout must contain a SwipeRefreshLayout,
     * the overlay view and an AAH_CustomRecyclerView under these ids, or the casts fail.
     */
    @Override
    public void init(LayoutInflater inflater, ViewGroup container) {
        //Inflate the layout
        rootView = inflater.inflate(R.layout.venues_list, container, false);

        swipeContainer = (SwipeRefreshLayout) rootView.findViewById(R.id.venue_list_swiperefresh);
        venue_list_stumb_view = rootView.findViewById(R.id.venue_list_stumb_view);

        // Setup refresh listener which triggers new data loading
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            // Runs on the user's pull gesture, when the SwipeRefreshLayout is already showing its
            // spinner, so only the overlay and the listener call are still needed.
            @Override
            public void onRefresh() {
                refresh();
            }
        });

        //Init recycler view
        recyclerView = (AAH_CustomRecyclerView) rootView.findViewById(R.id.venue_list_recyclerview);
        recyclerView.setCheckForMp4(false);
        recyclerView.setPlayOnlyFirstVideo(false);
        recyclerView.setDownloadVideos(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        // Keeps up to 15 off-screen rows bound in the cache before they go to the shared pool, so
        // scrolling back to them does not trigger a rebind and reload their images or videos.
        recyclerView.setItemViewCacheSize(15);

        //Init the adapter
        adapter = new VenuesListAdapter(inflater.getContext());
        recyclerView.setAdapter(adapter);
    }

    /**
     * Both refresh paths end here; the listener is expected to answer with bindData or
     * stopRefreshing, which hide the overlay again.
     */
    private void refresh() {
        DebugLog.d(TAG, "locations list ui on refresh event");
        venue_list_stumb_view.setClickable(true);
        venue_list_stumb_view.setVisibility(View.VISIBLE);//This will prevent starting another refresh while one is in progess
        if (listener != null) {
            listener.onRefresh();
        } else {
            // With no listener nothing would ever end the refresh, so the spinner and overlay are
            // cleared at once instead of staying up.
            stopRefreshing();
        }
    }

    @Override
    public View getRootView() {
        return rootView;
    }

    /**
     * The adapter gets the same listener so row clicks reach it; the adapter exists only after
     * init, so calling this earlier would fail on a null adapter.
     */
    @Override
    public void setListener(IUIVenueListListener listener) {
        this.listener = listener;
        adapter.listener = listener;
    }

    /**
     * Ends any running refresh first, whatever the result. A null list is taken as a failed load:
     * the old rows stay in place and a snackbar asks the user to pull to refresh. For three items
     * the list becomes header, rewards button, item 0, item 1, item 2, five entries, and
     * getItemCount reports six with the footer.
     */
    @Override
    public void bindData(List<GenLocationItem> data) {
        stopRefreshing();

        if (data == null) {
            // The anchor view is found through activity, so setActivity must have been called
            // before a null bind; setDuration(5000) replaces the LENGTH_LONG duration with five
            // seconds.
            Snackbar
                    .make(activity.findViewById(android.R.id.content), R.string.pull_to_refresh, Snackbar.LENGTH_LONG)
                    .setDuration(5000)
                    .show();
            return;
        }

        List<IPMTFeedItem> feedItems = new ArrayList<>();
        // Each GenLocationItem is unwrapped to the feed item it carries; a null element in the
        // list would throw here.
        for (int i = 0; i < data.size(); i++) {
            feedItems.add(data.get(i).getItem());
        }
        // The adapter's list is rebuilt from scratch on every bind, so the header seeded by its
        // constructor is dropped and added again below.
        adapter.locationItems.clear();
        //Add list header
        adapter.locationItems.add(new LocationsListHeaderItem());
        //Add static my rewards button
        adapter.locationItems.add(new MyRewardsListItem());
        //Add all the other data
        adapter.locationItems.addAll(feedItems);
        //Notify recycler view
        adapter.notifyDataSetChanged();
    }

    /**
     * The recycler view gets the same activity, for use by the autoplay library.
     */
    @Override
    public void setActivity(Activity activity) {
        this.activity = activity;
        recyclerView.setActivity(activity);
    }

    /**
     * Backs the feed with a single list in which the footer is never stored: it is implied at the
     * index just past the last item.
     */
    private static class VenuesListAdapter extends AAH_VideosAdapter {

        /**
         * Row type for the footer; it must differ from every IPMTFeedItem type constant, or a feed
         * item of that type would be bound as the footer.
         */
        private final static int FOOTER_TYPE = 148;
        Context context;
        /**
         * bindData writes to this list directly and then calls notifyDataSetChanged; entry types
         * decide which holder each row gets.
         */
        private List<IPMTFeedItem> locationItems = new ArrayList<>();
        IUIVenuesList.IUIVenueListListener listener;

        /**
         * Seeds a header row so the feed shows its header even before data arrives.
         */
        private VenuesListAdapter(Context context) {
            super();
            //Add list header
            locationItems.add(new LocationsListHeaderItem());
            this.context = context;
        }

        /**
         * Each row type gets its own layout and holder class; onBindViewHolder casts holders on
         * the same type values, so the two switches must stay paired.
         */
        @Override
        public AAH_CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            switch (viewType) {
                case IPMTFeedItem.HEADER: {
                    //Header
                    final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.venue_item_header, parent, false);
                    return new venueItemHeaderViewHolder(v);
                }
                case IPMTFeedItem.VENUE: {
                    //Venue item
                    final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.location_item, parent, false);
                    return new VenueViewHolder(v);
                }
                case IPMTFeedItem.OFFER_VIDEO: {
                    //Video offer
                    final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.video_offer_item, parent, false);
                    return new VideoOfferViewHolder(v);
                }
                case IPMTFeedItem.OFFER_IMAGE: {
                    //Image offer
                    final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.image_offer_item, parent, false);
                    return new ImageOfferViewHolder(v);
                }
                case IPMTFeedItem.ALL_MY_REWARDS: {
                    //All rewards button
                    final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.all_rewards_item, parent, false);
                    return new MyRewardsViewHolder(v);
                }
                case FOOTER_TYPE: {
                    final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.feed_footer, parent, false);
                    return new FooterViewHolder(v);
                }
                default:
                    return null;
            }
        }

        @Override
        public void onBindViewHolder(AAH_CustomViewHolder holder, int position) {
            // The type is read again from the list and position, so the item at a position must
            // not change between creation and binding without a notify call.
            switch (getItemViewType(position)) {
                case IPMTFeedItem.ALL_MY_REWARDS: {
                    DebugLog.d(TAG, "This is my rewards button - set click event");
                    MyRewardsViewHolder myRewardsViewHolder = (MyRewardsViewHolder) holder;
                    // Set on every bind, replacing any earlier listener; the adapter's listener
                    // field is read only at click time, so a later setListener call still takes
                    // effect.
                    myRewardsViewHolder.rootView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            DebugLog.d(TAG, "My rewards got clicked");
                            if (listener != null) {
                                listener.onMyAllRewardsClicked();
                            }
                        }
                    });
                    break;
                }
                case IPMTFeedItem.HEADER: {
                    DebugLog.d(TAG, "This is feed header - nothing to do here");
                    break;
                }
                case IPMTFeedItem.OFFER_VIDEO: {
                    // Clears any video URL left by an earlier bind of this recycled holder, so a
                    // row with no video will not play the old one.
                    holder.setVideoUrl("");

                    // The cast relies on OFFER_VIDEO (and OFFER_IMAGE below) only ever being
                    // produced by ResVenueOffers.VenueOffer items.
                    final ResVenueOffers.VenueOffer offerVideo = (ResVenueOffers.VenueOffer) locationItems.get(position);
                    VideoOfferViewHolder videoholder = (VideoOfferViewHolder) holder;
                    videoholder.text_video.setText(offerVideo.getTextContent());
                    videoholder.text_video.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listener != null) {
                                listener.onOfferChosen(offerVideo);
                            }
                        }
                    });

                    // An empty formatted URL means there is no video to show, so the else branch
                    // falls back to the placeholder.
                    if (!TextUtils.isEmpty(Utils.formatUrlCloudinaryFeedVideo(offerVideo.getResUrl()))) {
                        videoholder.setVideoUrl(
                                Utils.formatUrlCloudinaryFeedVideo(
                                        offerVideo.getResUrl()
                                ));

                        // The thumbnail comes from the raw resource URL, not the formatted one,
                        // with every "mp4" replaced by "jpg"; for example ".../clip.mp4" becomes
                        // ".../clip.jpg".
                        videoholder.setImageUrl(new String(offerVideo.getResUrl().replace("mp4", "jpg")));
                        Picasso.with(this.context).load(videoholder.getImageUrl())
                                .error(R.drawable.place_holder_img_video)
                                .placeholder(R.drawable.place_holder).into(videoholder.getAAH_ImageView());
                    } else {
                        // A load still pending for this recycled row is cancelled and its image
                        // cleared, so the placeholder background shows.
                        videoholder.getAAH_ImageView().setBackground(ContextCompat.getDrawable(this.context, R.drawable.place_holder_img_video));
                        Picasso.with(this.context).cancelRequest(videoholder.getAAH_ImageView());
                        videoholder.getAAH_ImageView().setImageDrawable(null);
                    }
                    //Set on video click
                    holder.getAah_vi().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((VideoOfferViewHolder) holder).pauseVideo();
                            if (listener != null) {
                                listener.onVideoClicked(offerVideo);
                            }
                        }
                    });
                    break;
                }
                case IPMTFeedItem.OFFER_IMAGE: {
                    // Same reset as for video rows: an image offer must never keep a video URL
                    // from a recycled holder.
                    holder.setVideoUrl("");

                    final ResVenueOffers.VenueOffer offerImage = (ResVenueOffers.VenueOffer) locationItems.get(position);
                    ImageOfferViewHolder imageViewHolder = (ImageOfferViewHolder) holder;
                    imageViewHolder.getAAH_ImageView();
                    // The formatted URL decides the branch: empty shows the static placeholder,
                    // anything else is loaded with the same image used for placeholder and error.
                    String imageUrl = Utils.formatCloudinaryUrlForOfferImage(offerImage.getResUrl());
                    if (!TextUtils.isEmpty(
                            imageUrl
                    )) {
                        imageViewHolder.setImageUrl(
                                imageUrl
                        );
                        Picasso.with(this.context).load(imageViewHolder.getImageUrl())
                                .error(R.drawable.place_holder_img_video)
                                .placeholder(R.drawable.place_holder_img_video)
                                .into(imageViewHolder.getAAH_ImageView());

                    } else {
                        imageViewHolder.getAAH_ImageView().setBackground(ContextCompat.getDrawable(this.context, R.drawable.place_holder_img_video));
                        Picasso.with(this.context).cancelRequest(imageViewHolder.getAAH_ImageView());
                        imageViewHolder.getAAH_ImageView().setImageDrawable(null);
                    }
                    imageViewHolder.text_img.setText(offerImage.getTextContent());
                    // The click target is the whole item container, not just the text, unlike the
                    // video row, where text and video each get their own listener.
                    imageViewHolder.container.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listener != null) {
                                listener.onOfferChosen(offerImage);
                            }
                        }
                    });

                    break;
                }
                case FOOTER_TYPE: {
                    DebugLog.d(TAG, "This is feed footer - nothing to do here");
                    break;
                }
                case IPMTFeedItem.VENUE: {
                    VenueViewHolder venueViewHolder = (VenueViewHolder) holder;
                    // Venue rows carry no video, so any URL left on the recycled holder is
                    // cleared.
                    venueViewHolder.setVideoUrl("");

                    // The cast relies on VENUE only ever being produced by PMTVenueDetails.
                    final PMTVenueDetails venueDetails = (PMTVenueDetails) locationItems.get(position);
                    // A null entry leaves the holder as its last bind left it, including its old
                    // click listener.
                    if (venueDetails == null) {
                        return;
                    }

                    // The row whose location ID matches the stored current location is highlighted
                    // with "you are here" text in bold and a target icon; any other row shows its
                    // distance. Both branches reset the background, text, typeface and icon
                    // because holders are reused across rows.
                    if (venueDetails.getLocationID() != null &&
                            venueDetails.getLocationID().equals(DataStorage.getInstance().getCurrentLocationId(this.context))) {
                        venueViewHolder.locationItem_contenair.setBackground(
                                ContextCompat.getDrawable(this.context, R.drawable.location_item_you_are_here_background)
                        );

                        venueViewHolder.location_item_venue_distance_textView.setText(R.string.you_are_here);
                        venueViewHolder.location_item_venue_distance_textView.setTypeface(null, Typeface.BOLD);
                        venueViewHolder.location_item_venue_distance_textView.setCompoundDrawablesWithIntrinsicBounds(
                                ContextCompat.getDrawable(this.context, R.drawable.target),
                                null, null, null);
                    } else {
                        venueViewHolder.locationItem_contenair.setBackground(
                                ContextCompat.getDrawable(this.context, R.drawable.location_item_background)
                        );

                        venueViewHolder.location_item_venue_distance_textView.setText(
                                Utils.getDistanceAsFormattedString(
                                        this.context,
                                        venueDetails.getDistanceInKM()
                                ));
                        venueViewHolder.location_item_venue_distance_textView.setTypeface(null, Typeface.NORMAL);
                        venueViewHolder.location_item_venue_distance_textView.setCompoundDrawablesWithIntrinsicBounds(
                                ContextCompat.getDrawable(this.context, R.drawable.locations),
                                null, null, null);
                    }

                    final ImageView logoContainer = venueViewHolder.location_item_imgView;
                    // The placeholder goes in before loading, so a recycled holder never shows the
                    // previous venue's logo while the new one loads or when there is no URL.
                    logoContainer.setImageDrawable(ContextCompat.getDrawable(this.context, R.drawable.place_holder));
                    String url = Utils.formatCloudinaryUrlForVenueLogo(this.context, venueDetails.getLogoUrl());
                    if (!TextUtils.isEmpty(url)) {
                        Picasso.with(this.context).
                                load(url).placeholder(R.drawable.place_holder).
                                into(venueViewHolder.location_item_imgView, new Callback() {
                                    @Override
                                    public void onSuccess() {
                                        DebugLog.d(TAG, "We managed loading venue logo using Cloudinary and Picasso");
                                    }

                                    // On a failed load the request is cancelled and the
                                    // placeholder put back, so the view ends in the same state as
                                    // the no-URL branch.
                                    @Override
                                    public void onError() {
                                        DebugLog.w(TAG, "We were unable to loud venue logo with Cloudinary and Picasso");
                                        Picasso.with(context).cancelRequest(logoContainer);
                                        logoContainer.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.place_holder));
                                    }
                                });
                    } else {
                        Picasso.with(context).cancelRequest(logoContainer);
                        logoContainer.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.place_holder));
                    }

                    venueViewHolder.location_item_venue_name_textView.setText(venueDetails.getVenueName());
                    venueViewHolder.location_item_venue_adress_textView.setText(venueDetails.getVenueAdress());

                    // Open or closed text is chosen only from isOpenNow; the row gives no other
                    // hours detail.
                    venueViewHolder.location_item_venue_is_open_textView.setText((venueDetails.isOpenNow()) ? this.context.getString(R.string.open_now) : this.context.getString(R.string.closed_now));
                    venueViewHolder.locationItem_contenair.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listener != null) {
                                listener.onVenueChosen(venueDetails);
                            }
                        }
                    });

                    break;
                }
            }
        }

        /**
         * An empty list yields zero rows, so no footer is shown; otherwise one is added, so four
         * items give five rows with the footer at position 4.
         */
        @Override
        public int getItemCount() {
            if (locationItems.size() > 0) {
                DebugLog.d(TAG, "Add 1 for footer view");
                return (locationItems.size() + 1);
            }
            return 0;
        }

        /**
         * Only position == size is the footer; every smaller position takes its type from the
         * stored item.
         */
        @Override
        public int getItemViewType(int position) {
            if (position == locationItems.size()) {
                //This is footer
                return FOOTER_TYPE;
            } else {
                return locationItems.get(position).getItemType();
            }
        }

        /**
         * Only venue, image offer and video offer rows are passed to the autoplay library's detach
         * handling; header, footer and rewards-button rows are skipped.
         */
        @Override
        public void onViewDetachedFromWindow(final AAH_CustomViewHolder holder) {
            if (holder instanceof VenueViewHolder || holder instanceof ImageOfferViewHolder || holder instanceof VideoOfferViewHolder) {
                super.onViewDetachedFromWindow(holder);
            } else {
                DebugLog.d(TAG, "No need to handle detach for feed's footer or header");
            }
        }

        /**
         * Recycling is limited to the same three content holder types, matching the detach
         * handling above.
         */
        @Override
        public void onViewRecycled(AAH_CustomViewHolder holder) {
            if (holder instanceof VenueViewHolder || holder instanceof ImageOfferViewHolder || holder instanceof VideoOfferViewHolder) {
                super.onViewRecycled(holder);
            } else {
                DebugLog.d(TAG, "No need to handle detach for feed's footer or header");
            }
        }


        /**
         * Child views are looked up once per holder and reused on every bind.
         */
        private class VenueViewHolder extends AAH_CustomViewHolder {
            RelativeLayout locationItem_contenair;
            ImageView location_item_imgView;
            TextView location_item_venue_name_textView;
            TextView location_item_venue_adress_textView;
            TextView location_item_venue_distance_textView;
            TextView location_item_venue_is_open_textView;

            public VenueViewHolder(View itemView) {
                super(itemView);

                this.locationItem_contenair = (RelativeLayout) itemView.findViewById(R.id.location_item_contenair);
                this.location_item_imgView = (ImageView) itemView.findViewById(R.id.location_item_imgView);
                this.location_item_venue_name_textView = (TextView) itemView.findViewById(R.id.location_item_venue_name_textView);
                this.location_item_venue_adress_textView = (TextView) itemView.findViewById(R.id.location_item_venue_address_textView);
                this.location_item_venue_distance_textView = (TextView) itemView.findViewById(R.id.location_item_venue_distance_textView);
                this.location_item_venue_is_open_textView = (TextView) itemView.findViewById(R.id.location_item_venue_is_open_textView);
            }
        }

        private class VideoOfferViewHolder extends AAH_CustomViewHolder {
            TextView text_video;

            public VideoOfferViewHolder(View v) {
                super(v);
                text_video = (TextView) v.findViewById(R.id.text_video);
            }
        }

        private class ImageOfferViewHolder extends AAH_CustomViewHolder {
            ImageView image;
            TextView text_img;
            View container;

            public ImageOfferViewHolder(View v) {
                super(v);
                image = (ImageView) v.findViewById(R.id.image);
                text_img = (TextView) v.findViewById(R.id.text_img);
                container = v.findViewById(R.id.image_offer_item_container);
            }

        }

        private class FooterViewHolder extends AAH_CustomViewHolder {

            public FooterViewHolder(View itemView) {
                super(itemView);
            }
        }

        private class venueItemHeaderViewHolder extends AAH_CustomViewHolder {
            public venueItemHeaderViewHolder(View itemView) {
                super(itemView);
            }
        }

        /**
         * rootView is the child found by id inside the inflated row, not the row itself, and it is
         * the only part that gets the click listener.
         */
        private class MyRewardsViewHolder extends AAH_CustomViewHolder {
            View rootView;

            public MyRewardsViewHolder(View root) {
                super(root);
                this.rootView = root.findViewById(R.id.all_rewards_item_root_view);
            }
        }

    }

    /**
     * Puts the screen back into its idle state: overlay gone and not clickable, spinner stopped.
     * Calling it with no refresh running just sets that state again.
     */
    @Override
    public void stopRefreshing() {
        venue_list_stumb_view.setClickable(false);
        venue_list_stumb_view.setVisibility(View.GONE);
        swipeContainer.setRefreshing(false);
        swipeContainer.clearAnimation();
    }

    /**
     * Starts a refresh from code. It is skipped while the spinner is already showing, so a running
     * refresh is not started twice. setRefreshing(true) only shows the spinner and does not call
     * the refresh listener, so refresh is called directly.
     */
    @Override
    public void startRefreshing() {
        if (!swipeContainer.isRefreshing()) {
            swipeContainer.setRefreshing(true);
            refresh();
        }
    }
}
