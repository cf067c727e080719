/*
 * Returns the absolute path of the app's internal files directory, read through the application
 * context that TheApplication holds.
 */
package com.bravonex.baselib.support;

import com.bravonex.baselib.common.TheApplication;

/** Where the app keeps the files its effects read (the sketch textures live under "sketch"). */
public class ShareSessionState {
    public static String getBaseDirPath() {
        return TheApplication.getAppContext().getFilesDir().getAbsolutePath();
    }
}
