/*
 * Keeps app-wide values in the default SharedPreferences through one eagerly created singleton,
 * and holds a few more values in memory only. App settings are stored as Gson JSON. The first time
 * they are saved, they seed two countdown counters that the getAndReduce methods then lower by one
 * on each call. Saving a location id always clears the mandatory-login flag afterwards. Preference
 * access is wrapped in try/catch, so failures only go to DebugLog and the method returns its
 * default. Because DebugLog's bodies are empty, those failures leave no trace.
 */
package com.dalderel.PowerMatrix_Android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.dalderel.PowerMatrix_Android.cloud.ResAppSettings;

import java.util.ArrayList;
import java.util.HashSet;

public class DataStorage {

    private static final String TAG = DataStorage.class.getSimpleName();

    /**
     * All keys share the one default preferences file, so each must stay distinct from the others.
     * Renaming a key makes the value stored under the old name unreachable.
     */
    private static final String IS_FIRST_LAUNCH_KEY = "is_first_launch_key";
    private static final String APP_SETTINGS_KEY = "app_settings_key";
    private static final String TTC_TUTORIAL_SHOW_COUNTER_KEY = "ttc_tutorial_show_counter_key";
    private static final String TTC_SHOW_WELCOME_POPUP_COUNTER_KEY = "ttc_show_welcome_popup_counter_key";

    private static final String LOCATION_ID_KEY = "location_id_key";
    private static final String MANDATORY_LOGIN_ON_TTC_KEY = "mandatory_login_on_ttc_key";
    private static final String UNLOCKED_RESTRICTIONS_LIST_KEY = "unlocked_restrictions_list_key";
    private static final String USER_DATE_OF_BIRTH_KEY = "user_date_of_birth_key";

    //force default TTC tutorial show counter to be 3
    private static final int TTC_TUTORIAL_COUNTER_DEFAULT = 3;

    /**
     * Returned and decremented when settings never seeded the welcome counter: the first call
     * gives 30 and stores 29.
     */
    private static final int TTC_WELCOME_POPUP_COUNTER_DEFAULT = 30;

    /**
     * Only getOldAppAccountId reads this key; nothing in this class writes it.
     */
    private static final String OLD_ACCOUNT_ID_KEY = "pref_account_id";

    /**
     * The current battery percentage
     */
    private int batteryPercentage = 0;
    /**
     * if the device battery is charging
     */
    private boolean batteryIsCharging;

    /**
     * Built when the class loads; the private constructor at 47 leaves getInstance as the only way
     * in.
     */
    private static final DataStorage DATA_STORAGE_INST = new DataStorage();
    /**
     * Held in memory only and never persisted, so it starts empty again in each new process.
     */
    private ArrayList<Integer> managedVenueTaskLoaderIds;

    private DataStorage() {
    }

    public static DataStorage getInstance() {
        return DATA_STORAGE_INST;
    }

    /**
     * Creates the list on first use and then returns that same mutable instance, so callers add
     * and remove ids on the shared list directly.
     */
    public ArrayList<Integer> getManagedVenueTaskLocaderIds() {
        if (managedVenueTaskLoaderIds == null) {
            managedVenueTaskLoaderIds = new ArrayList<>();
        }
        return managedVenueTaskLoaderIds;
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so a
     * read straight after this sees the new value.
     */
    public void setIsFirstLaunch(final Context context,
                                 final boolean isFirstLaunch) {

        try {

            PreferenceManager
                    .getDefaultSharedPreferences(context)
                    .edit()
                    .putBoolean(
                            IS_FIRST_LAUNCH_KEY,
                            isFirstLaunch)
                    .apply();

        } catch (final Exception e) {

            DebugLog.e(TAG, "Error trying save is first launch");
        }
    }

    /**
     * Defaults to true when the key was never written, so a fresh install reports a first launch
     * until setIsFirstLaunch(context, false) runs. It returns false only if the read throws.
     */
    public boolean isFirstLaunch(final Context context) {

        boolean result = false;

        try {

            result = PreferenceManager
                    .getDefaultSharedPreferences(context)
                    .getBoolean(
                            IS_FIRST_LAUNCH_KEY,
                            true);

        } catch (final Exception e) {

            DebugLog.e(TAG, "Error retrieving first launch data");
        }

        return result;
    }

    public void setAppSettings(final Context context,
                               final ResAppSettings settings) {

        try {

            final SharedPreferences sharedPreferences = PreferenceManager
                    .getDefaultSharedPreferences(context);

            final String settingsDataJson = new Gson().toJson(settings);

            // This must be read before the write below. Afterwards getAppSettings would find the
            // new JSON and the counters would never be seeded. A stored value that fails to parse
            // also yields null and so counts as a first insert.
            final boolean firstInsert = (getAppSettings(context) == null);

            sharedPreferences
                    .edit()
                    .putString(
                            APP_SETTINGS_KEY,
                            settingsDataJson)
                    .apply();

            // Later saves skip this, so progress already made on the countdowns is kept when
            // settings are refreshed.
            if (firstInsert) {
                //on first insert, update the tutorial show/welcome popup counter
                updateTTCTutorialShowCounter(context, settings.getShowTTCTutorialCounter());
                updateTTCWelcomePopupShowCounter(context, settings.getShowTTCWelcomePopupCounter());
            }

        } catch (final Exception e) {

            DebugLog.e(TAG, "Error while trying to save app settings data");

        }
    }

    /**
     * Callers catch the declared Exception: setAppSettings and the getAndReduce methods each wrap
     * the call in their own try/catch.
     */
    private void updateTTCTutorialShowCounter(final Context context, final int newShowCounter)
            throws Exception {

        final SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);

        sharedPreferences
                .edit()
                .putInt(
                        TTC_TUTORIAL_SHOW_COUNTER_KEY,
                        newShowCounter)
                .apply();
    }

    /**
     * Returns the value from before the decrement. With nothing seeded, calls return 3, 2, 1, 0,
     * -1 and so on, because there is no lower bound. If anything in the try throws, the default 3
     * is returned instead.
     */
    public int getAndReduceShowTTCTutorialCounter(final Context context) {

        int result = TTC_TUTORIAL_COUNTER_DEFAULT;

        try {

            final SharedPreferences sharedPreferences = PreferenceManager
                    .getDefaultSharedPreferences(context);

            final int currentCount = sharedPreferences
                    .getInt(
                            TTC_TUTORIAL_SHOW_COUNTER_KEY,
                            TTC_TUTORIAL_COUNTER_DEFAULT);

            // The decrement is written before the old value is returned, so two quick calls see
            // consecutive values.
            updateTTCTutorialShowCounter(context, currentCount - 1);

            result = currentCount;

        } catch (final Exception e) {

            DebugLog.e(TAG, "Error retrieving current show counter for tutorial");

        }

        return result;
    }

    private void updateTTCWelcomePopupShowCounter(final Context context, final int newShowCounter) throws Exception {

        final SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);

        sharedPreferences
                .edit()
                .putInt(
                        TTC_SHOW_WELCOME_POPUP_COUNTER_KEY,
                        newShowCounter)
                .apply();
    }

    /**
     * Works like getAndReduceShowTTCTutorialCounter but on the welcome popup counter, with default
     * 30.
     */
    public int getAndReduceShowTTCWelcomePopupCounter(final Context context) {

        int result = TTC_WELCOME_POPUP_COUNTER_DEFAULT;

        try {

            final SharedPreferences sharedPreferences = PreferenceManager
                    .getDefaultSharedPreferences(context);

            final int currentCount = sharedPreferences
                    .getInt(
                            TTC_SHOW_WELCOME_POPUP_COUNTER_KEY,
                            TTC_WELCOME_POPUP_COUNTER_DEFAULT);

            updateTTCWelcomePopupShowCounter(context, currentCount - 1);

            result = currentCount;

        } catch (final Exception e) {

            DebugLog.e(TAG, "Error retrieving current show counter for welcome popup");

        }

        return result;
    }

    /**
     * Returns false when no settings are stored or when the stored JSON cannot be parsed, since
     * getAppSettings returns null in both cases.
     */
    public boolean isEmbedded(final Context context) {

        boolean result = false;

        final ResAppSettings appSettings = getAppSettings(context);

        if (appSettings != null) {
            result = appSettings.isEmbedded();
        }

        return result;
    }

    /**
     * Builds a new ResAppSettings from the stored JSON on each call. Any exception during the read
     * or the parse ends in null.
     */
    private ResAppSettings getAppSettings(final Context context) {

        ResAppSettings result = null;

        try {

            final SharedPreferences sharedPreferences = PreferenceManager
                    .getDefaultSharedPreferences(context);

            final String currentAppSettings = sharedPreferences
                    .getString(
                            APP_SETTINGS_KEY,
                            null);

            if (currentAppSettings != null) {

                final Gson gson = new Gson();

                result = gson.fromJson(currentAppSettings, ResAppSettings.class);

            }

        } catch (final Exception e) {

            DebugLog.e(TAG, "Error retrieving app settings data");
        }

        return result;
    }

    /**
     * The reset below runs even when the save threw, so a failed save still clears the
     * mandatory-login flag.
     */
    public void setCurrentLocationId(final Context context,
                                     final String locationId) {

        try {

            final SharedPreferences sharedPreferences = PreferenceManager
                    .getDefaultSharedPreferences(context);

            sharedPreferences
                    .edit()
                    .putString(
                            LOCATION_ID_KEY,
                            locationId)
                    .apply();

        } catch (final Exception e) {

            DebugLog.e(TAG, "Error while trying to save location id");
        }

        //reset using rules to default state
        resetByLocationIdState(context);
    }

    /**
     * Clearing the mandatory-login flag is the only state reset tied to the location.
     */
    private void resetByLocationIdState(final Context context) {

        //since location is changed, the login state is no longer valid
        setLoginMandatoryOnTTC(context, false);
    }

    public String getCurrentLocationId(final Context context) {

        String result = null;

        try {

            result = PreferenceManager
                    .getDefaultSharedPreferences(context)
                    .getString(
                            LOCATION_ID_KEY,
                            null);

        } catch (final Exception e) {

            DebugLog.e(TAG, "Error retrieving location id");
        }

        return result;
    }

    /**
     * Also called with false from resetByLocationIdState whenever the location id is set.
     */
    public void setLoginMandatoryOnTTC(final Context context,
                                       final boolean mandatoryLoginOnTTC) {

        try {

            //always use the default shared prefs
            final SharedPreferences sharedPreferences = PreferenceManager
                    .getDefaultSharedPreferences(context);

            sharedPreferences
                    .edit()
                    .putBoolean(
                            MANDATORY_LOGIN_ON_TTC_KEY,
                            mandatoryLoginOnTTC)
                    .apply();

        } catch (final Exception e) {

            DebugLog.e(TAG, "Error while trying to save is login mandatory for TTC");
        }
    }

    /**
     * Defaults to false both when the flag was never stored and when the read throws.
     */
    public boolean isLoginMandatoryOnTTC(final Context context) {

        boolean result = false;

        try {

            //always use the default shared prefs
            result = PreferenceManager
                    .getDefaultSharedPreferences(context)
                    .getBoolean(
                            MANDATORY_LOGIN_ON_TTC_KEY,
                            false);

        } catch (final Exception e) {

            DebugLog.e(TAG, "Error retrieving mandatory login on TTC");
        }

        return result;
    }

    /**
     * The value goes into a set, so adding a restriction that is already present leaves the stored
     * set unchanged.
     */
    public void addUnlockedRestriction(final Context context,
                                       final String unlockedRestriction) {

        try {

            final SharedPreferences sharedPreferences = PreferenceManager
                    .getDefaultSharedPreferences(context);

            //important to first create a copy, as can only change the set instance from result
            HashSet<String> newUlockedRestrictionList = new HashSet<>(sharedPreferences.getStringSet(
                    UNLOCKED_RESTRICTIONS_LIST_KEY,
                    new HashSet<String>()));

            //add the newest unlocked restriction
            newUlockedRestrictionList.add(unlockedRestriction);

            //and save into shared prefs
            sharedPreferences
                    .edit()
                    .putStringSet(
                            UNLOCKED_RESTRICTIONS_LIST_KEY,
                            newUlockedRestrictionList)
                    .apply();

        } catch (final Exception e) {

            DebugLog.e(TAG, String.format("Error while trying to add new restriction: %s", unlockedRestriction));
        }
    }

    /**
     * Returns the set instance that SharedPreferences holds rather than a copy, so callers should
     * not modify it. On the first call with nothing stored, it writes an empty set. If the cast or
     * the read throws, it returns null.
     */
    public HashSet<String> getAllUnlockedRestriction(final Context context) {

        HashSet<String> result = null;

        try {

            SharedPreferences sharedPreferences = PreferenceManager
                    .getDefaultSharedPreferences(context);

            result = (HashSet<String>) sharedPreferences.getStringSet(
                    UNLOCKED_RESTRICTIONS_LIST_KEY,
                    null);

            if (result == null) {

                result = new HashSet<String>();

                sharedPreferences
                        .edit()
                        .putStringSet(
                                UNLOCKED_RESTRICTIONS_LIST_KEY,
                                result)
                        .apply();

            }

        } catch (final Exception e) {

            DebugLog.e(TAG, "Error retrieving unlocked restriction list");

        }

        return result;
    }

    /**
     * Stores the string exactly as given, with no parsing or format check.
     */
    public void setUserDateOfBirth(final Context context,
                                   final String userDateOfBirth) {

        try {

            PreferenceManager
                    .getDefaultSharedPreferences(context)
                    .edit()
                    .putString(
                            USER_DATE_OF_BIRTH_KEY,
                            userDateOfBirth)
                    .apply();

        } catch (final Exception e) {

            DebugLog.e(TAG, "Error while trying to save user date of birth");
        }
    }

    public String getUserDateOfBirth(final Context context) {

        String result = null;

        try {

            result = PreferenceManager
                    .getDefaultSharedPreferences(context)
                    .getString(
                            USER_DATE_OF_BIRTH_KEY,
                            null);

        } catch (final Exception e) {

            DebugLog.e(TAG, "Error retrieving user date of birth");
        }

        return result;
    }

    /**
     * Read-only access to an account id kept under OLD_ACCOUNT_ID_KEY.
     */
    public String getOldAppAccountId(final Context context) {

        String result = null;

        try {

            result = PreferenceManager
                    .getDefaultSharedPreferences(context)
                    .getString(
                            OLD_ACCOUNT_ID_KEY,
                            null);

        } catch (final Exception e) {

            DebugLog.e(TAG, "Error retrieving old app account id");
        }

        return result;
    }

    /**
     * Battery state lives only in memory and defaults to 0 and false until a caller sets it.
     */
    public int getBatteryPercentage() {
        return batteryPercentage;
    }

    public void setBatteryPercentage(int batteryPercentage) {
        this.batteryPercentage = batteryPercentage;
    }

    public boolean isBatteryCharging() {
        return batteryIsCharging;
    }

    public void setBatteryIsCharging(boolean batteryIsCharging) {
        this.batteryIsCharging = batteryIsCharging;
    }
}
