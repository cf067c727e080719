/*
 * Returns, in pixels, half the screen height minus the status bar and a 57 dp band. For example, a
 * 2000 px screen with a 60 px bar at density 3 gives 1000 - 60 - 171 = 769.
 */
package com.bravonex.app.home.layout;

import android.content.Context;

import com.bravonex.app.common.utils.DensityUtils;
import com.bravonex.baselib.common.TheApplication;

/**
 * Helper class to calculate the viewport height of the page.
 *
 */

public class ViewportHeightHelper {

    public static int getAvailableHeight() {
        Context context = TheApplication.getAppContext();
        return DensityUtils.getScreenHeight(context) / 2
                - DensityUtils.getStatusBarHeight(context)
                - DensityUtils.dpToPx(context, 57);
    }
}
