/*
 * Builds and sends the app's cloud calls. Each public method fills a request object with
 * timestamps from one Date, the SDK account ID and a number from the shared message counter. It
 * then adds its own fields and turns the object into the JSON body of a POST RequestData, whose
 * URL comes from a string resource. Last it hands the data to sendRequest, which wraps it in a
 * Request and passes it to the NetworkManager singleton. That manager must be initialized first,
 * or the request is dropped with only a log line.
 */
package com.dalderel.PowerMatrix_Android.cloud;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.dalderel.PowerMatrix_Android.R;
import com.dalderel.PowerMatrix_Android.network.INetworkListeners;
import com.dalderel.PowerMatrix_Android.network.NetworkManager;
import com.dalderel.PowerMatrix_Android.network.Request;
import com.dalderel.PowerMatrix_Android.network.RequestWrapper;
import com.dalderel.PowerMatrix_Android.utils.DataStorage;
import com.dalderel.PowerMatrix_Android.utils.DebugLog;
import com.jalvaren.sdk.PMTSdk;
import com.jalvaren.sdk.Utils.DateTimeUtil;

import java.util.Date;
import java.util.HashSet;

public class CloudServices {
    private static final String TAG = CloudServices.class.getSimpleName();
    /**
     * Static counter shared by every request builder. It starts at 100, so the first message ID
     * issued is 101.
     */
    private static int currentMsgId = 100;

    /**
     * Sends the app settings call, which carries the device model, a fixed account type and a
     * version string on top of the base fields.
     */
    public static void appSettings(final Context context,
                                   @Nullable String tag,
                                   INetworkListeners.ErrorListener errorListener,
                                   INetworkListeners.ResponseListener<ResAppSettings> response) {
        ReqAppSettings request = new ReqAppSettings();
        request.appVersion = "2.1.3.06";

        Gson gson = new Gson();
        // One Date feeds both timestamps, so the UTC and local strings describe the same instant.
        Date date = new Date();
        request.timestampUTC = DateTimeUtil.getUTCTimeForDateAsString(date);
        request.timestampLocal = DateTimeUtil.getLocalTimeForDateAsString(date);
        // Defaults to an empty string so ACCOUNT_ID is always in the body; a default Gson instance
        // leaves null fields out. The SDK value replaces it only when it is neither null nor
        // empty.
        request.accountId = "";
        String accID = PMTSdk.getAccountID(context);
        if (!TextUtils.isEmpty(accID)) {
            Log.d(TAG, "====> AccountID: " + accID);
            request.accountId = accID;
        }
        request.deviceModel = Build.MODEL;
        request.accountType = "GOOGLE";
        request.msgId = getMsgID();

        RequestWrapper.RequestData<ResAppSettings> requestData = new RequestWrapper.RequestData<>();
        requestData.method = "POST";
        // The endpoint comes from a string resource, so each call's URL is set in resources rather
        // than in code.
        requestData.url = context.getString(R.string.url_app_settings);
        requestData.body = gson.toJson(request);
        requestData.listener = response;
        requestData.errorListener = errorListener;
        // Names the class the network layer should map this call's reply into; it has to match the
        // listener's type parameter.
        requestData.resDataClass = ResAppSettings.class;

        sendRequest(requestData, tag);
    }

    /**
     * Requests details for one location. The account ID is taken from the SDK as is, so a null
     * value drops ACCOUNT_ID from the JSON.
     */
    public static void venueDetails(Context context,
                                    @Nullable String tag,
                                    String locationID,
                                    INetworkListeners.ErrorListener errorListener,
                                    INetworkListeners.ResponseListener<ResVenueDetails> response) {
        ReqVenueDetails request = new ReqVenueDetails();
        Gson gson = new Gson();
        Date date = new Date();
        request.timestampUTC = DateTimeUtil.getUTCTimeForDateAsString(date);
        request.timestampLocal = DateTimeUtil.getLocalTimeForDateAsString(date);
        request.accountId = PMTSdk.getAccountID(context);
        request.msgId = getMsgID();

        request.locationID = locationID;

        RequestWrapper.RequestData<ResVenueDetails> requestData = new RequestWrapper.RequestData<>();
        requestData.method = "POST";
        requestData.url = context.getString(R.string.url_venue_details);
        requestData.body = gson.toJson(request);
        requestData.listener = response;
        requestData.errorListener = errorListener;
        requestData.resDataClass = ResVenueDetails.class;

        sendRequest(requestData, tag);
    }

    /**
     * Requests offers for a location, sending the stored date of birth and the unlocked
     * restriction tags with the location ID.
     */
    public static void venueOffers(Context context,
                                   @Nullable String tag,
                                   String locationId,
                                   INetworkListeners.ErrorListener errorListener,
                                   INetworkListeners.ResponseListener<ResVenueOffers> response) {
        ReqVenueOffers request = new ReqVenueOffers();
        Gson gson = new Gson();
        Date date = new Date();
        request.timestampUTC = DateTimeUtil.getUTCTimeForDateAsString(date);
        request.timestampLocal = DateTimeUtil.getLocalTimeForDateAsString(date);
        request.accountId = PMTSdk.getAccountID(context);
        request.msgId = getMsgID();

        request.locationId = locationId;
        request.dateOfBirth = DataStorage.getInstance().getUserDateOfBirth(context);

        // Copies the stored restriction set into an array for Gson, following the set's iteration
        // order, which a HashSet does not fix. For a set of 3 tags, the array has 3 slots and i
        // ends at 3.
        int i = 0;
        String[] adRestrictions = new String[0];
        HashSet<String> adRestrictionsSet = DataStorage.getInstance().getAllUnlockedRestriction(context);
        // With no stored set, the array stays empty and goes out as [] instead of being left out.
        if (null != adRestrictionsSet) {
            adRestrictions = new String[adRestrictionsSet.size()];
            for (String s : adRestrictionsSet) {
                // Keeps i inside the array, which is sized from the set before the loop starts.
                if (i < adRestrictions.length) {
                    adRestrictions[i] = s;
                    i++;
                }
            }
        }
        request.adRestrictions = adRestrictions;

        RequestWrapper.RequestData<ResVenueOffers> requestData = new RequestWrapper.RequestData<>();
        requestData.method = "POST";
        requestData.url = context.getString(R.string.url_venue_offers);
        requestData.body = gson.toJson(request);
        requestData.listener = response;
        requestData.errorListener = errorListener;
        requestData.resDataClass = ResVenueOffers.class;

        sendRequest(requestData, tag);
    }

    /**
     * Builds the same body as venueOffers but posts it to the triggered video ad URL. The reply is
     * still typed as ResVenueOffers.
     */
    public static void fetchTriggeredVideoAdForLocationID(Context context,
                                                          @Nullable String tag,
                                                          String locationId,
                                                          INetworkListeners.ErrorListener errorListener,
                                                          INetworkListeners.ResponseListener<ResVenueOffers> response) {
        ReqVenueOffers request = new ReqVenueOffers();
        Gson gson = new Gson();
        Date date = new Date();
        request.timestampUTC = DateTimeUtil.getUTCTimeForDateAsString(date);
        request.timestampLocal = DateTimeUtil.getLocalTimeForDateAsString(date);
        request.accountId = PMTSdk.getAccountID(context);
        request.msgId = getMsgID();

        request.locationId = locationId;
        request.dateOfBirth = DataStorage.getInstance().getUserDateOfBirth(context);

        int i = 0;
        String[] adRestrictions = new String[0];
        HashSet<String> adRestrictionsSet = DataStorage.getInstance().getAllUnlockedRestriction(context);
        if (null != adRestrictionsSet) {
            adRestrictions = new String[adRestrictionsSet.size()];
            for (String s : adRestrictionsSet) {
                if (i < adRestrictions.length) {
                    adRestrictions[i] = s;
                    i++;
                }
            }
        }
        request.adRestrictions = adRestrictions;

        RequestWrapper.RequestData<ResVenueOffers> requestData = new RequestWrapper.RequestData<>();
        requestData.method = "POST";
        requestData.url = context.getString(R.string.url_triggered_video_ad);
        requestData.body = gson.toJson(request);
        requestData.listener = response;
        requestData.errorListener = errorListener;
        requestData.resDataClass = ResVenueOffers.class;

        sendRequest(requestData, tag);
    }

    /**
     * Searches locations by optional GPS data, text and filters. The GPS values are copied into
     * the request by its constructor, so they must be passed in before the request exists.
     */
    public static void searchLocations(Context context,
                                       @Nullable String tag,
                                       @Nullable ReqSearchLocations.GPSData gpsData,
                                       @Nullable String searchText,
                                       String[] searchFilters,
                                       INetworkListeners.ErrorListener errorListener,
                                       INetworkListeners.ResponseListener<ResSearchLocations> response) {
        ReqSearchLocations request = new ReqSearchLocations(gpsData);
        Gson gson = new Gson();
        Date date = new Date();
        request.timestampUTC = DateTimeUtil.getUTCTimeForDateAsString(date);
        request.timestampLocal = DateTimeUtil.getLocalTimeForDateAsString(date);
        request.accountId = PMTSdk.getAccountID(context);
        request.msgId = getMsgID();

        // The location ID comes from stored state, not from the caller.
        request.locationId = DataStorage.getInstance().getCurrentLocationId(context);
        request.dateOfBirth = DataStorage.getInstance().getUserDateOfBirth(context);
        request.searchFilters = searchFilters;
        // Null text becomes an empty string, so SEARCH_TEXT is always sent.
        request.searchText = searchText != null ? searchText : "";

        int i = 0;
        String[] adRestrictions = new String[0];
        HashSet<String> adRestrictionsSet = DataStorage.getInstance().getAllUnlockedRestriction(context);
        if (null != adRestrictionsSet) {
            adRestrictions = new String[adRestrictionsSet.size()];
            for (String s : adRestrictionsSet) {
                if (i < adRestrictions.length) {
                    adRestrictions[i] = s;
                    i++;
                }
            }
        }
        // The same tag-copy loop as the offer calls fills this array, which goes out under
        // ADS_TAGS.
        request.restrictionTags = adRestrictions;

        RequestWrapper.RequestData<ResSearchLocations> requestData = new RequestWrapper.RequestData<>();
        requestData.method = "POST";
        requestData.url = context.getString(R.string.url_search_locations);
        requestData.body = gson.toJson(request);
        requestData.listener = response;
        requestData.errorListener = errorListener;
        requestData.resDataClass = ResSearchLocations.class;

        sendRequest(requestData, tag);
    }

    /**
     * Registers a social sign-in token for the account. The boolean picks the token type label.
     */
    public static void setSocialToken(Context context,
                                      @Nullable String tag,
                                      boolean isFacebook,
                                      String uniqueId,
                                      String token,
                                      INetworkListeners.ErrorListener errorListener,
                                      INetworkListeners.ResponseListener<ResSocialToken> response) {
        ReqSocialToken request = new ReqSocialToken();
        Gson gson = new Gson();
        Date date = new Date();
        request.timestampUTC = DateTimeUtil.getUTCTimeForDateAsString(date);
        request.timestampLocal = DateTimeUtil.getLocalTimeForDateAsString(date);
        request.accountId = PMTSdk.getAccountID(context);
        request.msgId = getMsgID();

        request.uid = uniqueId;
        request.token = token;
        // true gives "FB" and false gives "GOOGLE"; there is no third choice.
        request.tokenType = isFacebook ? "FB" : "GOOGLE";

        RequestWrapper.RequestData<ResSocialToken> requestData = new RequestWrapper.RequestData<>();
        requestData.method = "POST";
        requestData.url = context.getString(R.string.url_set_social_token);
        requestData.body = gson.toJson(request);
        requestData.listener = response;
        requestData.errorListener = errorListener;
        requestData.resDataClass = ResSocialToken.class;

        sendRequest(requestData, tag);
    }

    /**
     * Fetches one reward by ID. The serial number may be null, in which case USER_REWARD_SN is
     * left out of the body.
     */
    public static void getRewardDetails(Context context,
                                        @Nullable String tag,
                                        @NonNull String id,
                                        @Nullable String serialNumber,
                                        INetworkListeners.ErrorListener errorListener,
                                        INetworkListeners.ResponseListener<ResRewardDetail> response) {
        ReqRewardDetail request = new ReqRewardDetail();
        Date date = new Date();
        request.timestampUTC = DateTimeUtil.getUTCTimeForDateAsString(date);
        request.timestampLocal = DateTimeUtil.getLocalTimeForDateAsString(date);
        request.accountId = PMTSdk.getAccountID(context);
        request.msgId = getMsgID();

        request.id = id;
        request.serialNumber = serialNumber;

        Gson gson = new Gson();
        RequestWrapper.RequestData<ResRewardDetail> requestData = new RequestWrapper.RequestData<>();
        requestData.method = "POST";
        requestData.url = context.getString(R.string.url_get_reward_details);
        requestData.body = gson.toJson(request);
        requestData.listener = response;
        requestData.errorListener = errorListener;
        requestData.resDataClass = ResRewardDetail.class;

        sendRequest(requestData, tag);
    }

    /**
     * Fetches the user's rewards; the body holds only the base fields.
     */
    public static void getAllRewards(Context context,
                                     @Nullable String tag,
                                     INetworkListeners.ErrorListener errorListener,
                                     INetworkListeners.ResponseListener<ResUserRewards> response) {
        ReqUserRewards request = new ReqUserRewards();
        Date date = new Date();
        request.timestampUTC = DateTimeUtil.getUTCTimeForDateAsString(date);
        request.timestampLocal = DateTimeUtil.getLocalTimeForDateAsString(date);
        request.accountId = PMTSdk.getAccountID(context);
        request.msgId = getMsgID();

        Gson gson = new Gson();
        RequestWrapper.RequestData<ResUserRewards> requestData = new RequestWrapper.RequestData<>();
        requestData.method = "POST";
        requestData.url = context.getString(R.string.url_get_user_rewards);
        requestData.body = gson.toJson(request);
        requestData.listener = response;
        requestData.errorListener = errorListener;
        requestData.resDataClass = ResUserRewards.class;

        sendRequest(requestData, tag);
    }

    /**
     * Posts an action string for one user reward, identified by both reward ID and serial number.
     */
    public static void rewardAction(Context context,
                                    @Nullable String tag,
                                    @NonNull String id,
                                    @NonNull String serialNumber,
                                    @NonNull String action,
                                    INetworkListeners.ErrorListener errorListener,
                                    INetworkListeners.ResponseListener<ResRewardAction> response) {
        ReqRewardAction request = new ReqRewardAction();
        Date date = new Date();
        request.timestampUTC = DateTimeUtil.getUTCTimeForDateAsString(date);
        request.timestampLocal = DateTimeUtil.getLocalTimeForDateAsString(date);
        request.accountId = PMTSdk.getAccountID(context);
        request.msgId = getMsgID();

        request.id = id;
        request.serialNumber = serialNumber;
        request.action = action;

        Gson gson = new Gson();
        RequestWrapper.RequestData<ResRewardAction> requestData = new RequestWrapper.RequestData<>();
        requestData.method = "POST";
        requestData.url = context.getString(R.string.url_reward_action);
        requestData.body = gson.toJson(request);
        requestData.listener = response;
        requestData.errorListener = errorListener;
        requestData.resDataClass = ResRewardAction.class;

        sendRequest(requestData, tag);
    }

    /**
     * Sends the opt-in call, with only the base fields in the body.
     */
    public static void userOptIn(Context context,
                                 @Nullable String tag,
                                 INetworkListeners.ErrorListener errorListener,
                                 INetworkListeners.ResponseListener<ResUserOptIn> response) {
        ReqUserOptIn request = new ReqUserOptIn();
        Date date = new Date();
        request.timestampUTC = DateTimeUtil.getUTCTimeForDateAsString(date);
        request.timestampLocal = DateTimeUtil.getLocalTimeForDateAsString(date);
        request.accountId = PMTSdk.getAccountID(context);
        request.msgId = getMsgID();

        Gson gson = new Gson();
        RequestWrapper.RequestData<ResUserOptIn> requestData = new RequestWrapper.RequestData<>();
        requestData.method = "POST";
        requestData.url = context.getString(R.string.url_user_opt_in);
        requestData.body = gson.toJson(request);
        requestData.listener = response;
        requestData.errorListener = errorListener;
        requestData.resDataClass = ResUserOptIn.class;

        sendRequest(requestData, tag);
    }

    /**
     * Issues the next message ID from the shared counter by incrementing and returning it, so
     * successive calls give 101, 102 and so on.
     */
    private static int getMsgID() {
        // Resetting at Integer.MAX_VALUE stops the increment from wrapping to a negative number;
        // the call after the reset returns 101 again.
        if (currentMsgId == Integer.MAX_VALUE) {
            currentMsgId = 100;
        }
        currentMsgId++;

        return currentMsgId;
    }

    /**
     * Wraps the prepared data in a Request and queues it on the NetworkManager. Every builder
     * above ends here, and it can also be called directly with hand-built RequestData.
     */
    public static <T> void sendRequest(RequestWrapper.RequestData<T> requestData, @Nullable String tag) {
        Request<T> request = new Request<>(requestData);
        // The tag is set only when one is given; a null tag leaves the Request as built.
        if (null != tag) {
            request.setTag(tag);
        }
        DebugLog.d(TAG, "Sending request with url: " + requestData.url);
        DebugLog.d(TAG, "with data: " + requestData.body);
        // If the manager was never initialized, the exception is logged and swallowed. This method
        // calls neither listener in that case.
        try {
            NetworkManager.getInstance().sendRequest(request);
        } catch (NetworkManager.ManagerNotInitializedException e) {
            Log.e(TAG, "Network manager is not initialized cannot send request");
        }
    }
}
