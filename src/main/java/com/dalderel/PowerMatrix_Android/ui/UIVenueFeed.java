/*
 * Builds a venue screen with a pull-to-refresh list of offers and three action buttons: visit us,
 * navigate and check in. The list always begins with a rewards header and ends with a footer. init
 * must run first, because it inflates the layout and creates the adapter that setListener later
 * writes into. A refresh, started by a swipe or by refresh(), shows the stub overlay and asks the
 * listener for data. bindData then hides the overlay, stops the spinner and rebuilds the list.
 * bindVenueDetailsData enables each button only when its data is present and the device is online.
 */
package com.dalderel.PowerMatrix_Android.ui;

import android.app.Activity;
import android.content.Context;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allattentionhere.autoplayvideos.AAH_CustomRecyclerView;
import com.allattentionhere.autoplayvideos.AAH_CustomViewHolder;
import com.allattentionhere.autoplayvideos.AAH_VideosAdapter;
import com.dalderel.PowerMatrix_Android.R;
import com.dalderel.PowerMatrix_Android.cloud.ResVenueOffers;
import com.dalderel.PowerMatrix_Android.model.IPMTFeedItem;
import com.dalderel.PowerMatrix_Android.model.MyRewardsListItem;
import com.dalderel.PowerMatrix_Android.model.PMTVenueDetails;
import com.dalderel.PowerMatrix_Android.utils.ConnectivityStateHelper;
import com.dalderel.PowerMatrix_Android.utils.DataStorage;
import com.dalderel.PowerMatrix_Android.utils.DebugLog;
import com.dalderel.PowerMatrix_Android.utils.Utils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

final class UIVenueFeed implements IUIVenueFeed {
    private static final String TAG = UIVenueFeed.class.getSimpleName();

    private View rootView;
    private SwipeRefreshLayout swipeContainer;
    /**
     * Shown and made clickable while a refresh is pending, and hidden again by bindData, so it
     * covers the list only between a data request and its result.
     */
    private View venue_details_stumb_view;
    private AAH_CustomRecyclerView recyclerView;
    private LinearLayout navigateBtn, checkinBtn, visitusBtn;
    private TextView navigateBtnText, checkinBtnText, visitUsBtnText;
    /**
     * Created in init; setListener writes its listener field, so setListener must not be called
     * before init.
     */
    private VenueDetailsAdapter adapter;
    private IUIVenueFeedListener listener;

    @Override
    public void init(LayoutInflater inflater, ViewGroup container) {
        // Inflated with attachToRoot false; the caller gets the view through getRootView and
        // attaches it itself.
        rootView = inflater.inflate(R.layout.venue_details, container, false);
        swipeContainer = (SwipeRefreshLayout) rootView.findViewById(R.id.venue_details_swiperefresh);
        venue_details_stumb_view = rootView.findViewById(R.id.venue_details_stumb_view);
        // The swipe gesture already shows the spinner, so only the overlay is turned on here. If
        // no listener is set yet, nothing is requested, and the overlay and spinner stay until
        // bindData runs.
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                venue_details_stumb_view.setClickable(true);
                venue_details_stumb_view.setVisibility(View.VISIBLE);
                if (listener != null) {
                    listener.getData(true, true);
                }
             }
        });
        recyclerView = (AAH_CustomRecyclerView) rootView.findViewById(R.id.venue_details_recyclerview);
        recyclerView.setCheckForMp4(false);
        recyclerView.setPlayOnlyFirstVideo(true);
        // Uses the layout manager below, which logs and skips an IndexOutOfBoundsException during
        // layout instead of letting it propagate.
        recyclerView.setLayoutManager(new WrapContentLinearLayoutManager(inflater.getContext()));
        // Fixed size tells the RecyclerView that item changes do not resize the view itself, so it
        // can skip a full relayout of its parent.
        recyclerView.setHasFixedSize(true);
        // Keeps up to 15 off-screen rows bound before they go to the shared recycled pool.
        recyclerView.setItemViewCacheSize(15);

        adapter = new VenueDetailsAdapter(inflater.getContext());
        recyclerView.setAdapter(adapter);
        navigateBtn = (LinearLayout) rootView.findViewById(R.id.venue_details_nav_btn);
        // Each button only forwards to the listener; whether it can be tapped at all is decided in
        // bindVenueDetailsData.
        navigateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DebugLog.d(TAG, "Nav clicked");
                if (null != listener) {
                    listener.onNavigate();
                }
            }
        });
        navigateBtnText = (TextView) navigateBtn.findViewById(R.id.venue_details_nav_btn_text);

        checkinBtn = (LinearLayout) rootView.findViewById(R.id.venue_details_check_in_btn);
        checkinBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DebugLog.d(TAG, "Check in clicked");
                if (null != listener) {
                    listener.onFBCheckIn();
                }
            }
        });
		checkinBtnText = (TextView) checkinBtn.findViewById(R.id.venue_details_check_in_btn_text);
        visitusBtn = (LinearLayout) rootView.findViewById(R.id.venue_details_visit_us_btn);
        visitusBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DebugLog.d(TAG, "Visit us clicked");
                if (null != listener) {
                    listener.onShowWebPage();
                }
            }
        });
        
        visitUsBtnText = (TextView) visitusBtn.findViewById(R.id.venue_details_visit_us_btn_text);
    }

    @Override
    public View getRootView() {
        return rootView;
    }

    @Override
    public void setListener(IUIVenueFeedListener listener) {
        this.listener = listener;
        // The adapter gets the same listener so that row taps (offers, videos, rewards header)
        // reach it as well as button taps.
        adapter.listener = this.listener;
    }

    @Override
    public void bindData(List<ResVenueOffers.VenueOffer> offers) {
        // First of all - stop refresh mechanism if active
        swipeContainer.setRefreshing(false);
        venue_details_stumb_view.setClickable(false);
        venue_details_stumb_view.setVisibility(View.GONE);

        // Drops holders pooled for the old data, so rows for the new list are created rather than
        // reused from a previous bind.
        recyclerView.getRecycledViewPool().clear();

        // The list is rebuilt from scratch, and index 0 is always the rewards header. With null
        // offers the adapter still shows two rows: the header and the footer.
        adapter.venueOfferList.clear();
        
        // Showing the header
        adapter.venueOfferList.add(new MyRewardsListItem());
        adapter.notifyDataSetChanged();
        
        // Null offers means no data, so only the header and footer remain and a hint is shown.
        // setDuration overrides LENGTH_LONG with 5000 ms.
        if (offers == null) {
            try {
				// Snackbar.make throws when it can find no suitable parent for rootView; the catch
				// keeps bindData from failing in that case.
				Snackbar.make(rootView, R.string.pull_to_refresh, Snackbar.LENGTH_LONG).setDuration(5000).show();
			} catch (Exception e) {
				e.printStackTrace();
			}
        } else {
        	// Offers follow the header. For example, 3 offers give a list of size 4, getItemCount
        	// returns 5, and the footer sits at position 4.
        	adapter.venueOfferList.addAll(offers);
        	adapter.notifyDataSetChanged();
            // The two scrolls cancel out, so the position is unchanged, but the view still goes
            // through a scroll pass after the new data is set.
            recyclerView.smoothScrollBy(0, 1);
            recyclerView.smoothScrollBy(0, -1);
        }
    }

    @Override
    public void bindVenueDetailsData(PMTVenueDetails venueDetails) {
    	// A null venue disables all three buttons. Details that are present but not valid leave
    	// the buttons exactly as they were.
    	if (null != venueDetails) {
    		// Connectivity is checked separately for each button, so being offline disables all
    		// three even when their data is present.
    		ConnectivityStateHelper connectivityStateHelper = new ConnectivityStateHelper(swipeContainer.getContext());
        	if (venueDetails.isValid()) {
        		// First button
        		if (!TextUtils.isEmpty(venueDetails.getVenuePageURL()) && connectivityStateHelper.isConnectedToInternet()) {
        			visitusBtn.setEnabled(true);
        			visitUsBtnText.setEnabled(true);
        			visitusBtn.setClickable(true);
        		} else {
        			visitusBtn.setEnabled(false);
        			visitUsBtnText.setEnabled(false);
        			visitusBtn.setClickable(false);
        		}
        		// Second button
        		if (!isInVenue(venueDetails) && connectivityStateHelper.isConnectedToInternet()) {
        			navigateBtn.setEnabled(true);
        			navigateBtnText.setEnabled(true);
        			navigateBtn.setClickable(true);
        		} else {
        			navigateBtn.setEnabled(false);
        			navigateBtnText.setEnabled(false);
        			navigateBtn.setClickable(false);
        		}
        		// Third Button
        		if (!TextUtils.isEmpty(venueDetails.getFbChekInID()) && connectivityStateHelper.isConnectedToInternet()) {
        			checkinBtn.setEnabled(true);
        			checkinBtnText.setEnabled(true);
        			checkinBtn.setClickable(true);
        		} else {
        			checkinBtn.setEnabled(false);
        			checkinBtnText.setEnabled(false);
        			checkinBtn.setClickable(false);
        		}
        	}
    	} else {
    		// Disable Buttons
			visitusBtn.setEnabled(false);
			visitUsBtnText.setEnabled(false);
			visitusBtn.setClickable(false);
			navigateBtn.setEnabled(false);
			navigateBtnText.setEnabled(false);
			navigateBtn.setClickable(false);
			checkinBtn.setEnabled(false);
			checkinBtnText.setEnabled(false);
			checkinBtn.setClickable(false);
    	}
    }

	private boolean isInVenue(final PMTVenueDetails venueDetails) {
		// Calls equals on the venue's location id against the id kept in DataStorage; a match
		// means the user is at this venue.
		return venueDetails.getLocationID().equals(DataStorage.getInstance().getCurrentLocationId(rootView.getContext()));
	}
    
    @Override
    public void setActivity(Activity activity) {
        recyclerView.setActivity(activity);
    }

    @Override
    public void refresh() {
    	// Ignored while a refresh is already running, so getData is not requested twice. Unlike a
    	// swipe, with no listener it changes nothing, so neither spinner nor overlay is left on.
    	if (!swipeContainer.isRefreshing()) {
    		if (null != listener) {
    			swipeContainer.setRefreshing(true);
    			venue_details_stumb_view.setClickable(true);
    			venue_details_stumb_view.setVisibility(View.VISIBLE);
    			listener.getData(true, true);
    		}
    	}
    }

    /**
     * A LinearLayoutManager that catches an IndexOutOfBoundsException raised while laying out
     * children, logs it and abandons that layout pass.
     */
    private static class WrapContentLinearLayoutManager extends LinearLayoutManager {
        public WrapContentLinearLayoutManager(Context context) {
            super(context);
        }

        @Override
        public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
            try {
                super.onLayoutChildren(recycler, state);
            } catch (IndexOutOfBoundsException e) {
                DebugLog.e(TAG, "meet a IOOBE in RecyclerView");
            }
        }
    }

    private static class VenueDetailsAdapter extends AAH_VideosAdapter {
        /**
         * Holds the header and the offers. The footer is never stored; it is the position equal to
         * this list's size.
         */
        private List<IPMTFeedItem> venueOfferList;
        /**
         * Must not equal any type returned by getItemType, or the footer and that item type would
         * be confused in onCreateViewHolder and getItemViewType.
         */
        private static final int FOOTER_TYPE = 138;
        Context context;
        /**
         * Assigned by UIVenueFeed.setListener and null until then, which is why every click
         * handler checks it.
         */
        IUIVenueFeedListener listener;

        private VenueDetailsAdapter(Context context) {
            venueOfferList = new ArrayList<>();
            this.context = context;
        }

        @Override
        public AAH_CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Each view type has its own layout and holder class. Any type not handled here gets a
            // null holder.
            AAH_CustomViewHolder holder;
            switch (viewType) {
                // My rewards header
                case IPMTFeedItem.ALL_MY_REWARDS: {
                    View v = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.all_rewards_item, parent, false);
                    holder = new MyRewardsViewHolder(v);
                    break;
                }

                // Image offer
                case IPMTFeedItem.OFFER_IMAGE: {
                    View v = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.image_offer_item, parent, false);
                    holder = new ImageViewHolder(v);
                    break;
                }

                // Video offer
                case IPMTFeedItem.OFFER_VIDEO: {
                    View v = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.video_offer_item, parent, false);
                    holder = new VideoViewHolder(v);
                    break;
                }

                case FOOTER_TYPE: {
                    View v = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.feed_footer, parent, false);
                    holder = new FooterViewHolder(v);
                    break;
                }

                default:
                    holder = null;
                    break;
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(final AAH_CustomViewHolder holder, int position) {
            if (IPMTFeedItem.OFFER_IMAGE == getItemViewType(position)
                    || IPMTFeedItem.OFFER_VIDEO == getItemViewType(position)) {
                // Offer items must be VenueOffer instances or this cast fails. The footer
                // position never reaches this line, so get() stays in range.
                final ResVenueOffers.VenueOffer venueOffer = (ResVenueOffers.VenueOffer) venueOfferList.get(position);
                if (IPMTFeedItem.OFFER_IMAGE == getItemViewType(position)) {
                    DebugLog.d(TAG, "Binding for an image type offer");
                    // The offer's resource URL is run through the image formatter. An empty result
                    // takes the placeholder branch below.
                    String url = Utils.formatCloudinaryUrlForOfferImage(venueOffer.getResUrl());
                    if (!TextUtils.isEmpty(url)) {
                        ImageViewHolder imageHolder = (ImageViewHolder) holder;
                        imageHolder.setImageUrl(url);
                        // Picasso shows the placeholder while loading and keeps it if the load
                        // fails.
                        Picasso.with(context).load(imageHolder.getImageUrl()).error(R.drawable.place_holder)
                                .placeholder(R.drawable.place_holder).into(imageHolder.getAAH_ImageView());
                    } else {
                        ImageViewHolder imageHolder = (ImageViewHolder) holder;
                        // With no image URL, the placeholder is set as the background. A load still
                        // pending for this recycled row is cancelled and its image cleared, so the
                        // placeholder shows instead of another offer's picture.
                        imageHolder.getAAH_ImageView().setBackground(ContextCompat.getDrawable(this.context, R.drawable.place_holder));
                        Picasso.with(context).cancelRequest(imageHolder.getAAH_ImageView());
                        imageHolder.getAAH_ImageView().setImageDrawable(null);
                    }
                    
                    ImageViewHolder imageViewHolder = (ImageViewHolder) holder;
                    
                    imageViewHolder.text_img.setText(venueOffer.getTextContent());
                    
                    // Rebound on every bind, so a reused row always reports the offer it currently
                    // shows.
                    imageViewHolder.container.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (null != listener) {
                                listener.onItemChosen(venueOffer);
                            }
                        }
                    });
                } else {
                    DebugLog.d(TAG, "Binding for a video type offer");
                    final VideoViewHolder videoHolder = (VideoViewHolder) holder;

                    // Video rows are marked not recyclable, so each keeps its own holder instead
                    // of being handed to another position.
                    videoHolder.setIsRecyclable(false);
                    videoHolder.text_video.setText(venueOffer.getTextContent());
                    videoHolder.text_video.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            if (null != listener) {
                                listener.onItemChosen(venueOffer);
                            }
                        }
                    });
                    String videoUrl = Utils.formatUrlCloudinaryFeedVideo(venueOffer.getResUrl());
                    if (!TextUtils.isEmpty(videoUrl)) {
                        videoHolder.setVideoUrl(videoUrl);
                        // The thumbnail URL is the video URL with every "mp4" replaced by "jpg",
                        // so ".../clip.mp4" becomes ".../clip.jpg"; any other "mp4" in the URL is
                        // replaced too.
                        videoHolder.setImageUrl(new String(videoUrl.replace("mp4", "jpg")));
                        Picasso.with(context).load(videoHolder.getImageUrl()).error(R.drawable.place_holder)
                                .placeholder(R.drawable.place_holder).into(videoHolder.getAAH_ImageView());

                    } else {
                        // Without a video URL, only the placeholder background is set, and no
                        // video URL is given to the holder in this bind.
                        videoHolder.getAAH_ImageView().setBackground(ContextCompat.getDrawable(this.context, R.drawable.place_holder));
                    }

                    // Tapping the video area pauses this holder's playback before the listener is
                    // told, so playback does not continue behind whatever the listener opens.
                    holder.getAah_vi().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((VideoViewHolder) holder).pauseVideo();
                            if (null != listener) {
                                listener.onVideoClicked(venueOffer);
                            }
                        }
                    });
                }

            } else if (IPMTFeedItem.ALL_MY_REWARDS == getItemViewType(position)) {
                // The header row has no data to bind; only its tap handler is attached, reporting
                // a request for all rewards.
                DebugLog.d(TAG, "This is my rewards button - set click event");
                MyRewardsViewHolder myRewardsViewHolder = (MyRewardsViewHolder) holder;
                myRewardsViewHolder.rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DebugLog.d(TAG, "My rewards got clicked");
                        if (null != listener) {
                            listener.onMyAllRewardsClicked();
                        }
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            // One is added for the footer only when the list is non-empty. After any bindData the
            // list holds at least the header, so the count is at least 2; before the first bind it
            // is 0.
            int size = venueOfferList.size();
            if (size > 0) {
                DebugLog.d(TAG, "Add 1 for footer view");
                size++;
            }
            return size;
        }

        @Override
        public int getItemViewType(int position) {
            int result;
            // For example, with 4 stored items positions 0 to 3 come from the list and position 4
            // is the footer, so get() is never called past the end.
            if (position == venueOfferList.size()) {
                result = FOOTER_TYPE;
            } else {
                IPMTFeedItem item = venueOfferList.get(position);
                result = item.getItemType();
            }
            return result;
        }

        // Called when no longer on screen
        // -- Needed so only item being viewed actively plays.
        @Override
        public void onViewDetachedFromWindow(final AAH_CustomViewHolder holder) {
            // The base class's detach handling runs only for offer rows; header and footer holders
            // bypass it.
            if (holder instanceof ImageViewHolder || holder instanceof VideoViewHolder) {
                super.onViewDetachedFromWindow(holder);
            } else {
                DebugLog.d(TAG, "No need to handle detach for feed's footer or header");
            }
        }

        @Override
        public void onViewRecycled(final AAH_CustomViewHolder holder) {
            // As with detach, only image and video holders go through the base class's recycle
            // handling.
            if (holder instanceof ImageViewHolder || holder instanceof VideoViewHolder) {
                super.onViewRecycled(holder);
            } else {
                DebugLog.d(TAG, "No need to handle detach for feed's footer or header");
            }
        }

        /**
         * Holds the caption view for a video offer. Its thumbnail image and video URL go through
         * the base holder's accessors.
         */
        private class VideoViewHolder extends AAH_CustomViewHolder {

            TextView text_video;
            boolean isMuted;

            public VideoViewHolder(View itemView) {
                super(itemView);
                text_video = (TextView) itemView.findViewById(R.id.text_video);
            }
        }

        /**
         * Holds the caption and the tap target for an image offer. Binding draws the picture
         * through getAAH_ImageView.
         */
        private class ImageViewHolder extends AAH_CustomViewHolder {
            ImageView image;
            TextView text_img;
            View container;
            public ImageViewHolder(View itemView) {
                super(itemView);
                image = (ImageView) itemView.findViewById(R.id.image);
                text_img = (TextView) itemView.findViewById(R.id.text_img);
                container = itemView.findViewById(R.id.image_offer_item_container);
            }
        }

        /**
         * Has no views of its own; it only gives the feed_footer layout a holder.
         */
        private class FooterViewHolder extends AAH_CustomViewHolder {
            public FooterViewHolder(View itemView) {
                super(itemView);
            }
        }

        /**
         * The root view found here is the tap target bound in onBindViewHolder for the header row.
         */
        private class MyRewardsViewHolder extends AAH_CustomViewHolder {
            /** The Root view. */
            View rootView;

            public MyRewardsViewHolder(View itemView) {
                super(itemView);
                rootView = itemView.findViewById(R.id.all_rewards_item_root_view);
            }
        }
    }
}
