/*
 * Holds one process-wide share session. startShare records the first start time, onShared counts
 * shares, and resetShare ends the session by setting both to zero. A start time of 0 means there
 * is no session, which isShareEnabled and getShareTimeMillis both test.
 */
package com.bravonex.app.cloud.share.newshare;

import com.bravonex.app.iab.IabUtils;

/** The share session of the result page: when it started and how many shares it made. */
public class NewShareManager {
    private static final NewShareManager INSTANCE = new NewShareManager();
    private long startMillis;
    private int shareCount;

    public static NewShareManager getInstance() {
        return INSTANCE;
    }

    public synchronized void startShare() {
        // Later calls keep the first time. For example, started at t=1000 and called again at
        // t=5000, the elapsed time still counts from 1000.
        if (startMillis == 0) startMillis = System.currentTimeMillis();
    }

    public synchronized void onShared() {
        shareCount++;
    }

    public synchronized void resetShare() {
        startMillis = 0;
        shareCount = 0;
    }

    public boolean isShareEnabled() {
        return startMillis != 0;
    }

    public boolean isAdFree() {
        return IabUtils.isPremiumUser();
    }

    public synchronized int getShareCount() {
        return shareCount;
    }

    /** How long the page has been open; -1 outside a session. */
    public synchronized long getShareTimeMillis() {
        // For example, a session started 3000 ms ago gives 3000; after resetShare the result is
        // -1.
        return startMillis == 0 ? -1 : System.currentTimeMillis() - startMillis;
    }

    /** The result page's interstitial is for users who have not paid to remove ads. */
    public boolean isInterstitialEnabled() {
        return !isAdFree();
    }
}
