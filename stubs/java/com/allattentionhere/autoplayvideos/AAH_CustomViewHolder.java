// Small working replacement for AutoplayVideos' AAH_CustomViewHolder (the AutoplayVideos library
// is served by no registry here).
package com.allattentionhere.autoplayvideos;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

/**
 * A row of the offer lists. A row with an AAH_VideoImage (found by its tag "aah_vi") shows its
 * image there and plays its video over it; other rows only keep the URLs.
 */
public class AAH_CustomViewHolder extends RecyclerView.ViewHolder {

    private final AAH_VideoImage aah_vi;

    private String imageUrl;

    public AAH_CustomViewHolder(final View itemView) {
        super(itemView);
        aah_vi = (AAH_VideoImage) itemView.findViewWithTag(AAH_VideoImage.TAG);
    }

    /**
     * An empty or null URL makes this an image row.
     */
    public void setVideoUrl(final String videoUrl) {
        if (aah_vi != null) {
            aah_vi.setVideoUrl(videoUrl);
        }
    }

    public void setImageUrl(final String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public ImageView getAAH_ImageView() {
        return aah_vi.getImageView();
    }

    public AAH_VideoImage getAah_vi() {
        return aah_vi;
    }

    public void pauseVideo() {
        if (aah_vi != null) {
            aah_vi.pauseVideo();
        }
    }
}
