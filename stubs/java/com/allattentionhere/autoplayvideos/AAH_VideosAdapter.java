// Small working replacement for AutoplayVideos' AAH_VideosAdapter (the AutoplayVideos library is
// served by no registry here).
package com.allattentionhere.autoplayvideos;

import android.support.v7.widget.RecyclerView;

/**
 * Adapter base of the offer lists. A row's AAH_VideoImage starts and stops its video itself as
 * the row enters and leaves the screen.
 */
public abstract class AAH_VideosAdapter extends RecyclerView.Adapter<AAH_CustomViewHolder> {
}
