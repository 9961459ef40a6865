/*
 * Checks the Utils helpers with valid, malformed and null inputs in a single test. Only the
 * distance helper uses the Context.
 */
package com.dalderel.PowerMatrix_Android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * The rules the sign-up form, the stored birth date, the distance texts and the media URLs rest on.
 * Plain helpers: a bare Application serves them, without the app's start-up.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UtilsTest {

    @Test
    public void helpersFollowTheirRules() {
        Context context = RuntimeEnvironment.getApplication();

        assertTrue(Utils.isValidEmailFormat("dana.levi@example.com"));
        // Both a missing dot after the @ and a missing @ are rejected, and null gives false
        // instead of throwing.
        assertFalse(Utils.isValidEmailFormat("dana.levi@example"));
        assertFalse(Utils.isValidEmailFormat("dana.levi.example.com"));
        assertFalse(Utils.isValidEmailFormat(null));

        // The date is built in UTC. set(year, month, day) leaves the time of day at the calendar's
        // current clock, and Calendar.MAY is the constant for May.
        Calendar utc = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        utc.set(1990, Calendar.MAY, 31);
        Date birthDate = utc.getTime();
        // The same date comes out as year-month-day in ISO form and as month/day/year for the
        // second format. A null date gives null from both helpers.
        assertEquals("1990-05-31", Utils.formatDateToISO(birthDate));
        assertEquals("05/31/1990", Utils.formatDateToLocalytics(birthDate));
        assertNull(Utils.formatDateToISO(null));
        assertNull(Utils.formatDateToLocalytics(null));

        // A distance of 0.35 is shown in metres as 350, and 2.43 is shown in kilometres rounded to
        // one decimal.
        assertEquals("350 m", Utils.getDistanceAsFormattedString(context, 0.35));
        assertEquals("2.4 km", Utils.getDistanceAsFormattedString(context, 2.43));

        // Empty and null URLs both come back as an empty string.
        assertEquals("", Utils.formatCloudinaryUrlForOfferImage(""));
        assertEquals("", Utils.formatUrlCloudinaryFeedVideo(null));
        String video = "https://media.example.com/demo/video/upload/ac_none/v1/offers/clip.mp4";
        String feedVideo = Utils.formatUrlCloudinaryFeedVideo(video);
        // The feed form inserts a segment that starts with w_ and digits right after /upload/,
        // before the URL's own ac_none segment.
        assertTrue(feedVideo, feedVideo.matches(
                "https://media\\.example\\.com/demo/video/upload/w_\\d+,[^/]+/ac_none/v1/offers/clip\\.mp4"));
        // Applying the helper again to its own output leaves the URL unchanged, so the segment is
        // never added twice.
        assertEquals(feedVideo, Utils.formatUrlCloudinaryFeedVideo(feedVideo));
    }
}
