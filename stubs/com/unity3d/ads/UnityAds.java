/* Stand-in for the Unity Ads 3.x SDK, which no registry serves: holds only the members the app calls; no placement ever fills, and each listener is told so. */
package com.unity3d.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import java.util.concurrent.CopyOnWriteArraySet;

public final class UnityAds {
    public enum FinishState { ERROR, SKIPPED, COMPLETED }

    public enum UnityAdsError { NOT_INITIALIZED, INITIALIZE_FAILED, INVALID_ARGUMENT, VIDEO_PLAYER_ERROR, SHOW_ERROR, INTERNAL_ERROR }

    public enum PlacementState { READY, NOT_AVAILABLE, DISABLED, WAITING, NO_FILL }

    private static final CopyOnWriteArraySet<IUnityAdsListener> listeners = new CopyOnWriteArraySet<>();
    private static boolean initialized;

    private UnityAds() {}

    public static void initialize(Activity activity, String gameId) {
        initialized = true;
    }

    public static boolean isInitialized() { return initialized; }

    public static boolean isReady(String placementId) { return false; }

    public static PlacementState getPlacementState(String placementId) {
        return initialized ? PlacementState.NO_FILL : PlacementState.NOT_AVAILABLE;
    }

    public static void show(Activity activity, String placementId) {
        for (IUnityAdsListener l : listeners) l.onUnityAdsError(UnityAdsError.SHOW_ERROR, "placement " + placementId + " is not ready");
    }

    public static void addListener(IUnityAdsListener listener) {
        if (listener == null) return;
        listeners.add(listener);
        // Unlike Unity Ads, which only registers a listener, this stub also posts one
        // INTERNAL_ERROR to each added listener on the main thread, and skips that error if the
        // listener has been removed by then.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listeners.contains(listener)) listener.onUnityAdsError(UnityAdsError.INTERNAL_ERROR, "no fill: Unity Ads is not present in this build");
        });
    }

    public static void removeListener(IUnityAdsListener listener) { listeners.remove(listener); }

    public static String getVersion() { return "3.7.5"; }
}
