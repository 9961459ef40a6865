/*
 * Plays one video full screen with standard media controls and closes itself when playback
 * completes. The URL comes from the "videoUrl" extra, has the "ac_none/" segment removed, and is
 * reformatted through Utils before being handed to the VideoView.
 */
package com.dalderel.PowerMatrix_Android;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.dalderel.PowerMatrix_Android.utils.LocalyticsManager;
import com.dalderel.PowerMatrix_Android.utils.Utils;

public class VideoActivity extends Activity {

    private static final String VIDEO_URL = "videoUrl";

    private VideoView venue_details_video_view;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_video);


        LocalyticsManager.tagScreen(getApplicationContext(), LocalyticsManager.VIDEO_AD);

        MediaController ctlr = new MediaController(this);
        venue_details_video_view = (VideoView) findViewById(R.id.venue_details_video_view);
        venue_details_video_view.setMediaController(ctlr);

        String videoUrl = getIntent().getStringExtra(VIDEO_URL);
        // String.replace removes every occurrence of the segment, not just the first.
        videoUrl = videoUrl.replace("ac_none/", "");
        venue_details_video_view.setVideoURI(Uri.parse(Utils.formatUrlCloudinaryFeedVideoFullScreen(videoUrl)));

        venue_details_video_view.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                finish();
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Playback starts in onResume, so it restarts each time the activity returns to the
        // foreground. Any exception from start is printed and the screen stays open.
        try {
            venue_details_video_view.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
