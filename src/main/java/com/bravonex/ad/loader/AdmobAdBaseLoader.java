/*
 * Abstract base that subclasses fill in with load, drawHandle and peekHandle. It stores the
 * context, the placement id, one pending callback and one cached handle.
 */
package com.bravonex.ad.loader;

import android.content.Context;

import com.bravonex.cloudlib.ads.AdManager;

/**
 * Base of the per-placement loaders: keeps the placement, the callback of the pending request and
 * the last loaded handle. No ads are loaded for users who hide ads (premium) or in the new-user
 * period.
 */
public abstract class AdmobAdBaseLoader<HANDLE, CALLBACK> {
    protected final Context context;
    protected final String placementId;
    /**
     * Only one callback is held; setting a new one replaces the earlier one.
     */
    private CALLBACK adCallback;
    /**
     * At most one handle is cached; hasAdInCache is a null check, so setting it to null marks the
     * cache empty.
     */
    private HANDLE cachedDataHandle;

    public AdmobAdBaseLoader(Context context, String placementId) {
        this.context = context;
        this.placementId = placementId;
    }

    public abstract void load();

    /** Hands out the cached handle and starts loading the next one. */
    public abstract HANDLE drawHandle();

    public abstract HANDLE peekHandle();

    public CALLBACK getAdCallback() {
        return adCallback;
    }

    public void setAdCallback(CALLBACK adCallback) {
        this.adCallback = adCallback;
    }

    public HANDLE getCachedDataHandle() {
        return cachedDataHandle;
    }

    public void setCachedDataHandle(HANDLE cachedDataHandle) {
        this.cachedDataHandle = cachedDataHandle;
    }

    public boolean hasAdInCache() {
        return cachedDataHandle != null;
    }

    public boolean isLoading() {
        // The base answer is always false.
        return false;
    }

    public boolean isPayUser() {
        // Asks the rule in AdManager on every call, so a change applies at once.
        return AdManager.shouldHideAds();
    }

    public boolean isInNewUserAvoidTimePeriod() {
        return AdManager.isNewUserAvoid();
    }
}
