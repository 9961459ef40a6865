package com.dalderel.PowerMatrix_Android.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.annotation.IntDef;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.dalderel.PowerMatrix_Android.R;
import com.dalderel.PowerMatrix_Android.cloud.CloudServices;
import com.dalderel.PowerMatrix_Android.cloud.ResSocialToken;
import com.dalderel.PowerMatrix_Android.network.INetworkListeners;
import com.dalderel.PowerMatrix_Android.tasks.OptInUserTask;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Arrays;

/**
 * Module that will handle OUR specific app connection logic
 */
public class AppLoginManager implements FacebookCallback<LoginResult>, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * The single int in default shared preferences that holds the current login state; it is read
     * with a default of STATE_LOGGED_OUT, so a missing key counts as logged out.
     */
    private static final String LOGIN_STATE_KEY = "login_state_key";

    /**
     * These values are persisted, so changing one makes already-saved states match no case.
     */
    public static final int STATE_LOGGED_OUT = 0;
    public static final int STATE_LOGGED_FACEBOOK = 11;
    /**
     * Derived values: 11 * 2 = 22 for Google+ and 11 * 4 = 44 for email.
     */
    public static final int STATE_LOGGED_GOOGLE_PLUS = STATE_LOGGED_FACEBOOK * 2;
    public static final int STATE_LOGGED_EMAIL = STATE_LOGGED_FACEBOOK * 4;

    /**
     * For email we have 2 extras keys - for the email and the user name
     */
    private static final String MAIL_LOGIN_EMAIL_KEY = "mail_login_email_key";
    private static final String MAIL_LOGIN_USERNAME_KEY = "mail_login_username_key";

    /**
     * Mark this annotation for the next values so if asked for them can know only single values will be returned
     */
    @IntDef({STATE_LOGGED_OUT, STATE_LOGGED_FACEBOOK, STATE_LOGGED_GOOGLE_PLUS, STATE_LOGGED_EMAIL})
    @Retention(RetentionPolicy.SOURCE) // Annotation wouldn't make it into the compiled class
    public @interface State {
    }

    private CallbackManager fbCallbackManager = null;

    /**
     * Singleton instance
     */
    private final static AppLoginManager APP_LOGIN_MANAGER_INST = new AppLoginManager();

    public final static String TAG = "AppLoginManager";

    /**
     * Local call context for this instance
     */
    private Context appContext;

    /**
     * Request code of the Google sign-in result
     */
    private static final int GOOGLE_PLUS_LOGIN_KEY = 42;

    private GoogleApiClient googleSignInClient = null;

    /**
     * Just a save of the last Google profile URL we created
     */
    private Uri googlePlusProfileUrl;
    private LoginManager fbLoginManager = null;
    private String loggedByText, userOrLoginText;

    /**
     * Private so the class is used only through getInstance().
     */
    private AppLoginManager() {
    }

    /**
     * @return Only valid {@link #AppLoginManager()} instance!!
     */
    public static AppLoginManager getInstance() {
        return APP_LOGIN_MANAGER_INST;
    }

    /**
     * @return {@link CallbackManager} - need to return a callback for Facebook after App requested user to login with Facebook
     */
    public CallbackManager getFbCallbackManager() {
        // Created lazily, but the Facebook case of initByState always replaces it with a new one.
        if (fbCallbackManager == null)
            fbCallbackManager = CallbackManager.Factory.create();

        return fbCallbackManager;
    }

    /**
     * Initialises the login texts and the provider clients by the saved login state
     *
     * @param context {@link Context} - Valid context that can be used to get Shared Preferences
     */
    public void initByState(Context context) {

        // Only the application context is kept, so the singleton does not hold on to the Activity
        // that called it.
        appContext = context.getApplicationContext();

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(appContext);

        // A stored value that matches no case leaves both texts unchanged.
        switch (sharedPreferences.getInt(LOGIN_STATE_KEY, STATE_LOGGED_OUT)) {

            case STATE_LOGGED_OUT:
                /**
                 * None, we didn't yet logged in any of the options we support
                 */
                loggedByText = "";
                userOrLoginText = appContext.getString(R.string.login);
                break;

            case STATE_LOGGED_FACEBOOK:
                /**
                 * Logged-in in Facebook - Create a callback manager and check for valid profile
                 */
                fbCallbackManager = CallbackManager.Factory.create();
                updateTextByFacebook();

                /**
                 * Resend the current Facebook token
                 */
                sentFacebookToken(AccessToken.getCurrentAccessToken());
                break;

            case STATE_LOGGED_GOOGLE_PLUS:
                /**
                 * Logged-in in Google+ - We need to ask for the user token, and init the proper display message
                 */
                loggedByText = appContext.getString(R.string.logged_in_google_plus);

                buildGoogleSignInClient();

                // silentSignIn is already done when the sign-in is cached. Otherwise its result
                // arrives later through a callback.
                OptionalPendingResult<GoogleSignInResult> finalPendingResult = Auth.GoogleSignInApi.silentSignIn(googleSignInClient);
                if (finalPendingResult.isDone()) {

                    /**
                     * We got all needed data from cache (good) - force update needed data
                     */
                    DebugLog.d(TAG, "We are lucky! we have Google+ data right away!");
                    GoogleSignInResult googleSignInResult = finalPendingResult.get();
                    updateProfileByGooglePlus(googleSignInResult);
                    sendGoogleToken(googleSignInResult);

                } else {

                    /**
                     * We need to ask for the data async way, and init save profile Uri and display name
                     */
                    DebugLog.d(TAG, "Need to ask for Google+ data async way");
                    // blockingConnect must not run on the main thread, so the wait happens on a
                    // separate thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {

                            DebugLog.d(TAG, "Request Google API connection again");
                            googleSignInClient.blockingConnect();
                            // The callback is registered only after the client has connected.
                            finalPendingResult.setResultCallback(new ResultCallback<GoogleSignInResult>() {

                                @Override
                                public void onResult(@NonNull final GoogleSignInResult finalGoogleSignInResult) {
                                    DebugLog.d(TAG, "Got now Google+ data, the async way");

                                    // Posted to the main looper so the text fields and the cloud
                                    // call are updated on the main thread, the same as in the
                                    // synchronous branch.
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {

                                            updateProfileByGooglePlus(finalGoogleSignInResult);
                                            sendGoogleToken(finalGoogleSignInResult);
                                        }
                                    });
                                }
                            });
                        }
                    }).start();

                }
                break;

            case STATE_LOGGED_EMAIL:

                /**
                 * Logged-in by email - need to just know the User Name it the signed user email
                 */
                loggedByText = appContext.getString(R.string.logged_in_email);

                // The name saved by registerWithEmail, or "" if none was saved.
                userOrLoginText = sharedPreferences.getString(MAIL_LOGIN_USERNAME_KEY, "");
                break;
        }
    }

    /**
     * Ask from SDK the current user, and take its name
     */
    private void updateTextByFacebook() {
        loggedByText = appContext.getString(R.string.logged_in_facebook);

        Profile fbProfile = Profile.getCurrentProfile();
        // A missing profile gives an empty text, which getLoginText fills in later once a profile
        // exists.
        if (fbProfile != null && fbProfile.getName() != null) {
            userOrLoginText = fbProfile.getName();
        } else {
            userOrLoginText = "";
        }
    }

    /**
     * Send the current Facebook token to the cloud
     */
    private void sentFacebookToken(AccessToken accessToken) {
        if (accessToken != null) {

            // The true flag separates this call from the Google one, which passes false. The
            // Facebook user id is sent with the token.
            CloudServices.setSocialToken(appContext, null, true, accessToken.getUserId(), accessToken.getToken(),
                    new INetworkListeners.ErrorListener() {
                        @Override
                        public void onErrorResponse(INetworkListeners.INetworkError error) {
                            DebugLog.e(TAG, "Got error while trying to send FB token: " + error.getMessage());
                        }
                    }, new INetworkListeners.ResponseListener<ResSocialToken>() {
                        @Override
                        public void onResponse(ResSocialToken response) {
                            if (response.isValid()) {
                                DebugLog.d(TAG, "Set FB token on cloud finish successfully");

                            } else {
                                DebugLog.e(TAG, "Cloud returned error status for set FB token");
                            }
                        }
                    });

        } else {
            DebugLog.d(TAG, "Cannot senf Facebook token, current is null");
        }
    }

    /**
     * Use to request connect with Facebook
     *
     * @param registerFragment
     */
    public void registerWithFacebook(Fragment registerFragment) {

        // initByState must have run first; without a context nothing is requested.
        if (appContext != null) {

            /**
             * Create a callback manager for registration - should deal with the error & success now
             */
            if (fbCallbackManager == null)
                fbCallbackManager = CallbackManager.Factory.create();

            /**
             * We want to request sign-in into Facebook
             */
            fbLoginManager = LoginManager.getInstance();
            // Results reach onSuccess, onCancel or onError only after onActivityResult forwards
            // them to fbCallbackManager.
            fbLoginManager.registerCallback(fbCallbackManager, this);
            fbLoginManager.logInWithReadPermissions(registerFragment, Arrays.asList("public_profile", "email"));

            /**
             * Opt in the user after requesting the login
             */
            new OptInUserTask().execute(appContext, null);

        } else {
            DebugLog.e(TAG, "Cannot register - no valid context");
        }
    }

    /**
     * Save the email registration data and mark the user as logged in by email
     */
    public void registerWithEmail(String firstName, String lastName, String email) {

        if (appContext != null) {

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(appContext);

            // For example "Ann" and "Lee" give "Ann Lee"; a null part appears as "null".
            String userName = firstName + " " + lastName;

            // apply writes to disk asynchronously but updates the in-memory preferences at once,
            // so getCurrentState sees the email state right away.
            sharedPreferences.edit()
                    .putInt(LOGIN_STATE_KEY, STATE_LOGGED_EMAIL)
                    .putString(MAIL_LOGIN_EMAIL_KEY, email)
                    .putString(MAIL_LOGIN_USERNAME_KEY, userName)
                    .apply();

            userOrLoginText = userName;
            loggedByText = appContext.getString(R.string.logged_in_email);

            //Opt in the registered user
            new OptInUserTask().execute(appContext, null);

            LocalyticsManager.analyticsLogInEvents(appContext, LocalyticsManager.EMAIL, firstName, lastName, userName, email);
            LocalyticsManager.updateProfileWithLoginState(appContext, LocalyticsManager.EMAIL, null);

        } else {
            DebugLog.e(TAG, "Cannot register - no valid context");
        }
    }

    /**
     * Forward the activity result of the Google+ or Facebook sign-in
     *
     * @param requestCode {@link int}
     * @param resultCode  {@link int}
     * @param data        {@link Intent}
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // GOOGLE_PLUS_LOGIN_KEY identifies a Google sign-in result. Any other request code is
        // passed to the Facebook callback manager.
        if (GOOGLE_PLUS_LOGIN_KEY == requestCode) {

            /**
             * Google sign in call back event
             */
            DebugLog.d(TAG, "Got response for Google+ registration");

            if (Activity.RESULT_OK == resultCode) {

                DebugLog.d(TAG, "Result OK so can connect to Google");

                GoogleSignInResult signInResult = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                // The profile text is updated and the token is sent before the analytics read the
                // account fields.
                updateProfileByGooglePlus(signInResult);
                sendGoogleToken(signInResult);

                GoogleSignInAccount googleSignInAccount = signInResult.getSignInAccount();

                String firstName = googleSignInAccount.getGivenName();
                String lastName = googleSignInAccount.getFamilyName();
                String displayName = googleSignInAccount.getDisplayName();
                String email = googleSignInAccount.getEmail();

                LocalyticsManager.analyticsLogInEvents(appContext, LocalyticsManager.GOOGLE, firstName, lastName, displayName, email);
                LocalyticsManager.updateProfileWithLoginState(appContext, LocalyticsManager.GOOGLE, null);

                // The saved state becomes Google+ only when this connection reports onConnected.
                // The client is built here when the saved state was not Google+ at initByState.
                if (googleSignInClient == null) {
                    buildGoogleSignInClient();
                }
                googleSignInClient.connect();

            } else {
                DebugLog.d(TAG, "Result not OK - cannot connect");
            }

        } else {

            DebugLog.d(TAG, "Probably response for Facebook registration");
            // This is where Facebook delivers the login outcome to this class's FacebookCallback
            // methods.
            fbCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Builds the Google+ client, asking for the user's email and profile
     */
    private void buildGoogleSignInClient() {
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestProfile()
                .build();

        googleSignInClient = new GoogleApiClient.Builder(appContext)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
    }

    /**
     * Update profile text after signing in with Google+
     * @param googleSignInResult related result object that should have contain the account data we need
     */
    private void updateProfileByGooglePlus(GoogleSignInResult googleSignInResult) {
        // A null or failed result leaves the current text and picture Uri as they were.
        if (googleSignInResult != null && googleSignInResult.isSuccess()) {
            DebugLog.d(TAG, "We have account data for Google+");
            GoogleSignInAccount account = googleSignInResult.getSignInAccount();
            googlePlusProfileUrl = account.getPhotoUrl();
            userOrLoginText = account.getDisplayName();

            // The email is used when the display name is null or empty.
            if (TextUtils.isEmpty(userOrLoginText))
                userOrLoginText = account.getEmail();

        } else {
            DebugLog.d(TAG, "No google result data to init login text");
        }
    }

    /**
     * Send the Google+ id token and email to the cloud
     * @param result The Google+ data that came back from the registration process
     */
    private void sendGoogleToken(GoogleSignInResult result) {

        if (result != null && result.isSuccess()) {

            // The ID token is sent, not an access token, with the account email standing in as the
            // user id.
            String accessToken = result.getSignInAccount().getIdToken();
            String userId = result.getSignInAccount().getEmail();

            CloudServices.setSocialToken(appContext, null, false, userId, accessToken,
                    new INetworkListeners.ErrorListener() {
                        @Override
                        public void onErrorResponse(INetworkListeners.INetworkError error) {
                            DebugLog.e(TAG, "Got error while trying to send Google+ token: " + error.getMessage());
                        }
                    },
                    new INetworkListeners.ResponseListener<ResSocialToken>() {
                        @Override
                        public void onResponse(ResSocialToken response) {
                            if (response.isValid()) {
                                DebugLog.d(TAG, "Set Google+ token on cloud finish successfully");

                            } else {
                                DebugLog.e(TAG, "Cloud returned error status for set Google+ token");
                            }
                        }
                    });

        } else {
            DebugLog.d(TAG, "Do not have google data to send social token");
        }
    }

    /**
     * This always reads preferences instead of a cached field, so the latest write from any path
     * is seen.
     */
    @State
    public int getCurrentState() {
        return PreferenceManager.getDefaultSharedPreferences(appContext).getInt(LOGIN_STATE_KEY, STATE_LOGGED_OUT);
    }

    /**
     * If logged in with Facebook and no text is set yet, takes the name of the current profile
     *
     * @return {@link String}
     */
    public String getLoginText() {

        /**
         * Sometimes we get call to init login instance, but without profile, so we need to update this text again
         */
        if (getCurrentState() == STATE_LOGGED_FACEBOOK && TextUtils.isEmpty(userOrLoginText) && Profile.getCurrentProfile() != null) {
            //We don't have anything, check we have something for the profile
            userOrLoginText = Profile.getCurrentProfile().getName();
        }

        return userOrLoginText;
    }

    public String getLoggedByText() {
        return loggedByText;
    }

    /**
     * Call to SDK to get scaled URL for Face book profile - can be null
     */
    public Uri getFacebookProfileUrl(@IntRange(from = 1) int width, @IntRange(from = 1) int height) {

        // Returns null when there is no current Facebook profile.
        if (Profile.getCurrentProfile() != null) {
            return Profile.getCurrentProfile().getProfilePictureUri(width, height);
        } else {
            return null;
        }
    }

    /**
     * Returns the last saved Google+ profile picture Uri
     * @return
     */
    public Uri getGooglePlusProfileUrl() {
        return googlePlusProfileUrl;
    }

    /******
     * {@link FacebookCallback}
     *****/

    @Override
    public void onSuccess(LoginResult loginResult) {
        //new Token created so just update UI to view and save to shared preferences
        if (loginResult.getAccessToken() != null && appContext != null) {

            // The Facebook state is saved first, so getCurrentState already reports Facebook while
            // the texts and token are updated.
            DebugLog.d(TAG, "Facebook connect done successfully");
            PreferenceManager.getDefaultSharedPreferences(appContext).edit().putInt(LOGIN_STATE_KEY, STATE_LOGGED_FACEBOOK).apply();

            updateTextByFacebook();
            sentFacebookToken(loginResult.getAccessToken());

            // The profile can still be null at this point, so empty names are sent to the
            // analytics instead.
            Profile fbProfile = Profile.getCurrentProfile();
            if (fbProfile != null) {

                String firstName = fbProfile.getFirstName();
                String lastName = fbProfile.getLastName();
                String displayName = fbProfile.getName();

                LocalyticsManager.analyticsLogInEvents(appContext, LocalyticsManager.FACEBOOK, firstName, lastName, displayName, "");
                LocalyticsManager.updateProfileWithLoginState(appContext, LocalyticsManager.FACEBOOK, null);

            } else {
                LocalyticsManager.analyticsLogInEvents(appContext, LocalyticsManager.FACEBOOK, "", "", "", "");

                LocalyticsManager.updateProfileWithLoginState(appContext, LocalyticsManager.FACEBOOK, null);
            }

        } else {
            DebugLog.d(TAG, "Facebook connect done without a valid token");
        }
    }

    @Override
    public void onCancel() {
        DebugLog.d(TAG, "Facebook connect got canceled");
    }

    @Override
    public void onError(FacebookException e) {
        DebugLog.d(TAG, "Facebook connect done with error: " + e);
    }

    /******
     * {@link GoogleApiClient}
     *****/

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        /**
         * This happen only when a user is being connected with Google Api
         */
        DebugLog.d(TAG, "Got google api connect event - Now connected to Google+");
        // Only the "logged by" text is set here; the user name comes from
        // updateProfileByGooglePlus.
        loggedByText = appContext.getString(R.string.logged_in_google_plus);
        PreferenceManager.getDefaultSharedPreferences(appContext).edit().putInt(LOGIN_STATE_KEY, STATE_LOGGED_GOOGLE_PLUS).apply();
    }

    @Override
    public void onConnectionSuspended(int i) {
        DebugLog.d(TAG, "Inside Google API onConnectionSuspended with error: " + i);
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        DebugLog.d(TAG, "Inside Google API onConnectionFailed");
    }

    /**
     * Signout from Facebook/ Google+ API properly
     */
    public void logOut() {

        // Each provider is closed according to the saved state. The reset after the switch always
        // runs, even when already logged out.
        switch (getCurrentState()) {
            case AppLoginManager.STATE_LOGGED_OUT:
                //Nothing to do here...
                break;

            case AppLoginManager.STATE_LOGGED_FACEBOOK:
                fbLoginManager = LoginManager.getInstance();
                // Logging out through the Facebook SDK clears its current token and profile, so a
                // later initByState finds no token to resend.
                fbLoginManager.logOut();

                LocalyticsManager.analyticsLogOutEvents(appContext, LocalyticsManager.FACEBOOK);
                break;

            case AppLoginManager.STATE_LOGGED_EMAIL:

                LocalyticsManager.analyticsLogOutEvents(appContext, LocalyticsManager.EMAIL);
                break;

            case AppLoginManager.STATE_LOGGED_GOOGLE_PLUS:
                googleSignInClient.disconnect();

                LocalyticsManager.analyticsLogOutEvents(appContext, LocalyticsManager.GOOGLE);
                break;
        }

        // The email and user name keys stay in preferences and are overwritten by the next email
        // registration.
        PreferenceManager.getDefaultSharedPreferences(appContext).edit().putInt(LOGIN_STATE_KEY, STATE_LOGGED_OUT).apply();
        loggedByText = "";
        // This matches the logged-out texts set by initByState.
        userOrLoginText = appContext.getString(R.string.login);

        LocalyticsManager.updateProfileWithLoginState(appContext, LocalyticsManager.LOGOUT, null);
    }
}
