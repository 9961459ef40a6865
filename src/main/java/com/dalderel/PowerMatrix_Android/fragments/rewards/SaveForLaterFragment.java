/*
 * Inflates the inbox layout and returns it unattached, since passing false leaves adding it to the
 * fragment machinery. The fragment keeps no state, reads no arguments and sets no listeners.
 */
package com.dalderel.PowerMatrix_Android.fragments.rewards;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalderel.PowerMatrix_Android.R;

/**
 * Fragment for coupons saved for later use, showing the inbox layout
 */
public class SaveForLaterFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.inbox_layout, container, false);
    }
}
