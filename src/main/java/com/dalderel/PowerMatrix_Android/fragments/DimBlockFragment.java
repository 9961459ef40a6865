/*
 * Supplies a view inflated from the dim block layout, which the host places over other screen
 * content.
 */
package com.dalderel.PowerMatrix_Android.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalderel.PowerMatrix_Android.R;

/**
 * Overlapping fragment that shows the dim block layout over the screen
 */
public class DimBlockFragment extends Fragment {
    private static final String TAG = DimBlockFragment.class.getSimpleName();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false so the fragment manager, not the inflater, adds the view to the
        // container.
        return inflater.inflate(R.layout.dim_block, container, false);

    }
}
