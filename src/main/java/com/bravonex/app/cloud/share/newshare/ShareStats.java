/*
 * Holds one process-wide count in a single eagerly built instance. The last setShareAppCount call
 * wins, and getShareAppCount reads 0 until something sets it.
 */
package com.bravonex.app.cloud.share.newshare;

/** Counts of the last result page, for its report. */
public class ShareStats {
    private static final ShareStats INSTANCE = new ShareStats();
    private int shareAppCount;

    public static ShareStats getInstance() {
        return INSTANCE;
    }

    /** Apps offered on the share card, "more" not counted. */
    public void setShareAppCount(int count) {
        shareAppCount = count;
    }

    public int getShareAppCount() {
        return shareAppCount;
    }
}
