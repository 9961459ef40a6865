package com.dalderel.PowerMatrix_Android.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Common parent interface for all UI interfaces. Added to enforce having init method.
 */

public interface IPMTUIView {

	/**
	 * Initialize UI. Inflate layouts etc.
	 * @param inflater we requires to init rootView
	 * @param container we requires to init rootView
	 */
	void init(LayoutInflater inflater, ViewGroup container);

	/**
	 * Gets rootView of this holder. rootView is set when {@link #init(LayoutInflater, ViewGroup)} is
	 * called.
	 * @return the root view
	 */
	View getRootView();

}
