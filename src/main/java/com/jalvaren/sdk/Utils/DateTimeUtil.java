/*
 * Formats a Date as "yyyy-MM-dd'T'HH:mm:ss'Z'", either in UTC or in the device's default time
 * zone; the two methods differ only in the zone set on the formatter.
 */
package com.jalvaren.sdk.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class DateTimeUtil {

    private static String DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    public static String getUTCTimeForDateAsString(Date time) {
        // A new SimpleDateFormat is built on every call, so no formatter instance is shared
        // between threads; Locale.US keeps the digits ASCII.
        SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_PATTERN, Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dateFormat.format(time);
    }

    public static String getLocalTimeForDateAsString(Date time) {
        // Uses the same pattern, so the output still ends with a literal Z even though the time
        // shown is local.
        SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_PATTERN, Locale.US);
        dateFormat.setTimeZone(TimeZone.getDefault());
        return dateFormat.format(time);
    }
}
