package com.dalderel.PowerMatrix_Android.ui;

/**
 * UI interface for the permission screen
 */

public interface IUIPMTPermission extends IPMTUIView {

	void setListener(IUIPMTPermissionListener listener);

	/**
	 * Raised to ask for the system permission dialog, or when permission is denied.
	 */
	interface IUIPMTPermissionListener {
		void onShowPermissionDialog();

		void onPermissionDenied();
	}

}
