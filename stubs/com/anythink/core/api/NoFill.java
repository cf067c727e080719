/* Stand-in for the TopOn (AnyThink) SDK, which no registry serves: holds only the members the app calls; it loads no ad and reports no fill through the listener. */
package com.anythink.core.api;

import android.os.Handler;
import android.os.Looper;

public final class NoFill {
    private NoFill() {}

    /** Delivers the no-fill error on the main thread, as the SDK reports load results. */
    public static void post(java.util.function.Consumer<AdError> listener) {
        if (listener == null) return;
        new Handler(Looper.getMainLooper()).post(() -> listener.accept(AdError.noFill()));
    }
}
