// Small working replacement for AutoplayVideos' AAH_CustomRecyclerView (the AutoplayVideos library
// is served by no registry here): the RecyclerView of the video and image rows.
package com.allattentionhere.autoplayvideos;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * The list of the offer rows. Each row's AAH_VideoImage plays its own video while on screen, so
 * the list's playback options change nothing here: any URL plays, none is downloaded first, and
 * every video row on screen plays.
 */
public class AAH_CustomRecyclerView extends RecyclerView {

    public AAH_CustomRecyclerView(final Context context) {
        super(context);
    }

    public AAH_CustomRecyclerView(final Context context, @Nullable final AttributeSet attrs) {
        super(context, attrs);
    }

    public AAH_CustomRecyclerView(final Context context, @Nullable final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setCheckForMp4(final boolean checkForMp4) {
    }

    public void setPlayOnlyFirstVideo(final boolean playOnlyFirstVideo) {
    }

    public void setDownloadVideos(final boolean downloadVideos) {
    }

    public void setActivity(final Activity activity) {
    }
}
