/*
 * Starts a background service whose worker-thread handler does nothing with any intent it is
 * given, so starting it only runs the service lifecycle.
 */
package com.bravonex.app.cloud.share.newshare;

import android.app.IntentService;
import android.content.Intent;

public final class CrossProcessResultPageService extends IntentService {

    public static final String TAG = CrossProcessResultPageService.class.getSimpleName();

    public CrossProcessResultPageService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
