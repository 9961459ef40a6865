/*
 * Drives a locations toolbar made of a search field, a map/list toggle icon and a strip below the
 * toolbar. The strip shows either search filter choices or one status notice about internet,
 * location permission or location services. init inflates the layout, builds the strip's views in
 * code and registers three broadcast receivers. Those receivers, refreshState and the search
 * callbacks all go through showRelevantErrorNotification and closeSubView, which keep the strip's
 * contents in step with the four isShowing flags. The listener hears about user actions as item
 * ids, search-active changes and search queries. init must run before the other calls, and
 * onDestroy releases the receivers.
 */
package com.dalderel.PowerMatrix_Android.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.IdRes;
import android.support.design.widget.AppBarLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.dalderel.PowerMatrix_Android.R;
import com.dalderel.PowerMatrix_Android.utils.ConnectivityStateHelper;
import com.dalderel.PowerMatrix_Android.utils.DebugLog;
import com.dalderel.PowerMatrix_Android.utils.LocationPermissionManager;
import com.dalderel.PowerMatrix_Android.utils.Utils;

/**
 * Reports toolbar clicks and search input to a ToolBarWithSearchListener and keeps the strip below
 * the toolbar showing at most one thing: the filter choices or a single notice.
 */
public class PMTLocationsToolbarUI implements IToolbarUI {

    private static final String TAG = PMTLocationsToolbarUI.class.getSimpleName();

    /**
     * View id given to the separator so the two category buttons can be placed LEFT_OF and
     * RIGHT_OF it.
     */
    @IdRes
    private static final int CATEGORY_SEPARATOR_ID = 121;
    /**
     * View id given to the error icon so the error text can be placed RIGHT_OF it.
     */
    @IdRes
    private static final int ERROR_ICON_ID = 212;

    private ToolBarWithSearchListener listener = null;
    private boolean isInitialized = false;
    private LinearLayout toolbarContainer;
    private Toolbar toolbar;
    private LinearLayout mapIcon;
    private LinearLayout listIcon;
    private LinearLayout toolbar_menu_cancel_search;
    private RelativeLayout subviewContainer;
    /**
     * True after setListState and false after setMapState; while true the map icon is the toggle
     * that is shown, otherwise the list icon, and the search handlers use it to decide which of
     * the two to hide or restore.
     */
    private boolean isMapListToggleIconInMapState = true;
	private SearchView searchView;
	private View stumb_view;
	private EditText editText;

    private View categoriesSeparator;
    private TextView categoryAllBtn;
    private TextView categoryOpenNowBtn;
    /**
     * Selected filter, sent with the query when the keyboard search action fires; false means the
     * All choice.
     */
    private boolean isCategoryShowOnlyOpenNow;

    private TextView errorTextHolder;
    private ImageView errorIconHolder;
    private FrameLayout turnOnBtn;

    /**
     * These flags mirror what is currently attached to subviewContainer; every shouldShow check
     * reads them, and only closeSubView clears them together.
     */
    private boolean isShowingSearchFilters;
    private boolean isShowingNoConnection;
    private boolean isShowingNoLocationPermission;
    private boolean isShowingNoLocationServices;


    private BroadcastReceiver locationServiceStatChangeReceiver;
    private BroadcastReceiver locationPermissionGrantedReceiver;
    private BroadcastReceiver connectivityChangeReceiver;

    @Override
    public void setListener(Listener listener) {
        // The cast means any listener that is not a ToolBarWithSearchListener throws
        // ClassCastException here; null is accepted and every callback checks for it.
        this.listener = (ToolBarWithSearchListener) listener;
    }
    public void init(LayoutInflater inflater, ViewGroup container) {
        // The guard keeps a second call from inflating the layout again and registering the
        // receivers a second time; onDestroy resets it.
        if (!isInitialized) {
            // Inflated without attaching to container; the host gets toolbarContainer through
            // getAppBarAttachedView and attaches it itself.
            View toolbarContentView = inflater.inflate(R.layout.pmt_locations_toolbar, container, false);
			toolbarContainer = (LinearLayout) toolbarContentView.findViewById(R.id.pmt_locations_toolbar_container);
            toolbar = (Toolbar) toolbarContentView.findViewById(R.id.pmt_locations_toolbar_toolbar);
            mapIcon = (LinearLayout) toolbarContentView.findViewById(R.id.toolbar_menu_map);
            listIcon = (LinearLayout) toolbarContentView.findViewById(R.id.toolbar_menu_list);
            toolbar_menu_cancel_search=(LinearLayout)toolbarContentView.findViewById(R.id.toolbar_menu_cancelSearch);
            mapIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null)
                        listener.onToolbarItemSelected(R.id.toolbar_menu_map);
                }
            });
            listIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null)
                        listener.onToolbarItemSelected(R.id.toolbar_menu_list);
                }
            });

            subviewContainer = (RelativeLayout) toolbarContentView.findViewById(R.id.pmt_locations_toolbar_subview);

			// toolbar_menu_cancel_search must be assigned before this call, because initSearchView
			// sets its click listener.
			initSearchView(toolbarContentView);
            initSearchFilterViews(toolbarContentView);
            initErrorNotificationViews(toolbarContentView);
            initTurnOnBtn(toolbarContentView);

            connectivityChangeReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                   // On reconnect, the no-connection notice is dropped and the checks run again,
                   // so a pending permission or location-services notice can take its place. On
                   // loss, the notice is shown only when no error and no search filters are up,
                   // which keeps the error views from being added twice or over the filters.
                   if (isConnectedToInternet()) {
                       if (isShowingNoConnection) {
                           closeSubView();
                           showRelevantErrorNotification();
                       }
                   } else if (shouldShowNoConnectionError()) {
                       showNoConnectionError();
                   }
                }
            };
            // Connectivity changes come as a local broadcast from ConnectivityStateHelper, so this
            // receiver and the permission receiver must be unregistered through
            // LocalBroadcastManager.
            LocalBroadcastManager.getInstance(toolbarContentView.getContext()).registerReceiver(connectivityChangeReceiver, new IntentFilter(ConnectivityStateHelper.ACTION_CONNECTIVITY_CHANGE));

            locationServiceStatChangeReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (shouldShowNoLocationServiceError()) {
                        showNoLocationServiceError();
                    } else if (isShowingNoLocationServices) {
                        closeSubView();
                        showRelevantErrorNotification();
                    }
                }
            };
            // Location mode changes are a system broadcast, so this receiver is registered on the
            // context itself and onDestroy unregisters it with context.unregisterReceiver.
            toolbarContentView.getContext().registerReceiver(locationServiceStatChangeReceiver, new IntentFilter(LocationManager.MODE_CHANGED_ACTION));

            locationPermissionGrantedReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Same pattern as the location-services receiver: show the permission notice
                    // if the strip is free, or, if the notice was up and permission is now
                    // granted, clear it and let the next pending notice show.
                    if (shouldShowNoLocationPermissionError()) {
                        showNoLocationPemissionError();
                    } else if (isShowingNoLocationPermission) {
                        closeSubView();
                        showRelevantErrorNotification();
                    }
                }
            };
            LocalBroadcastManager.getInstance(toolbarContentView.getContext()).registerReceiver(locationPermissionGrantedReceiver, new IntentFilter(LocationPermissionManager.LOCATION_PERMISSION_GRANTED_ACTION));

            isInitialized = true;
        }
    }
    /**
     * Re-checks all three conditions; nothing changes while filters or any notice are already on
     * the strip.
     */
    public void refreshState() {
		showRelevantErrorNotification();
    }
	private void initSearchView(View toolbarContentView) {
		 searchView = (SearchView) toolbarContentView.findViewById(R.id.searchView);
		 stumb_view = toolbarContentView.findViewById(R.id.stumb_view);
		 toolbar_menu_cancel_search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				clearSearchView();
			}
		});
		// Tapping the stub view starts a search: it tells the listener search is active, swaps the
		// visible toggle icon for the cancel item and expands the search view.
		stumb_view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (listener != null) {
					listener.isSearchActive(true);
				}
                toolbar_menu_cancel_search.setVisibility(View.VISIBLE);
				 if(isMapListToggleIconInMapState==true) {
                     mapIcon.setVisibility(View.GONE);
                 }else{
					 listIcon.setVisibility(View.GONE);
				 }
                searchView.onActionViewExpanded();
			}
		});

		searchView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		searchView.setQueryHint(toolbarContentView.getContext().getString(R.string.search_query_hint));
		// When the search view closes, the filters are removed, any pending notice is shown again
		// and the listener gets a null query with the open-now flag off.
		searchView.setOnCloseListener(new SearchView.OnCloseListener() {
			@Override
			public boolean onClose() {
				stumb_view.setVisibility(View.VISIBLE);
                closeSubView();
                showRelevantErrorNotification();
				if (listener != null) {
					listener.onSearchFilter(null, false);
				}
				return false;// so default action close... will happened!
			}
		});

		// The text field inside SearchView has no public accessor, so it is found by the platform
		// resource name and then searched for in the view tree.
		int id = searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
		 editText = (EditText) searchView.findViewById(id);
		 editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			 @Override
			 public void onFocusChange(View view, boolean hasFocus) {
				 // Only gaining focus is handled; clearFocus in setMapState, setListState and the
				 // search action therefore leave the strip and icons as they are.
				 if (hasFocus) {
					 // Guards against adding the filter views a second time, which would throw
					 // because they would already have a parent.
					 if (!isShowingSearchFilters) {
                         showSearchFilterViewsOnSubView();
                     }
					 // The stub view is hidden and the searchView id is reported only when a
					 // listener is set, while the icon swap below always happens.
					 if (listener != null) {
						 listener.isSearchActive(true);
						 stumb_view.setVisibility(View.GONE);
						 listener.onToolbarItemSelected(R.id.searchView);
					 }

					 if(isMapListToggleIconInMapState==true) {
						 mapIcon.setVisibility(View.GONE);
					 }else{
						 listIcon.setVisibility(View.GONE);
					 }
                     toolbar_menu_cancel_search.setVisibility(View.VISIBLE);
				 }
			 }
		 });
		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent) {
				// Only the keyboard search action is handled, and only with a listener set; it
				// submits the text with the current filter, restores the toggle icon, removes the
				// filters and drops focus. Returning false leaves the event unconsumed.
				if(actionId==EditorInfo.IME_ACTION_SEARCH) {
					if (listener != null) {
						listener.isSearchActive(false);
						listener.onSearchFilter(editText.getText().toString(),isCategoryShowOnlyOpenNow);
						toolbar_menu_cancel_search.setVisibility(View.GONE);
						if(isMapListToggleIconInMapState==true) {
							mapIcon.setVisibility(View.VISIBLE);
						}else{
							listIcon.setVisibility(View.VISIBLE);
						}
                        closeSubView();
						searchView.clearFocus();
					}
				}
				return false;
			}
		});

		editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
	}

    /**
     * The separator and category buttons are built once here and are attached only by
     * showSearchFilterViewsOnSubView. The separator is 1dp wide with 20dp margins on each side and
     * centred, and each MATCH_PARENT button is bounded by the separator, so each fills one side of
     * it.
     */
    private void initSearchFilterViews(View toolbarContentView) {
        categoriesSeparator = new View(toolbarContentView.getContext());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(Utils.dpToPx(1), ViewGroup.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        params.rightMargin = params.leftMargin = Utils.dpToPx(20);
        categoriesSeparator.setLayoutParams(params);
        categoriesSeparator.setBackgroundColor(ContextCompat.getColor(toolbarContentView.getContext(), R.color.colorPrimary));
        categoriesSeparator.setId(CATEGORY_SEPARATOR_ID);

        categoryAllBtn = new TextView(toolbarContentView.getContext());
        params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        params.addRule(RelativeLayout.LEFT_OF, CATEGORY_SEPARATOR_ID);
        categoryAllBtn.setLayoutParams(params);
        categoryAllBtn.setText(R.string.search_category_all);
        categoryAllBtn.setGravity(Gravity.CENTER);
        categoryAllBtn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        categoryAllBtn.setTextColor(ContextCompat.getColor(toolbarContentView.getContext(), R.color.colorPrimary));
        categoryAllBtn.setIncludeFontPadding(false);
        // The two buttons act as a pair: the one clicked turns the primary colour, the other turns
        // black and the filter flag follows. The flag is read only when a search is submitted.
        categoryAllBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                categoryOpenNowBtn.setTextColor(Color.BLACK);
                categoryAllBtn.setTextColor(ContextCompat.getColor(categoryAllBtn.getContext(), R.color.colorPrimary));
                isCategoryShowOnlyOpenNow = false;
            }
        });

        categoryOpenNowBtn = new TextView(toolbarContentView.getContext());
        params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        params.addRule(RelativeLayout.RIGHT_OF, CATEGORY_SEPARATOR_ID);
        categoryOpenNowBtn.setLayoutParams(params);
        categoryOpenNowBtn.setText(R.string.search_category_open_now);
        categoryOpenNowBtn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        categoryOpenNowBtn.setTextColor(Color.BLACK);
        categoryOpenNowBtn.setGravity(Gravity.CENTER);
        categoryOpenNowBtn.setIncludeFontPadding(false);
        categoryOpenNowBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                categoryAllBtn.setTextColor(Color.BLACK);
                categoryOpenNowBtn.setTextColor(ContextCompat.getColor(categoryOpenNowBtn.getContext(), R.color.colorPrimary));
                isCategoryShowOnlyOpenNow = true;
            }
        });

        // Starts on All, matching the colours set above.
        isCategoryShowOnlyOpenNow = false;
        isShowingSearchFilters = false;
    }
    /**
     * Builds the shared icon and text used by all three notices; the icon sits 16dp from the left
     * and the text 16dp to the right of the icon.
     */
    private void initErrorNotificationViews(View toolbarContentView) {
        errorIconHolder = new ImageView(toolbarContentView.getContext());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        params.leftMargin = Utils.dpToPx(16);
        errorIconHolder.setLayoutParams(params);
        errorIconHolder.setId(ERROR_ICON_ID);

        errorTextHolder = new TextView(toolbarContentView.getContext());
        params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        params.addRule(RelativeLayout.RIGHT_OF, ERROR_ICON_ID);
        params.leftMargin = Utils.dpToPx(16);
        errorTextHolder.setLayoutParams(params);
        errorTextHolder.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        errorTextHolder.setTextColor(Color.BLACK);

        isShowingNoConnection = false;
        isShowingNoLocationPermission = false;
        isShowingNoLocationServices = false;
    }
    /**
     * A red rounded button, right-aligned with an 8dp margin, holding an icon and then a label 4dp
     * to its right. Its view id is set by the notice that shows it, so the click reports which
     * notice it belongs to.
     */
    private void initTurnOnBtn(View toolbarContentView) {
        turnOnBtn = new FrameLayout(toolbarContentView.getContext());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.rightMargin = Utils.dpToPx(8);
        turnOnBtn.setLayoutParams(params);
        turnOnBtn.setBackgroundResource(R.drawable.red_rounded_rec_bg);
        LinearLayout turnOnBtnContent = new LinearLayout(toolbarContentView.getContext());
        turnOnBtnContent.setOrientation(LinearLayout.HORIZONTAL);
        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        frameParams.gravity = Gravity.CENTER;
        turnOnBtnContent.setLayoutParams(frameParams);
        TextView turnOnBtnText = new TextView(toolbarContentView.getContext());
        LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        linearParams.gravity = Gravity.CENTER_VERTICAL;
        linearParams.leftMargin = Utils.dpToPx(4);
        turnOnBtnText.setLayoutParams(linearParams);
        turnOnBtnText.setText(R.string.turn_on);
        turnOnBtnText.setTextColor(Color.WHITE);
        turnOnBtnText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        turnOnBtnText.setGravity(Gravity.CENTER);
        ImageView turnOnBtnIcon = new ImageView(toolbarContentView.getContext());
        linearParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        linearParams.gravity = Gravity.CENTER_VERTICAL;
        turnOnBtnIcon.setLayoutParams(linearParams);
        turnOnBtnIcon.setImageResource(R.drawable.checked_circle);
        turnOnBtnContent.addView(turnOnBtnIcon);
        turnOnBtnContent.addView(turnOnBtnText);
        turnOnBtn.addView(turnOnBtnContent);
        turnOnBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DebugLog.d(TAG, "Turn on clicked");
                if (listener != null) {
                    // Reports TURN_ON_LOCATION_SERV_ID or TURN_ON_LOC_PERMISSION_ID, whichever the
                    // last location notice set on the button.
                    listener.onToolbarItemSelected(turnOnBtn.getId());
                }
            }
        });
    }

    /**
     * Picks one notice in order connection, permission, services. Example: offline with no
     * permission shows only the connection notice; when the connection returns, the connectivity
     * receiver clears it and this runs again, now showing the permission notice.
     */
    private void showRelevantErrorNotification() {
        if (shouldShowNoConnectionError()) {
            showNoConnectionError();
        } else if (shouldShowNoLocationPermissionError()) {
            showNoLocationPemissionError();
        } else if (shouldShowNoLocationServiceError()) {
            showNoLocationServiceError();
        }
    }
    /**
     * All three checks need the strip to be free of filters and of any notice, so a notice is
     * never added on top of another.
     */
    private boolean shouldShowNoConnectionError() {
        return !isShowingSearchFilters && !isShowingError() && !isConnectedToInternet();
    }
    private boolean shouldShowNoLocationServiceError() {
        return !isShowingSearchFilters && !isShowingError() && isLocationServiceOff();
    }
    private boolean shouldShowNoLocationPermissionError() {
        return !isShowingSearchFilters && !isShowingError() && isLocationPermissionOff();
    }
    /**
     * A network that is still connecting counts as connected; no active network counts as offline.
     */
    private boolean isConnectedToInternet() {
        ConnectivityManager cm = (ConnectivityManager) toolbar.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null &&
                activeNetwork.isConnectedOrConnecting();
    }
    private boolean isLocationServiceOff() {
        // If the LOCATION_MODE setting cannot be read, the default of LOCATION_MODE_OFF makes this
        // report services as off.
        return  Settings.Secure.getInt(toolbarContainer.getContext().getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF) == Settings.Secure.LOCATION_MODE_OFF;
    }
    private boolean isLocationPermissionOff() {
        // Counts permission as present when any location permission is granted.
        return !LocationPermissionManager.getInstance().hasAnyPermissionGranted(toolbarContainer.getContext());
    }

    /**
     * The error views, the filter views and the turn-on button are single instances reused across
     * shows. Adding one that is still attached to the container throws, so every show path expects
     * the container to have been emptied first. This method clears it, with its error flags, only
     * when an error is showing.
     */
    private void showSearchFilterViewsOnSubView() {
        if (isShowingError()) {
            closeSubView();
        }
        // With this flag set every shouldShow check is false, so the receivers leave the filters
        // alone until closeSubView runs.
        isShowingSearchFilters = true;
        subviewContainer.addView(categoriesSeparator);
        subviewContainer.addView(categoryAllBtn);
        subviewContainer.addView(categoryOpenNowBtn);
        subviewContainer.setVisibility(View.VISIBLE);
    }
    private void showNoConnectionError() {
        // Unlike the two location notices, this one shows the icon and has no turn-on button.
        isShowingNoConnection = true;
        errorIconHolder.setImageResource(R.drawable.ic_no_internet);
        errorIconHolder.setVisibility(View.VISIBLE);
        errorTextHolder.setText(R.string.toolbar_notify_no_internet);
        subviewContainer.addView(errorIconHolder);
        subviewContainer.addView(errorTextHolder);
        subviewContainer.setVisibility(View.VISIBLE);
    }
    private void showNoLocationServiceError() {
        isShowingNoLocationServices = true;
        // The icon is hidden but still attached next to the text, whose RIGHT_OF rule refers to
        // it.
        errorIconHolder.setVisibility(View.GONE);
        errorTextHolder.setText(R.string.toolbar_notify_no_location_services);
        subviewContainer.addView(errorIconHolder);
        subviewContainer.addView(errorTextHolder);
        // id reported to the listener when the button is clicked
        turnOnBtn.setId(TURN_ON_LOCATION_SERV_ID);
        subviewContainer.addView(turnOnBtn);
        subviewContainer.setVisibility(View.VISIBLE);
    }
    private void showNoLocationPemissionError() {
        isShowingNoLocationPermission = true;
        errorIconHolder.setVisibility(View.GONE);
        errorTextHolder.setText(R.string.toolbar_notify_no_location_permission);
        subviewContainer.addView(errorIconHolder);
        subviewContainer.addView(errorTextHolder);
        // id reported to the listener when the button is clicked
        turnOnBtn.setId(TURN_ON_LOC_PERMISSION_ID);
        subviewContainer.addView(turnOnBtn);
        subviewContainer.setVisibility(View.VISIBLE);
    }

    private boolean isShowingError() {
        return isShowingNoConnection || isShowingNoLocationPermission || isShowingNoLocationServices;
    }

	/**
	 * Returns the toolbar to its non-search state and sends the listener an empty query with the
	 * open-now flag off. It empties the strip but does not call showRelevantErrorNotification, so
	 * a pending notice reappears only on the next receiver event or refreshState.
	 */
	public void clearSearchView(){
		closeSubView();
		searchView.onActionViewCollapsed();
		toolbar_menu_cancel_search.setVisibility(View.GONE);
        stumb_view.setVisibility(View.VISIBLE);
		if(isMapListToggleIconInMapState==true) {
			mapIcon.setVisibility(View.VISIBLE);
		}else{
			listIcon.setVisibility(View.VISIBLE);
		}
		if (listener != null) {
			listener.isSearchActive(false);
			listener.onSearchFilter("",false);
		}
		searchView.clearFocus();
	}
    /**
     * The only method that detaches the strip's views and resets all four flags together; each
     * show method assumes it ran first, since re-adding a still-attached view throws.
     */
    private void closeSubView() {
        subviewContainer.setVisibility(View.GONE);
        subviewContainer.removeAllViews();

        isShowingNoConnection = false;
        isShowingNoLocationPermission = false;
        isShowingNoLocationServices = false;
        isShowingSearchFilters = false;
    }

    @Override
    public void bindData(Bundle data) {
        if (isInitialized) {
            String title = data.getString(TITLE_KEY);
            toolbar.setTitle(title);
        } else {
            DebugLog.e(TAG, "Not ready for data binding - probably init wasn't called");
        }
    }
    /**
     * No behaviour is attached to app bar scrolling.
     */
    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {

    }
    @Override
    public View getAppBarAttachedView() {
        return toolbarContainer;
    }
    @Override
    public Toolbar getToolbarView() {
        return toolbar;
    }
    /**
     * Drops the listener and the init guard, then unregisters each receiver the same way it was
     * registered. context.unregisterReceiver throws IllegalArgumentException for a receiver that
     * is not registered, so this should run once per init.
     */
    @Override
    public void onDestroy() {
        listener = null;
        isInitialized = false;
        if (toolbarContainer != null) {
            Context context = toolbarContainer.getContext();
            context.unregisterReceiver(locationServiceStatChangeReceiver);
            LocalBroadcastManager.getInstance(context).unregisterReceiver(locationPermissionGrantedReceiver);
            LocalBroadcastManager.getInstance(context).unregisterReceiver(connectivityChangeReceiver);
        } else {
            DebugLog.w(TAG, "No ui context - cannot free receivers");
        }
    }

    /**
     * STATE_LIST selects the list state and STATE_MAP the map state. Any other value is only
     * logged.
     */
    public void setState(int state) {
        switch (state) {
            case STATE_LIST:
                setListState();
                break;
            case STATE_MAP:
                setMapState();
                break;
            default:
                DebugLog.e(TAG, "We should not be here");
                break;
        }
    }


    /**
     * Clears search focus, then shows the list icon as the toggle and hides the map icon.
     */
    private void setMapState() {
        searchView.clearFocus();
        editText.clearFocus();
        isMapListToggleIconInMapState = false;
		mapIcon.setVisibility(View.GONE);
		listIcon.setVisibility(View.VISIBLE);
    }

    /**
     * Clears search focus, then shows the map icon as the toggle and hides the list icon.
     */
    private void setListState() {
        searchView.clearFocus();
        editText.clearFocus();
        isMapListToggleIconInMapState = true;
        listIcon.setVisibility(View.GONE);
		mapIcon.setVisibility(View.VISIBLE);
    }
}
