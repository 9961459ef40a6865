/*
 * Builds the JSON bodies for the SDK's cloud calls (add account, settings, current location, tap
 * to charge and QTC log events) and posts them through NetworkWrapper. A single eagerly created
 * instance holds one URL per endpoint; the constructor picks them by SDK_ENV, and the setters may
 * replace them later. Each request method reads its URL field when it builds the request, so a
 * setter only affects calls made after it. The four request methods stamp the app id and key from
 * DataStorage, one Date for both UTC and local timestamps, and a message id from a counter they
 * all share. Responses are parsed into the given response class and passed to the caller's
 * listeners.
 */
package com.jalvaren.sdk.cloud;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.jalvaren.sdk.PMTLog;
import com.jalvaren.sdk.Utils.DataStorage;
import com.jalvaren.sdk.Utils.DateTimeUtil;
import com.jalvaren.sdk.bluetoothle.IPMTBluetoothDevice;
import com.jalvaren.sdk.cache.LocationCacheWrapper;
import com.jalvaren.sdk.model.PMTLogEvent;
import com.jalvaren.sdk.network.INetworkListeners;
import com.jalvaren.sdk.network.NetworkWrapper;

import java.util.Date;
import java.util.Locale;

@SuppressWarnings({"UnnecessaryLocalVariable"})
final class CloudServices
{
    private static final String TAG = CloudServices.class.getSimpleName();

    // Chooses which URL set the constructor loads, compared by exact string. "PROD3" matches the
    // third branch; a value that matches no branch leaves every URL null until a setter is called.
    static final String SDK_ENV = "PROD3";

    // The unprefixed URL set is the one loaded when SDK_ENV is "PROD". Each *_SERVICE string
    // equals the last path segment of its URL, except the log-event one.
    static final String CURRENT_LOCATION_DEFAULT_URL = "https://nearby-location.charge-cloud.example/v1/SDK_CURRENT_LOCATION_DATA";
    static final String CURRENT_LOCATION_DATA_SERVICE = "SDK_CURRENT_LOCATION_DATA";
    static final String ADD_ACCOUNT_DEFAULT_URL = "https://appfe.charge-cloud.example/v1/SDK_ADD_ACCOUNT";
    static final String ADD_ACCOUNT_SERVICE = "SDK_ADD_ACCOUNT";
    static final String SDK_SETTINGS_DEFAULT_URL = "https://appfe.charge-cloud.example/v1/SDK_SETTINGS";
    static final String SDK_SETTINGS_SERVICE = "SDK_SETTINGS";
    static final String TAP_TO_CHARGE_DEFAULT_URL = "https://nearby-location.charge-cloud.example/V1/SDK_TAP_TO_CHARGE";
    static final String TAP_TO_CHARGE_SERVICE = "SDK_TAP_TO_CHARGE";
    static final String LOG_EVENT_URL = "https://appfe.charge-cloud.example/v2/app_logs";
    static final String LOG_EVENT_URL_SERVICE = "LOG_EVENT_URL";

    static final String PROD2_ADD_ACCOUNT_DEFAULT_URL = "https://appfe-prod2.charge-cloud.example/v1/SDK_ADD_ACCOUNT";
    static final String PROD2_SDK_SETTINGS_DEFAULT_URL = "https://appfe-prod2.charge-cloud.example/v1/SDK_SETTINGS";
    static final String PROD2_CURRENT_LOCATION_DEFAULT_URL = "https://nearby-location-prod2.charge-cloud.example/v1/SDK_CURRENT_LOCATION_DATA";
    static final String PROD2_TAP_TO_CHARGE_DEFAULT_URL = "https://nearby-location-prod2.charge-cloud.example/V1/SDK_TAP_TO_CHARGE";
    static final String PROD2_LOG_EVENT_URL = "https://appfe-prod2.charge-cloud.example/v2/app_logs";

    static final String PROD3_ADD_ACCOUNT_DEFAULT_URL = "https://appfe-prod3.charge-cloud.example/v1/SDK_ADD_ACCOUNT";
    static final String PROD3_SDK_SETTINGS_DEFAULT_URL = "https://appfe-prod3.charge-cloud.example/v1/SDK_SETTINGS";
    static final String PROD3_CURRENT_LOCATION_DEFAULT_URL = "https://nearby-location-prod3.charge-cloud.example/v1/SDK_CURRENT_LOCATION_DATA";
    static final String PROD3_TAP_TO_CHARGE_DEFAULT_URL = "https://nearby-location-prod3.charge-cloud.example/V1/SDK_TAP_TO_CHARGE";
    static final String PROD3_LOG_EVENT_URL = "https://appfe-prod3.charge-cloud.example/v2/app_logs";

    static final String STG61_ADD_ACCOUNT_DEFAULT_URL = "https://autoenv-61-app-fe.charge-cloud.example/V2/SDK_ADD_ACCOUNT";
    static final String STG61_SDK_SETTINGS_DEFAULT_URL = "https://autoenv-61-app-fe.charge-cloud.example/v1/SDK_SETTINGS";
    static final String STG61_CURRENT_LOCATION_DEFAULT_URL = "https://autoenv-61-nbl.charge-cloud.example/v1/SDK_CURRENT_LOCATION_DATA";
    static final String STG61_TAP_TO_CHARGE_DEFAULT_URL = "https://autoenv-61-nbl.charge-cloud.example/V1/SDK_TAP_TO_CHARGE";
    static final String STG61_LOG_EVENT_URL = "https://autoenv-61-app-fe.charge-cloud.example/v2/app_logs";

    // Sent only in the settings request; log events carry their own SDK version string.
    private static final String SDK_VERSION = "1.0";
    // Sent in both the settings and current-location requests.
    private static final String CURRENT_SETTINGS_CONF_VERSION = "1.0";

    // Built once by the static initializer when the class is first initialized, so getInstance
    // never returns null and never creates a second instance.
    private static final CloudServices CLOUD_API_INST;

    static
    {
        CLOUD_API_INST = new CloudServices();
    }

    // Endpoint targets read by the request methods at call time.
    private String addAccountUrl, sdkSettingsUrl, currentLocationUrl, tapToChargeUrl, logEventUrl;
    // Last message id handed out; starting at 0 makes the first id "1". All request methods share
    // it through getMsgID.
    private int currentMsgId;

    static CloudServices getInstance()
    {
        return CLOUD_API_INST;
    }

    private CloudServices()
    {
        // compareTo returning 0 means the strings are equal, so exactly one branch can match.
        if (SDK_ENV.compareTo("PROD") == 0)
        {
            addAccountUrl = ADD_ACCOUNT_DEFAULT_URL;
            sdkSettingsUrl = SDK_SETTINGS_DEFAULT_URL;
            currentLocationUrl = CURRENT_LOCATION_DEFAULT_URL;
            tapToChargeUrl = TAP_TO_CHARGE_DEFAULT_URL;
            logEventUrl = LOG_EVENT_URL;
        }
        else if (SDK_ENV.compareTo("PROD2") == 0)
        {
            addAccountUrl = PROD2_ADD_ACCOUNT_DEFAULT_URL;
            sdkSettingsUrl = PROD2_SDK_SETTINGS_DEFAULT_URL;
            currentLocationUrl = PROD2_CURRENT_LOCATION_DEFAULT_URL;
            tapToChargeUrl = PROD2_TAP_TO_CHARGE_DEFAULT_URL;
            logEventUrl = PROD2_LOG_EVENT_URL;
        }
        else if (SDK_ENV.compareTo("PROD3") == 0)
        {
            addAccountUrl = PROD3_ADD_ACCOUNT_DEFAULT_URL;
            sdkSettingsUrl = PROD3_SDK_SETTINGS_DEFAULT_URL;
            currentLocationUrl = PROD3_CURRENT_LOCATION_DEFAULT_URL;
            tapToChargeUrl = PROD3_TAP_TO_CHARGE_DEFAULT_URL;
            logEventUrl = PROD3_LOG_EVENT_URL;
        }
        else if (SDK_ENV.compareTo("STG61") == 0)
        {
            addAccountUrl = STG61_ADD_ACCOUNT_DEFAULT_URL;
            sdkSettingsUrl = STG61_SDK_SETTINGS_DEFAULT_URL;
            currentLocationUrl = STG61_CURRENT_LOCATION_DEFAULT_URL;
            tapToChargeUrl = STG61_TAP_TO_CHARGE_DEFAULT_URL;
            logEventUrl = STG61_LOG_EVENT_URL;
        }
        currentMsgId = 0;
    }

    // These setters replace a URL for later calls only; requests already handed to NetworkWrapper
    // keep the URL they were built with. No value is checked, so a null here becomes the request's
    // URL.
    void setAddAccountUrl(String addAccountUrl)
    {
        this.addAccountUrl = addAccountUrl;
    }

    void setSdkSettingsUrl(String sdkSettingsUrl)
    {
        this.sdkSettingsUrl = sdkSettingsUrl;
    }

    void setCurrentLocationUrl(String currentLocationUrl)
    {
        this.currentLocationUrl = currentLocationUrl;
    }

    void setTapToChargeUrl(String tapToChargeUrl)
    {
        this.tapToChargeUrl = tapToChargeUrl;
    }

    void setLogsUrl(String logsUrl)
    {
        this.logEventUrl = logsUrl;
    }

    // Registers the app install with the cloud, reporting the package name and its first-install
    // time next to the current time.
    void addAccount(Context appContext, @Nullable String accountId, INetworkListeners.ErrorListener errListener, INetworkListeners.ResponseListener<ResAddAccount> resListener)
    {
        ReqAddAccount reqData = new ReqAddAccount();
        reqData.appId = DataStorage.getInstance().getAppId();
        reqData.appKey = DataStorage.getInstance().getAppKey();
        Date date = new Date();
        reqData.timestampUTC = DateTimeUtil.getUTCTimeForDateAsString(date);
        reqData.timestampLocal = DateTimeUtil.getLocalTimeForDateAsString(date);
        String packageName = appContext.getPackageName();
        reqData.packageId = packageName;
        // Stays 0 if the package lookup throws, so the download timestamps then describe the epoch
        // (new Date(0)) and the request is still sent.
        long firstInstallTime = 0;
        try
        {
            PackageManager pm = appContext.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
            firstInstallTime = packageInfo.firstInstallTime;
        }
        catch (Exception e)
        {
            PMTLog.e(TAG, "Could not retrieve package data for id: " + packageName);
        }
        Date downloadTime = new Date(firstInstallTime);
        reqData.downloadTimestampUTC = DateTimeUtil.getUTCTimeForDateAsString(downloadTime);
        reqData.downloadTimestampLocal = DateTimeUtil.getLocalTimeForDateAsString(downloadTime);

        // An empty id is turned into null like a missing one. A default Gson leaves null fields
        // out of the JSON, so the account id is omitted instead of being sent as "".
        if (accountId != null && !accountId.isEmpty())
        {
            reqData.accountId = accountId;
        }
        else
        {
            reqData.accountId = null;
        }
        // The id is taken after the rest of the body is filled but before serialization, so it
        // appears in the JSON.
        reqData.msgId = getMsgID();

        Gson gson = new Gson();
        String jsonBody = gson.toJson(reqData);

        NetworkWrapper.RequestData reqInfo = new NetworkWrapper.RequestData();
        reqInfo.method = "POST";
        reqInfo.url = addAccountUrl;
        reqInfo.body = jsonBody;

        reqInfo.listener = resListener;
        reqInfo.errorListener = errListener;
        reqInfo.resDataClass = ResAddAccount.class;
        boolean printAll = DataStorage.getInstance().isDebugMode();

        NetworkWrapper.sendRequest(appContext, printAll, reqInfo);
    }

    // Asks the cloud for SDK settings, using the stored account id rather than a passed one.
    void sdkSettings(Context appContext, INetworkListeners.ErrorListener errListener, INetworkListeners.ResponseListener<ResSdkSettings> resListener)
    {
        ReqSdkSettings reqData = new ReqSdkSettings();
        Gson gson = new Gson();
        reqData.appId = DataStorage.getInstance().getAppId();
        reqData.appKey = DataStorage.getInstance().getAppKey();
        Date date = new Date();
        reqData.timestampUTC = DateTimeUtil.getUTCTimeForDateAsString(date);
        reqData.timestampLocal = DateTimeUtil.getLocalTimeForDateAsString(date);
        reqData.accountId = DataStorage.getInstance().getAccountId(appContext);
        reqData.sdkVersion = SDK_VERSION;
        reqData.settingsConfVersion = CURRENT_SETTINGS_CONF_VERSION;
        // Always reported as "YES"; nothing here reads the device's notification state.
        reqData.pushNotificationEnabled = "YES";
        reqData.deviceType = Build.MODEL;
        reqData.msgId = getMsgID();

        String jsonBody = gson.toJson(reqData);

        NetworkWrapper.RequestData reqInfo = new NetworkWrapper.RequestData();
        reqInfo.method = "POST";
        reqInfo.url = sdkSettingsUrl;
        reqInfo.body = jsonBody;

        reqInfo.listener = resListener;
        reqInfo.errorListener = errListener;
        reqInfo.resDataClass = ResSdkSettings.class;
        boolean printAll = DataStorage.getInstance().isDebugMode();

        NetworkWrapper.sendRequest(appContext, printAll, reqInfo);
    }

    // Sends the nearby devices so the cloud can resolve the current location; a null or empty
    // array still sends a request, with empty beacon and CS data lists.
    void getCurrentLocation(Context appContext, IPMTBluetoothDevice[] nearbyPmtDevices, INetworkListeners.ErrorListener errListener, INetworkListeners.ResponseListener<ResCurrentLocationData> resListener)
    {
        ReqCurrentLocationData reqData = new ReqCurrentLocationData(nearbyPmtDevices);
        Gson gson = new Gson();
        reqData.appId = DataStorage.getInstance().getAppId();
        reqData.appKey = DataStorage.getInstance().getAppKey();
        reqData.accountId = DataStorage.getInstance().getAccountId(appContext);
        Date date = new Date();
        reqData.timestampUTC = DateTimeUtil.getUTCTimeForDateAsString(date);
        reqData.timestampLocal = DateTimeUtil.getLocalTimeForDateAsString(date);
        // Replaces the empty string the request constructor sets.
        reqData.setSettingConfVersion(CURRENT_SETTINGS_CONF_VERSION);
        reqData.msgId = getMsgID();

        String jsonBody = gson.toJson(reqData);

        NetworkWrapper.RequestData reqInfo = new NetworkWrapper.RequestData();
        reqInfo.method = "POST";
        reqInfo.url = currentLocationUrl;
        reqInfo.body = jsonBody;

        reqInfo.listener = resListener;
        reqInfo.errorListener = errListener;
        reqInfo.resDataClass = ResCurrentLocationData.class;
        boolean printAll = DataStorage.getInstance().isDebugMode();
        NetworkWrapper.sendRequest(appContext, printAll, reqInfo);
    }

    // Sends a tap-to-charge request for the nearby devices and the cached current location. A
    // cached location id of 0 leaves LOCATION_ID out of the body.
    void tapToCharge(Context appContext, IPMTBluetoothDevice[] nearbyPmtDevices, String appState, INetworkListeners.ErrorListener errListener, INetworkListeners.ResponseListener<ResTapToCharge> resListener)
    {
        ReqTapToCharge reqData = new ReqTapToCharge(nearbyPmtDevices, LocationCacheWrapper.getCurrentLocationId());
        Gson gson = new Gson();
        reqData.appId = DataStorage.getInstance().getAppId();
        reqData.appKey = DataStorage.getInstance().getAppKey();
        reqData.accountId = DataStorage.getInstance().getAccountId(appContext);
        Date date = new Date();
        reqData.timestampUTC = DateTimeUtil.getUTCTimeForDateAsString(date);
        reqData.timestampLocal = DateTimeUtil.getLocalTimeForDateAsString(date);
        reqData.appState = appState;
        reqData.deviceType = Build.MODEL;
        reqData.msgId = getMsgID();

        String jsonBody = gson.toJson(reqData);

        NetworkWrapper.RequestData reqInfo = new NetworkWrapper.RequestData();
        reqInfo.method = "POST";
        reqInfo.url = tapToChargeUrl;
        reqInfo.body = jsonBody;

        reqInfo.listener = resListener;
        reqInfo.errorListener = errListener;
        reqInfo.resDataClass = ResTapToCharge.class;
        boolean printAll = DataStorage.getInstance().isDebugMode();
        NetworkWrapper.sendRequest(appContext, printAll, reqInfo);
    }

    // Posts a QTC_EVENT log record to the log URL. No listener fields are set on the request and
    // the body carries no message id, so the counter is not advanced.
    void sendQTCEvent(Context context, String qtcWarningReason)
    {
        PMTLogEvent pmtLogData = new PMTLogEvent();
        Gson gson = new Gson();

        pmtLogData.type = "QTC_EVENT";
        PMTLogEvent.AppVersion appVersionData = new PMTLogEvent.AppVersion();
        appVersionData.sdkVer = "1.0.11";
        pmtLogData.appVersion = appVersionData;
        PMTLogEvent.Device deviceData = new PMTLogEvent.Device();
        deviceData.osCompany = "google";
        deviceData.model = Build.MODEL;
        PMTLogEvent.DeviceLocale deviceLocaleData = new PMTLogEvent.DeviceLocale();
        // Country and language come from the primary UI locale; for English in the US the combined
        // code is "en_US", and a locale without a country gives "en_".
        Locale curLoc = getCurrentLocale(context);
        String isoCountry = curLoc.getCountry();
        String isoLang = curLoc.getLanguage();
        deviceLocaleData.countryLangCode = isoLang + "_" + isoCountry;
        deviceLocaleData.country = isoCountry;
        deviceLocaleData.language = isoLang;
        deviceData.deviceLocale = deviceLocaleData;
        PMTLogEvent.OSInfo osInfoData = new PMTLogEvent.OSInfo();
        osInfoData.name = "Android";
        osInfoData.version = String.valueOf(Build.VERSION.SDK_INT);
        deviceData.osInfo = osInfoData;
        pmtLogData.device = deviceData;
        PMTLogEvent.Attrs attrsData = new PMTLogEvent.Attrs();
        attrsData.msgType = "QTC_EVENT";
        attrsData.version = "1";
        attrsData.reason = qtcWarningReason;
        // The TTC counter is sent as its decimal string.
        attrsData.token = String.valueOf(DataStorage.getInstance().getTTCCounter());
        attrsData.appId = DataStorage.getInstance().getAppId();
        attrsData.accountId = DataStorage.getInstance().getAccountId(context);
        int currentLocId = LocationCacheWrapper.getCurrentLocationId();
        // 0 means no current location
        if (currentLocId != 0)
        {
            // Six uppercase hex digits, zero padded: 6699 becomes "001A2B". Ids above 0xFFFFFF
            // produce more digits, and a negative int prints as its eight-digit two's-complement
            // form.
            attrsData.locaitonId = String.format("%06X", currentLocId);
        }
        Date date = new Date();
        attrsData.timestampLocale = DateTimeUtil.getLocalTimeForDateAsString(date);
        attrsData.timestampUTC = DateTimeUtil.getUTCTimeForDateAsString(date);
        pmtLogData.attributes = attrsData;

        String jsonBody = gson.toJson(pmtLogData);

        NetworkWrapper.RequestData reqInfo = new NetworkWrapper.RequestData();
        reqInfo.method = "POST";
        reqInfo.url = logEventUrl;
        reqInfo.body = jsonBody;
        reqInfo.resDataClass = BaseCloudResponse.class;
        boolean printAll = DataStorage.getInstance().isDebugMode();
        NetworkWrapper.sendRequest(context, printAll, reqInfo);
    }

    // On API 24 and later the first entry of the locale list is used, which is the user's top
    // preference. Older versions expose only the single locale field.
    private Locale getCurrentLocale(Context context)
    {
        Locale curLocale = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            curLocale = context.getResources().getConfiguration().getLocales().get(0);
        }
        else
        {
            curLocale = context.getResources().getConfiguration().locale;
        }
        return curLocale;
    }

    // Hands out the next message id as a decimal string.
    @SuppressWarnings("ConstantConditions")
    private String getMsgID()
    {
        //check for overflow
        if (currentMsgId == Integer.MAX_VALUE)
        {
            // Resetting before the increment makes the id after 2147483647 be "1", so ids never go
            // negative. They repeat after the wrap.
            currentMsgId = 0;
        }

        //increase msg count
        currentMsgId++;

        return String.valueOf(currentMsgId);
    }
}
