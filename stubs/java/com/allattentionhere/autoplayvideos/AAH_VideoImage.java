// Small working replacement for AutoplayVideos' AAH_VideoImage (the AutoplayVideos library is
// served by no registry here): a row's thumbnail with its video played over it.
package com.allattentionhere.autoplayvideos;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.VideoView;

/**
 * Holds the thumbnail ImageView and, over it, a VideoView. With a video URL set, the video plays
 * while the view is attached to the window (or from when the URL is set, if it already is);
 * without one only the image shows.
 */
public class AAH_VideoImage extends FrameLayout {

    /**
     * The tag the view sets on itself, by which a row finds it.
     */
    static final String TAG = "aah_vi";

    private final ImageView imageView;

    private final VideoView videoView;

    private String videoUrl;

    public AAH_VideoImage(final Context context) {
        this(context, null);
    }

    public AAH_VideoImage(final Context context, @Nullable final AttributeSet attrs) {
        super(context, attrs);
        setTag(TAG);
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        videoView = new VideoView(context);
        videoView.setVisibility(View.GONE);
        addView(videoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public ImageView getImageView() {
        return imageView;
    }

    void setVideoUrl(final String url) {
        if (TextUtils.equals(url, videoUrl)) {
            return;
        }
        videoUrl = url;
        videoView.stopPlayback();
        videoView.setVisibility(View.GONE);
        if (!TextUtils.isEmpty(url)) {
            videoView.setVideoURI(Uri.parse(url));
            if (isAttachedToWindow()) {
                playVideo();
            }
        }
    }

    private void playVideo() {
        videoView.setVisibility(View.VISIBLE);
        videoView.start();
    }

    void pauseVideo() {
        videoView.pause();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!TextUtils.isEmpty(videoUrl)) {
            playVideo();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        pauseVideo();
        super.onDetachedFromWindow();
    }
}
