/*
 * Checks two ways into the trim screen. Confirming inside the trimmer fragment returns RESULT_OK
 * and finishes the screen. The home page's edit card, through the image picker, starts the trim
 * screen with the picked clip's path and the picker as its entry.
 */
package com.bravonex.app.videoedit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.bravonex.app.MainPage;
import com.bravonex.app.R;
import com.bravonex.app.common.AppConfig;
import com.bravonex.app.release.ImageContainer;
import com.bravonex.app.release.ImageSelector;
import com.bravonex.app.videoedit.view.VideoEditRangeSlider;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoEditTrimActivityTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * AppConfig.mode and the ImageContainer singleton are static and outlive a test, so both are
     * reset after each one.
     */
    @After
    public void reset() {
        AppConfig.mode = 0;
        ImageContainer.getInstance().reset();
    }

    @Test
    public void confirmingTheTrimReturnsTheRangeToTheVideoEditor() {
        Intent intent = new Intent().putExtra("image_path", "/sdcard/clip.mp4").putExtra("entry", "VideoEditActivity");
        VideoEditTrimActivity activity = Robolectric.buildActivity(VideoEditTrimActivity.class, intent).setup().get();
        // Lets the fragment transaction commit, so the trimmer can be found by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment trimmer = activity.getSupportFragmentManager().findFragmentByTag("VideoEditTrimmerFragment");
        assertNotNull(trimmer);

        trimmer.requireView().findViewById(R.id.confirm_container).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    /** MainPage's edit card with one clip picked opens the trim screen on that clip, as the picker's entry. */
    @Test
    public void aClipPickedFromTheEditCardOpensTheTrimScreen() throws Exception {
        MainPage home = Robolectric.buildActivity(MainPage.class).setup().get();
        home.openEditor();
        // Each screen is built from the intent the previous one started, which stands in for the
        // system launching it.
        ImageSelector picker = Robolectric.buildActivity(ImageSelector.class, shadowOf(home).getNextStartedActivity()).setup().get();
        // An empty file in the temporary folder; only its path travels through the picker here.
        String clip = tmp.newFile("clip.mp4").getPath();
        picker.selectPath(clip);
        picker.findViewById(R.id.selector_next).performClick();

        Intent next = shadowOf(picker).getNextStartedActivity();
        assertEquals(VideoEditTrimActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(clip, next.getStringExtra("image_path"));
        assertEquals("ImageSelector", next.getStringExtra("entry"));
    }
}
