// Stand-in for Facebook's LoginManager. The service's login screen is not rebuilt: a login starts
// it for a result (an Intent with ACTION_LOGIN that nothing here answers), and its answer, handed
// to CallbackManager.onActivityResult, ends the login.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.Profile;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Logs the user in and out of Facebook.
 */
public final class LoginManager {

    /**
     * The action of the service's login screen.
     */
    public static final String ACTION_LOGIN = "com.facebook.login.LOGIN";

    /**
     * The request code the login screen is started with.
     */
    public static final int REQUEST_CODE = 0xface;

    /**
     * Extra of the started screen: the read permissions asked for (String ArrayList).
     */
    public static final String EXTRA_PERMISSIONS = "com.facebook.login.PERMISSIONS";

    /**
     * Extras of the screen's answer (RESULT_OK): the user's id and access token, both required,
     * and the user's first and last names.
     */
    public static final String EXTRA_USER_ID = "com.facebook.login.USER_ID";
    public static final String EXTRA_TOKEN = "com.facebook.login.TOKEN";
    public static final String EXTRA_FIRST_NAME = "com.facebook.login.FIRST_NAME";
    public static final String EXTRA_LAST_NAME = "com.facebook.login.LAST_NAME";

    private static final LoginManager INSTANCE = new LoginManager();

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    /**
     * The callback hears the answer to the next login: onSuccess with the new token, set as the
     * current token and profile, for RESULT_OK with a user id and token; onCancel otherwise.
     */
    public void registerCallback(final CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.registerHandler(REQUEST_CODE, new CallbackManager.ResultHandler() {
            @Override
            public void onActivityResult(final int resultCode, final Intent data) {
                final String userId = data != null ? data.getStringExtra(EXTRA_USER_ID) : null;
                final String token = data != null ? data.getStringExtra(EXTRA_TOKEN) : null;
                if (resultCode != Activity.RESULT_OK || TextUtils.isEmpty(userId) || TextUtils.isEmpty(token)) {
                    callback.onCancel();
                    return;
                }
                final AccessToken accessToken = new AccessToken(token, userId);
                AccessToken.setCurrentAccessToken(accessToken);
                Profile.setCurrentProfile(new Profile(data.getStringExtra(EXTRA_FIRST_NAME), data.getStringExtra(EXTRA_LAST_NAME)));
                callback.onSuccess(new LoginResult(accessToken));
            }
        });
    }

    /**
     * Starts the service's login screen from the fragment; its answer comes back to the
     * fragment's onActivityResult with REQUEST_CODE.
     */
    public void logInWithReadPermissions(final Fragment fragment, final Collection<String> permissions) {
        final Intent intent = new Intent(ACTION_LOGIN);
        intent.putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<>(permissions));
        fragment.startActivityForResult(intent, REQUEST_CODE);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }
}
