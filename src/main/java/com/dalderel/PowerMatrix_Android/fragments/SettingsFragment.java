/*
 * Builds the settings screen: a switch showing whether a birth date is stored, and a log-out
 * entry. Turning the switch on opens AgeRestrictionDialogFragment with this fragment as its
 * callback. onDateEntered then stores the date, reports it to Localytics and resyncs the switch,
 * while turning the switch off clears the stored date. Log-out is enabled only when
 * AppLoginManager reports a logged-in state; it asks for confirmation through
 * GenericDialogFragment, then logs out and navigates back.
 */
package com.dalderel.PowerMatrix_Android.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.dalderel.PowerMatrix_Android.R;
import com.dalderel.PowerMatrix_Android.WebContentActivity;
import com.dalderel.PowerMatrix_Android.utils.AppLoginManager;
import com.dalderel.PowerMatrix_Android.utils.DataStorage;
import com.dalderel.PowerMatrix_Android.utils.DebugLog;
import com.dalderel.PowerMatrix_Android.utils.LocalyticsManager;
import com.dalderel.PowerMatrix_Android.utils.Utils;

import java.util.Date;

public class SettingsFragment extends Fragment implements AgeRestrictionDialogFragment.CallbackListener {

	private static final String TAG = "SettingsFragment";
	private SwitchCompat switchWidget;
	private TextView logOut;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.setting_fragment_layout, container, false);
		LocalyticsManager.tagScreen(getContext().getApplicationContext(), LocalyticsManager.SETTINGS);
		initUI(rootView);
		return rootView;
	}

	private void initUI(View view) {
		switchWidget = (SwitchCompat) view.findViewById(R.id.settings_fragment_switch);
		// The initial state is set before the listener is attached, so it neither opens the dialog
		// nor clears the stored date.
		switchWidget.setChecked(isAgeValidated());
		switchWidget.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean state) {
				if (state) {
					showAgeValidation();
				} else {
					removeAgeValidated();
				}
			}
		});

		logOut = (TextView) view.findViewById(R.id.settings_fragment_log_out);
		logOut.setText(getString(R.string.logout));
		// The enabled state is read once, when the view is built.
		updateLogOutTV();
		logOut.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Login is checked again at click time, so the confirmation opens only while a
				// user is logged in.
				if (isLogged()) {
					showLogoutConfirmation();
				}
			}
		});
	}

	/**
	 * Age counts as validated whenever any non-empty birth date is stored; the date itself is not
	 * examined here.
	 */
	private boolean isAgeValidated() {
		String dateOfBirth = DataStorage.getInstance().getUserDateOfBirth(getActivity());
		return !TextUtils.isEmpty(dateOfBirth);
	}

	private void showLogoutConfirmation() {

		GenericDialogFragment dialogFragment = new GenericDialogFragment();
		Bundle bundle = new Bundle();
		bundle.putString(GenericDialogFragment.TITLE_KEY, getString(R.string.logout_confirm_dialog_title));
		bundle.putString(GenericDialogFragment.MSG_KEY, getString(R.string.logout_confirm_dialog_message));
		bundle.putString(GenericDialogFragment.POS_BTN_KEY, getString(R.string.logout_confirm_dialog_accept_btn));
		bundle.putString(GenericDialogFragment.NEG_BTN_KEY, getString(R.string.logout_confirm_dialog_cancel_btn));
		dialogFragment.setArguments(bundle);
		dialogFragment.setCallback(new GenericDialogFragment.Callback() {

			@Override
			public void onGoOnClicked() {
				logOut();
			}
		});
		dialogFragment.show(getChildFragmentManager(), GenericDialogFragment.TAG);
	}

	private void logOut() {
		AppLoginManager.getInstance().logOut();
		// After logging out, back navigation is handed to the host activity.
		getActivity().onBackPressed();
	}

	private boolean isLogged() {
		// State 0 means no user is logged in
		return (AppLoginManager.getInstance().getCurrentState()
				!= AppLoginManager.STATE_LOGGED_OUT);
	}

	private void updateLogOutTV() {
		logOut.setEnabled(isLogged());
		logOut.setClickable(isLogged());
	}

	/**
	 * Runs when the switch is turned off; storing null is how the birth date is cleared, which
	 * isAgeValidated then reads as not validated.
	 */
	private void removeAgeValidated() {
		DataStorage.getInstance().setUserDateOfBirth(getActivity(), null);
		// Report to Localytics
		LocalyticsManager.ageVerificationEvents(getActivity(), "Settings", false, null);
	}

	private void showAgeValidation() {
		AgeRestrictionDialogFragment ageRestrictionDialog = new AgeRestrictionDialogFragment();
		ageRestrictionDialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.Dialog_FullScreenWhiteBackground);

		Bundle arguments = new Bundle();
		// Tells the dialog it was opened from settings; the dialog must read this plain string key
		// with the same spelling.
		arguments.putBoolean("isFromSettings", true);
		ageRestrictionDialog.setArguments(arguments);

		ageRestrictionDialog.setCallbackListener(this);
		ageRestrictionDialog.show(getChildFragmentManager(), AgeRestrictionDialogFragment.TAG);
	}

	@Override
	public void onDateEntered(Date date) {
		DataStorage.getInstance().setUserDateOfBirth(getActivity(), Utils.formatDateToISO(date));
		// Report to Localytics
		LocalyticsManager.ageVerificationEvents(getActivity(), "Settings", date != null, null);
		LocalyticsManager.updateProfileWithBirthDate(getContext().getApplicationContext(), Utils.formatDateToLocalytics(date));
		// setChecked fires the switch listener only when the state changes. If the stored date is
		// empty, the switch turns off and removeAgeValidated runs; otherwise nothing further
		// happens.
		switchWidget.setChecked(isAgeValidated());
	}

	@Override
	public void onTermsOfUseClicked() {
		// Opens the terms page in WebContentActivity, passing the title as a resource id and the
		// address as a string resource.
		LocalyticsManager.tagScreen(getContext().getApplicationContext(), LocalyticsManager.TERMS_OF_USE);
		DebugLog.d(TAG, "Start new activity to show terms and conditions");
		Intent intent = new Intent(getActivity(), WebContentActivity.class);
		intent.putExtra(WebContentActivity.TITLE_RES_ARG, R.string.terms_and_cond_title);
		intent.putExtra(WebContentActivity.URL_ARG, getString(R.string.terms_and_cond_url));
		startActivity(intent);
	}

}
