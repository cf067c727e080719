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

    @After
    public void reset() {
        AppConfig.mode = 0;
        ImageContainer.getInstance().reset();
    }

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

    /** MainPage's edit card with one clip picked opens the trim screen on that clip, as the picker's entry. */
    @Test
    public void aClipPickedFromTheEditCardOpensTheTrimScreen() throws Exception {
        MainPage home = Robolectric.buildActivity(MainPage.class).setup().get();
        home.openEditor();
        ImageSelector picker = Robolectric.buildActivity(ImageSelector.class, shadowOf(home).getNextStartedActivity()).setup().get();
        String clip = tmp.newFile("clip.mp4").getPath();
        picker.selectPath(clip);
        picker.findViewById(R.id.selector_next).performClick();

        Intent next = shadowOf(picker).getNextStartedActivity();
        assertEquals(VideoEditTrimActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(clip, next.getStringExtra("image_path"));
        assertEquals("ImageSelector", next.getStringExtra("entry"));
    }

    /** Trim from the editor's tool bar: the right handle dragged to the middle of a 4 s clip gives the end 00:02.0, its label and the editor's saved range. */
    @Test
    public void aTrimHandleDraggedGivesTheSavesRange() throws Exception {
        VideoEditActivity editor = VideoEditActivityTest.open(VideoEditActivityTest.clip(tmp.getRoot(), 4));
        VideoEditActivityTest.clickTool(editor, 0, R.string.videogrid_trim);
        Intent request = shadowOf(editor).getNextStartedActivityForResult().intent;
        VideoEditTrimActivity trim = Robolectric.buildActivity(VideoEditTrimActivity.class, request).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        VideoEditRangeSlider slider = trim.findViewById(R.id.time_slider);
        float y = slider.getHeight() / 2f, middle = (slider.getOffsetLow() + slider.getOffsetHigh()) / 2f;
        for (Object[] touch : new Object[][] {{android.view.MotionEvent.ACTION_DOWN, (float) slider.getOffsetHigh()},
                {android.view.MotionEvent.ACTION_MOVE, middle}, {android.view.MotionEvent.ACTION_UP, middle}}) {
            slider.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, (Integer) touch[0], (Float) touch[1], y, 0));
            slider.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(480, 200, android.graphics.Bitmap.Config.ARGB_8888)));
        }
        assertEquals("00:02.0", ((android.widget.TextView) trim.findViewById(R.id.end_time)).getText().toString());

        trim.getSupportFragmentManager().findFragmentByTag("VideoEditTrimmerFragment").requireView().findViewById(R.id.confirm_container).performClick();
        shadowOf(editor).receiveResult(request, shadowOf(trim).getResultCode(), shadowOf(trim).getResultIntent());
        assertEquals(0L, editor.getVideoInfo().startTimeUs);
        assertEquals(2_000_000L, editor.getVideoInfo().endTimeUs, 50_000L);
    }
}
