/*
 * Opens the music selection screen for a result, skipping the launch when the activity is null or
 * finishing.
 */
package com.bravonex.app.utils;

import android.app.Activity;
import android.content.Intent;

import com.bravonex.app.video.MyMusicActivity;

public class TrackSelectorLauncher {
    public static void launch(Activity activity,
                              PreLaunchCallback callback,
                              int requestCode) {
        if (activity == null) {
            return;
        }
        if (activity.isFinishing()) {
            return;
        }
        startTrackSelector(activity, callback, requestCode);
    }

    private static void startTrackSelector(Activity activity, PreLaunchCallback callback, int requestCode) {
        if (callback != null) {
            // A null callback is skipped; otherwise it runs before the activity starts, and the
            // selection comes back through the caller's onActivityResult with requestCode.
            callback.onBeforeLaunch();
        }

        Intent trackSelectorIntent = new Intent(activity, MyMusicActivity.class);
        activity.startActivityForResult(trackSelectorIntent, requestCode);
    }

    public interface PreLaunchCallback {
        void onBeforeLaunch();
    }
}
