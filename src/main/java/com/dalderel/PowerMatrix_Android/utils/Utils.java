package com.dalderel.PowerMatrix_Android.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;

import com.dalderel.PowerMatrix_Android.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Static helpers shared by the app: sizes, URL shaping, date and distance texts, device checks and
 * snackbars.
 *
 * The cloud's media URLs are Cloudinary-style ({@code .../upload/<public id>}): the URL helpers put
 * a transformation (size, quality) after "upload/" and fetch nothing. An empty URL gives "", a URL
 * without "upload/" or already carrying that transformation comes back as it is.
 */
public final class Utils {

    private static final String TAG = Utils.class.getSimpleName();

    private static final String CLOUDINARY_UPLOAD = "/upload/";

    /**
     * Side of a venue logo, in dp.
     */
    private static final int VENUE_LOGO_SIZE_DP = 64;

    private Utils() {
    }

    public static int dpToPx(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * For ACTION_VIEW: a link without a scheme (e.g. "www.example.com") gets "http://".
     */
    public static String formatUrl(Context context, String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        return Uri.parse(url).getScheme() == null ? "http://" + url : url;
    }

    /**
     * An offer image at most as wide as the screen.
     */
    public static String formatCloudinaryUrlForOfferImage(String url) {
        return addCloudinaryTransformation(url, "w_" + screenWidthPx() + ",c_limit,q_auto");
    }

    public static String formatCloudinaryUrlForVenueLogo(Context context, String url) {
        int side = Math.round(VENUE_LOGO_SIZE_DP * context.getResources().getDisplayMetrics().density);
        return addCloudinaryTransformation(url, "w_" + side + ",h_" + side + ",c_fit,q_auto");
    }

    /**
     * A feed video at most as wide as the screen. The row's thumbnail is this URL with "mp4"
     * turned into "jpg", so the transformation holds no "mp4".
     */
    public static String formatUrlCloudinaryFeedVideo(String url) {
        return addCloudinaryTransformation(url, "w_" + screenWidthPx() + ",c_limit,q_auto");
    }

    /**
     * A full-screen video at the best quality; the caller has already taken out the feed's
     * "ac_none/" (no audio) part.
     */
    public static String formatUrlCloudinaryFeedVideoFullScreen(String url) {
        return addCloudinaryTransformation(url, "q_auto:best");
    }

    /**
     * The venue header's image, cropped to the screen's width and to the shape of the header's
     * placeholder drawable (only to the width when the drawable has no size of its own).
     */
    public static String formatUrlCloudinaryVenueHeaderBackgroundImg(Context context, String url, int placeholderRes) {
        int width = context.getResources().getDisplayMetrics().widthPixels;
        Drawable placeholder = ContextCompat.getDrawable(context, placeholderRes);
        if (placeholder != null && placeholder.getIntrinsicWidth() > 0 && placeholder.getIntrinsicHeight() > 0) {
            int height = width * placeholder.getIntrinsicHeight() / placeholder.getIntrinsicWidth();
            return addCloudinaryTransformation(url, "w_" + width + ",h_" + height + ",c_fill,q_auto");
        }
        return addCloudinaryTransformation(url, "w_" + width + ",c_limit,q_auto");
    }

    /**
     * ISO 8601 date, e.g. "1990-05-31": the stored birth date and the cloud's DOB field. The age
     * dialog gives the picked day in UTC, so the day is read in UTC.
     *
     * @return null for a null date.
     */
    public static String formatDateToISO(Date date) {
        return date == null ? null : utcFormat("yyyy-MM-dd").format(date);
    }

    /**
     * The analytics' date form, e.g. "05/31/1990", as the other Localytics dates.
     *
     * @return null for a null date.
     */
    public static String formatDateToLocalytics(Date date) {
        return date == null ? null : utcFormat("MM/dd/yyyy").format(date);
    }

    private static SimpleDateFormat utcFormat(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /**
     * The expiry date shown to the user, in the device's language, e.g. "May 31, 2019".
     */
    public static String formatRewardExperationDate(long expirationTimestampMS) {
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(expirationTimestampMS));
    }

    /**
     * Under 1 km in whole meters ("350 m"), else in km with one decimal ("2.4 km").
     */
    public static String getDistanceAsFormattedString(Context context, double distanceInKM) {
        if (distanceInKM < 1) {
            return context.getString(R.string.distance_in_meters, Math.round(distanceInKM * 1000));
        }
        return context.getString(R.string.distance_in_km, distanceInKM);
    }

    /**
     * @return the SIM's operator code (MCC and MNC), "" without telephony.
     */
    public static String getSimOperator(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager != null ? telephonyManager.getSimOperator() : "";
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            DebugLog.d(TAG, packageName + " is not installed");
            return false;
        }
    }

    public static boolean isValidEmailFormat(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static void showSnackBar(View view, String message) {
        Snackbar.make(view, message, Snackbar.LENGTH_LONG).show();
    }

    /**
     * The snackbar stays until its action is taken (or another replaces it).
     */
    public static void showSnackBarWithAction(View view, String message, String action, View.OnClickListener listener) {
        Snackbar.make(view, message, Snackbar.LENGTH_INDEFINITE).setAction(action, listener).show();
    }

    private static int screenWidthPx() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    private static String addCloudinaryTransformation(String url, String transformation) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        int at = url.indexOf(CLOUDINARY_UPLOAD);
        if (at < 0 || url.contains(CLOUDINARY_UPLOAD + transformation + "/")) {
            return url;
        }
        at += CLOUDINARY_UPLOAD.length();
        return url.substring(0, at) + transformation + "/" + url.substring(at);
    }
}
