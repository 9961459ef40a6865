/*
 * Contract for a toolbar component that also receives app bar offset changes, because it extends
 * AppBarLayout.OnOffsetChangedListener. Callers init it, set a Listener and fill it through
 * bindData, using the string keys below as Bundle keys. setState switches it between STATE_LIST
 * and STATE_MAP.
 */
package com.dalderel.PowerMatrix_Android.ui;

import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public interface IToolbarUI extends AppBarLayout.OnOffsetChangedListener{
    String TITLE_KEY = "titlek";
    String VENUE_ADDRESS_KEY = "vaddressk";
    String VENUE_NAME_KEY = "vnamek";
    String VENUE_BG_IMG_URL_KEY = "vbgimgk";
    String VENUE_LOCATION_ID = "vlocationk";
    String VENUE_DISTANCE = "vdistancek";
    String VENUE_IS_OPEN_NOW = "visopennowk";
    @IdRes int TURN_ON_LOCATION_SERV_ID = 420;
    @IdRes int TURN_ON_LOC_PERMISSION_ID = 421;
    @IdRes int REFETCH_VENUE_DETAILS = 422;

    int STATE_LIST = 1;
    int STATE_MAP = 2;

    void init(LayoutInflater inflater, ViewGroup container);

    void setListener(Listener listener);

    Toolbar getToolbarView();

    View getAppBarAttachedView();

    void refreshState();

    void bindData(Bundle bundle);

    void onDestroy();

    void setState(int state);

    interface Listener{
        void onToolbarItemSelected(int id);
    }

    interface ToolBarWithSearchListener extends Listener{
        void onSearchFilter(String query, boolean focus);
        void isSearchActive(boolean focus);
    }
}
