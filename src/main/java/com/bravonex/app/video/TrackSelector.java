/*
 * Works as a pass-through: whatever result code and data MyMusicActivity returns become this
 * activity's result before it finishes.
 */
package com.bravonex.app.video;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/** Picks the music for a video: opens the user's music list and hands its choice back to the caller. */
public class TrackSelector extends Activity {
    private static final int REQUEST_MY_MUSIC = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Launched only on first creation; after recreation the pending request's result still
        // arrives, so launching again would open a second list.
        if (savedInstanceState == null) {
            startActivityForResult(new Intent(this, MyMusicActivity.class), REQUEST_MY_MUSIC);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_MY_MUSIC) {
            setResult(resultCode, data);
            finish();
        }
    }
}
