/*
 * Login choice screen contract: after init, a single listener receives one callback per login,
 * sign-up or policy action.
 */
package com.dalderel.PowerMatrix_Android.ui;

public interface IUILoginOptions extends IPMTUIView {

	void setListener(IUILoginOptionsListener listener);

	interface IUILoginOptionsListener {
		void onFacebookLogin();

		void onGooglePlusLogin();

		void onMailLogin();

		void onMailSignUp();

		void onPrivacyPolicy();

		void onShowNeedAcceptTerms();
	}

}
