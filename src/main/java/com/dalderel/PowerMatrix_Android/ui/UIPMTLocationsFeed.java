package com.dalderel.PowerMatrix_Android.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalderel.PowerMatrix_Android.model.PMTListItem;

/**
 * Every method is a no-op. The root view is always null, so callers must not attach or inflate it.
 */
final class UIPMTLocationsFeed implements IUIPMTLocationsFeed {


    @Override
    public void init(LayoutInflater inflater, ViewGroup parent) {
        // no UI for now
    }

    @Override
    public View getRootView() {
        return null;  // no UI for now
    }

    @Override
    public void bindData(PMTListItem[] features) {
        // no UI for now
    }
}
