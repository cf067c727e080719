package com.bravonex.app.videoedit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.bravonex.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoEditTrimActivityTest {
    @Test
    public void confirmingTheTrimReturnsTheRangeToTheVideoEditor() {
        Intent intent = new Intent().putExtra("image_path", "/sdcard/clip.mp4").putExtra("entry", "VideoEditActivity");
        VideoEditTrimActivity activity = Robolectric.buildActivity(VideoEditTrimActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment trimmer = activity.getSupportFragmentManager().findFragmentByTag("VideoEditTrimmerFragment");
        assertNotNull(trimmer);

        trimmer.requireView().findViewById(R.id.confirm_container).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }
}
