/*
 * Plays a video ad and reports how much of it was watched; as a triggered ad, its seek bar cannot
 * be dragged. onCreate records the start time and starts playback. onSaveInstanceState stores the
 * position, and onResume seeks back to it. When playback completes, or when back is pressed on a
 * triggered ad, populateResults formats the duration and position as minutes and seconds, sends an
 * analytics event, and returns them with the start time as the activity result.
 */
package com.dalderel.PowerMatrix_Android;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.SeekBar;
import android.widget.VideoView;

import com.dalderel.PowerMatrix_Android.utils.DebugLog;
import com.dalderel.PowerMatrix_Android.utils.LocalyticsManager;
import com.dalderel.PowerMatrix_Android.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class VideoTriggeredAdActivity extends Activity {

    private static final String TAG = VideoActivity.class.getSimpleName();

    public static final String IS_TRIGGERED_VIDEO_AD = "isTriggeredVideoAd";
    public static final String VIDEO_URL = "videoUrl";
    public static final String VIDEO_NAME = "videoName ";
    public static final String VIDEO_UID = "videoUid";
    public static final String START_WATCHING = "startWatching";
    public static final String CURRENT_POSITION = "currentPosition";
    public static final String DURATION = "duration";

    private Date startWatching;
    private boolean isTriggeredVideoAd = false;


    private VideoView venue_details_video_view;

    private String videoUrl;

    /**
     * Playback position in milliseconds. It is restored from saved state, applied by every
     * onResume, and is 0 on a fresh start.
     */
    private int stopPosition = 0;


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_triggeredad_video);

        if (savedInstanceState != null) {
            stopPosition = savedInstanceState.getInt("video_position");
        }

        LocalyticsManager.tagScreen(getApplicationContext(), LocalyticsManager.VIDEO_AD);


        isTriggeredVideoAd = getIntent().getBooleanExtra(VideoTriggeredAdActivity.IS_TRIGGERED_VIDEO_AD, false);


        videoUrl = getIntent().getStringExtra(VIDEO_URL);
        videoUrl = Utils.formatUrlCloudinaryFeedVideo(videoUrl);


        final MediaController ctlr = new MediaController(this);
        venue_details_video_view = (VideoView) findViewById(R.id.venue_details_video_view);
        venue_details_video_view.setMediaController(ctlr);

        venue_details_video_view.setVideoURI(Uri.parse(videoUrl));
        venue_details_video_view.setZOrderOnTop(true);

        venue_details_video_view.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                populateResults();
                finish();
            }
        });

        venue_details_video_view.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Reaches into MediaController's child layout by index to hide three buttons in
                // its first row. This requires the platform controller to have that nesting and at
                // least four children in that row.
                LinearLayout linearLayout = (LinearLayout) ctlr.getChildAt(0);
                LinearLayout linearLayout1 = (LinearLayout) linearLayout.getChildAt(0);

                linearLayout1.getChildAt(2).setVisibility(View.GONE);
                linearLayout1.getChildAt(1).setVisibility(View.GONE);
                linearLayout1.getChildAt(3).setVisibility(View.GONE);

                if (isTriggeredVideoAd) {
                    // The seek bar is located by looking up the platform id
                    // "mediacontroller_progress" by name in the android package.
                    int resourceId = VideoTriggeredAdActivity.this
                            .getResources()
                            .getIdentifier("mediacontroller_progress", "id",
                                    "android");
                    //seekbar
                    final SeekBar seekBar = (SeekBar) ctlr
                            .findViewById(resourceId);

                    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress,
                                                      boolean fromUser) {
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            // Disabling the bar as soon as a drag begins, and again when it ends,
                            // keeps the user from seeking through a triggered ad.
                            seekBar.setEnabled(false);
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            seekBar.setEnabled(false);
                        }
                    });
                }
            }
        });

        DebugLog.d(TAG, "====> [Triggered video_ad] displayVideoFromScheme - Current time: " +
                (new Date(System.currentTimeMillis())).toString());
        // Taken just before playback starts; populateResults formats this time as the
        // START_WATCHING value.
        startWatching = Calendar.getInstance().getTime();
        venue_details_video_view.start();
    }

    private void populateResults() {
        Bundle record = new Bundle();

        int duration = venue_details_video_view.getDuration();

        // Seconds are the remainder after whole minutes. For example, 125000 ms gives 2 minutes
        // and 125 - 120 = 5 seconds, formatted as "02 min, 05 sec".
        String durationString = String.format("%02d min, %02d sec",
                TimeUnit.MILLISECONDS.toMinutes(duration),
                TimeUnit.MILLISECONDS.toSeconds(duration) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration))
        );
        record.putString(DURATION, durationString);


        int pos = venue_details_video_view.getCurrentPosition();

        String positionString = String.format("%02d min, %02d sec",
                TimeUnit.MILLISECONDS.toMinutes(pos),
                TimeUnit.MILLISECONDS.toSeconds(pos) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(pos))
        );
        record.putString(CURRENT_POSITION, positionString);

        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
        String watchedDate = sdf.format(startWatching);
        record.putString(START_WATCHING, watchedDate);


        String videoUid = getIntent().getStringExtra(VIDEO_UID);
        String videoName = getIntent().getStringExtra(VIDEO_NAME);
        // Compares the raw millisecond values, so the video counts as watched to the end only when
        // the position equals the duration exactly.
        String watchedToTheEnd = (duration == pos) ? "YES" : "NO";

        LocalyticsManager.customDimension(getApplicationContext());
        LocalyticsManager.triggeredVideoAdEvent(videoUid, videoName, durationString, positionString, watchedToTheEnd);

        Intent returnIntent = new Intent();
        returnIntent.putExtras(record);
        // The caller gets the formatted strings under the DURATION, CURRENT_POSITION and
        // START_WATCHING keys.
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // A non-triggered video closes on back without sending the event or setting a result.
        if (isTriggeredVideoAd) {
            populateResults();
        }
        super.onBackPressed();
    }

    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The position is kept in the field as well as the bundle, so onResume seeks back to it
        // even when the activity is not recreated.
        stopPosition = venue_details_video_view.getCurrentPosition();
        venue_details_video_view.pause();
        savedInstanceState.putInt("video_position", stopPosition);
    }

    @Override
    protected void onResume() {
        super.onResume();
        venue_details_video_view.seekTo(stopPosition);
        venue_details_video_view.start();
    }


}
