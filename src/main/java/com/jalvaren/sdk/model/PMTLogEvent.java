/*
 * Gson model of one log event sent as JSON. It holds an event_type string plus three nested
 * objects: device (make, model, locale and platform), attributes (message type, ids, timestamps,
 * token, reason and location id) and application (app and SDK versions). Every leaf is a public
 * String, so callers fill the tree directly before serialising. JSON keys come only from the
 * SerializedName values, so the Java field names can change without altering the JSON.
 */
package com.jalvaren.sdk.model;

import com.google.gson.annotations.SerializedName;

public class PMTLogEvent {
    @SerializedName("device")
    public Device device;

    @SerializedName("attributes")
    public Attrs attributes;

    @SerializedName("event_type")
    public String type;

    @SerializedName("application")
    public AppVersion appVersion;

    @SuppressWarnings("SpellCheckingInspection")
    public static class Attrs {
        @SuppressWarnings("WeakerAccess")
        @SerializedName("MESSAGE_TYPE")
        public String msgType;

        @SerializedName("VERSION")
        public String version;

        @SerializedName("APP_ID")
        public String appId;

        @SerializedName("ACCOUNT_ID")
        public String accountId;

        /**
         * Both timestamps are plain strings in whatever format the caller writes.
         */
        @SerializedName("TIMESTAMP_LOCAL")
        public String timestampLocale;

        @SerializedName("TIMESTAMP_UTC")
        public String timestampUTC;

        @SerializedName("TOKEN")
        public String token;

        @SerializedName("REASON")
        public String reason;

        @SerializedName("LOCATION_ID")
        public String locaitonId;
    }

    public static class OSInfo {

        @SerializedName("name")
        public String name;

        @SerializedName("version")
        public String version;

    }

    public static class DeviceLocale {

        @SerializedName("code")
        public String countryLangCode;

        @SerializedName("language")
        public String language;

        @SerializedName("country")
        public String country;

    }

    @SuppressWarnings("WeakerAccess")
    public static class AppVersion {

        @SerializedName("version_name")
        public String appVer;

        @SerializedName("sdk_version")
        public String sdkVer;

    }

    /**
     * Serialised as an object with "make" and "model" strings plus nested "locale" (DeviceLocale)
     * and "platform" (OSInfo) objects.
     */
    public static class Device {
        @SerializedName("make")
        public String osCompany;

        @SerializedName("model")
        public String model;

        @SerializedName("locale")
        public DeviceLocale deviceLocale;

        @SerializedName("platform")
        public OSInfo osInfo;
    }
}
