/*
 * Reply to the app settings call. Gson fills the private fields, and the getters expose the
 * version, embedding, opt-out and tutorial counter values.
 */
package com.dalderel.PowerMatrix_Android.cloud;

import com.google.gson.annotations.SerializedName;

public class ResAppSettings extends BaseCloudResponse {
    private static final String TAG = ResAppSettings.class.getSimpleName();
    @SerializedName("OBSOLETE_VERSION")
    private boolean isObsoleteVersion;

    @SerializedName("EMBEDDED_CHARGING")
    private boolean treatAsEmbedded;

    @SerializedName("USER_OPT_OUT")
    private boolean userOptOut;

    @SerializedName("FAST_CHARGE_ENABLED")
    private boolean isFastChargeEnabled;

    @SerializedName("PUSH_PERMISSION_SESSION_NUM")
    private int pushPermissionNum;

    @SerializedName("SHOW_HOW_TO_CNT")
    private int showTapToChargeTutorialCounter;

    @SerializedName("SHOW_TTC_POPUP_CNT")
    private int showTapToChargeWelcomeCounter;

    public boolean isVersionObsolete() {
        return isObsoleteVersion;
    }

    public boolean isEmbedded() {
        return treatAsEmbedded;
    }

    public boolean isOptOut() {
        return userOptOut;
    }

    public int getShowTTCTutorialCounter() {
        return showTapToChargeTutorialCounter;
    }

    public int getShowTTCWelcomePopupCounter() {
        return showTapToChargeWelcomeCounter;
    }
}
