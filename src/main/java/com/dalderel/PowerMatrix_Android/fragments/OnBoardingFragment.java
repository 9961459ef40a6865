/*
 * Runs the onboarding flow: onCreateView builds the onboarding UI and registers this fragment as
 * its listener. The UI then calls back here to request permissions, end the tutorial or exit.
 * Where the flow goes next depends on the embedded flag in DataStorage and on the permission
 * result. The exit paths hand control to the host activity, which must be a LaunchActivity because
 * it is cast to one.
 */
package com.dalderel.PowerMatrix_Android.fragments;

import android.Manifest;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.anthonycr.grant.PermissionsManager;
import com.anthonycr.grant.PermissionsResultAction;
import com.dalderel.PowerMatrix_Android.LaunchActivity;
import com.dalderel.PowerMatrix_Android.ui.IUIPMTOnBoarding;
import com.dalderel.PowerMatrix_Android.ui.UIFactory;
import com.dalderel.PowerMatrix_Android.utils.DataStorage;
import com.dalderel.PowerMatrix_Android.utils.DebugLog;

public class OnBoardingFragment extends Fragment implements IUIPMTOnBoarding.IUIPMTOnBoardingListener {

	IUIPMTOnBoarding onBoardingUI;
	private static final String TAG = "OnBoardingFragment";

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		//inflate UI here
		DebugLog.d(TAG, "Inside onCreateView");
		// The result is cast to IUIPMTOnBoarding, so whatever the factory returns for this name
		// must implement that interface.
		onBoardingUI = (IUIPMTOnBoarding) UIFactory.getInstance().getUI(IUIPMTOnBoarding.class.getSimpleName());
		onBoardingUI.init(inflater, container);
		onBoardingUI.setFragmentManager(getChildFragmentManager());
		onBoardingUI.setListener(this);
		return onBoardingUI.getRootView();
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// This runs after onCreateView, so onBoardingUI is already built and wired when the first
		// page is shown.
		onBoardingUI.showFirstPage();
	}

	@Override
	public void onShowPermissionDialog() {
		// On embedded devices onboarding ends right after the dialog, while other devices move on
		// to the next page whatever the outcome. Only the embedded granted path clears the
		// first-launch flag, so an embedded denial leaves onboarding to show again on the next
		// launch.
		PermissionsManager.getInstance().requestAllManifestPermissionsIfNecessary(getActivity(), new PermissionsResultAction() {
			@Override
			public void onGranted() {
				DebugLog.d(TAG, "Permission granted");
				if (DataStorage.getInstance().isEmbedded(getContext())) {
					DataStorage.getInstance().setIsFirstLaunch(getActivity(), false);
					((LaunchActivity) getActivity()).continueWithPermission();
				} else {
					onBoardingUI.showGetAringPage();
				}
			}

			@Override
			public void onDenied(String permission) {
				DebugLog.d(TAG, "Permission Denied");
				if (DataStorage.getInstance().isEmbedded(getContext())) {
					((LaunchActivity) getActivity()).continueWithoutPermission();
				} else {
					onBoardingUI.showGetAringPage();
				}
			}
		});
	}

	@Override
	public void onTutorialEnd() {
		//set false to not show the onboarding page in the next launch
		DataStorage.getInstance().setIsFirstLaunch(getActivity(), false);
		// Only fine location decides which continue path is taken, even though every manifest
		// permission may have been requested.
		if (PermissionsManager.hasPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
			((LaunchActivity) getActivity()).continueWithPermission();
		} else {
			((LaunchActivity) getActivity()).continueWithoutPermission();
		}
	}

	/**
	 * This is not a framework override, so the host must forward back presses here; the null check
	 * covers calls made before onCreateView has built the UI.
	 */
	public void onBackPressed() {
		if (onBoardingUI != null) {
			onBoardingUI.onBackPressed();
		}
	}

	@Override
	public void onExit() {
		getActivity().finish();
	}

}
