package com.bravonex.app.release;

import android.app.Activity;
import android.content.Context;

/**
 * Ad hooks for the editor: set up, check readiness, then show.
 */
public interface VideoAdController {

    public void initVideoAd();

    /**
     * The boolean result says whether the ad was shown.
     */
    public boolean showAd(boolean isHalf, boolean canSkip);

    public boolean isAdReady();

    public void handleEvent(int type, int id, byte value, boolean largeSize);

    public void setAdEnabled(boolean enabled);

    public Context getAppContext();

    public ItemHost getEditorController();

    public Activity getHostActivity();

    /**
     * Redraws the editor after its pattern sticker changed (edit mode 14); the sticker panel passes
     * (false, false).
     */
    public void refresh(boolean reload, boolean animate);
}
