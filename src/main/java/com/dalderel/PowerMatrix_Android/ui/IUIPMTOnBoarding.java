package com.dalderel.PowerMatrix_Android.ui;

import android.support.v4.app.FragmentManager;

/**
 * UI interface for the onboarding screens.
 */

public interface IUIPMTOnBoarding extends IPMTUIView {

	/**
	 * The listener receives the events declared in IUIPMTOnBoardingListener.
	 */
	public void setListener(IUIPMTOnBoardingListener l);

	public void setFragmentManager(FragmentManager fragmentManager);

	/**
	 * Resets this fragment UI to first's page.
	 */
	public void showFirstPage();

	public void showGetAringPage();

	void onBackPressed();

	/**
	 * Raised for a permission dialog request, for the end of the tutorial, or for exit.
	 */
	interface IUIPMTOnBoardingListener {
		void onShowPermissionDialog();

		void onTutorialEnd();

		void onExit();
	}

}
