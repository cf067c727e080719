package com.bravonex.app.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.bravonex.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static org.robolectric.Shadows.shadowOf;

/** "Add music" opens the system audio picker; the picked file is handed back as a local track. */
@RunWith(RobolectricTestRunner.class)
public class MyMusicActivityTest {
    @Test
    public void pickedAudioIsReturnedAsLocalTrack() {
        MyMusicActivity a = Robolectric.buildActivity(MyMusicActivity.class).setup().get();
        a.findViewById(R.id.music_add_button).performClick();
        ShadowActivity sa = shadowOf(a);
        // getNextStartedActivity takes the intent that the click started; receiveResult below
        // answers that same intent.
        Intent pick = sa.getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("audio/*", pick.getType());

        Uri song = Uri.parse("content://media/external/audio/media/7");
        sa.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(song));
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, sa.getResultCode());
        assertEquals(song, sa.getResultIntent().getData());
        assertTrue(sa.getResultIntent().getBooleanExtra("IS_LOCAL", false));
    }
}
