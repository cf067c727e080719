/*
 * Declares what an auto-play helper needs from its list: the number of video items and the
 * ShareCallback for a given position. Implementers override getThreshold only when an item must be
 * partly visible.
 */
package com.bravonex.cloudlib.sns.videolist.autoplay.provider;

import com.bravonex.baselib.sns.player.list.item.ShareCallback;

/** The items an auto-play helper tracks. */
public interface SizeProvider {
    ShareCallback getShareCallback(int position);

    int getVideoItemCount();

    /** Percent of an item that must be on screen before it counts as visible; 0 means any part. */
    default int getThreshold() {
        return 0;
    }
}
