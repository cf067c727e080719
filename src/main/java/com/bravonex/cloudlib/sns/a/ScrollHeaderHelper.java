/*
 * Entry points for other code: tag a header view and add or remove offset listeners on
 * HeaderScrollListener, with registration done only when FeatureFlags allows it.
 */
package com.bravonex.cloudlib.sns.a;

import android.view.View;

import com.bravonex.baselib.util.FeatureFlags;

public class ScrollHeaderHelper {

    /**
     * The tag set here is what HeaderScrollListener compares with its headerTag before moving the
     * header.
     */
    public static void setViewTag(View view, Object tag) {
        if (view == null)
            return;
        view.setTag(tag);
    }

    public static void register(HeaderOffsetListener listener) {
        // When the flag is off, listeners are never added, and no offsets reach them.
        if(!FeatureFlags.isEnabled())
            return;
        HeaderScrollListener.addListener(listener);
    }

    public static void unregister(HeaderOffsetListener listener) {
        if(!FeatureFlags.isEnabled())
            return;
        HeaderScrollListener.removeListener(listener);
    }
}
