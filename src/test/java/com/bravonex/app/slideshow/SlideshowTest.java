package com.bravonex.app.slideshow;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.bravonex.app.MainPage;
import com.bravonex.app.R;
import com.bravonex.app.common.AppConfig;
import com.bravonex.app.release.ActivityCleaner;
import com.bravonex.app.release.EditorActivity;
import com.bravonex.app.release.ImageContainer;
import com.bravonex.app.release.ImageSelector;
import com.bravonex.app.video.VideoProgressListener;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;


/** The slideshow: MainPage's entry, photos picked, the editor plays them in ActivityCleaner with the template panel. */
@RunWith(RobolectricTestRunner.class)
public class SlideshowTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void reset() {
        AppConfig.mode = 0;
        ImageContainer.getInstance().reset();
        ImageContainer.getInstance().setImages(null);
    }

    @Test
    public void slideshowPlaysPickedPhotosWithTemplatePanel() throws Exception {
        MainPage home = Robolectric.buildActivity(MainPage.class).setup().get();
        home.openSlideshow();
        ImageSelector picker = Robolectric.buildActivity(ImageSelector.class,
                Shadows.shadowOf(home).getNextStartedActivity()).setup().get();
        picker.selectPath(tmp.newFile("a.jpg").getPath());
        picker.selectPath(tmp.newFile("b.jpg").getPath());
        picker.findViewById(R.id.selector_next).performClick();
        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class,
                Shadows.shadowOf(picker).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();

        assertTrue(editor.currentEditor instanceof ActivityCleaner);
        assertNotNull(editor.findFragment("fragmentEditVideo").getChildFragmentManager().findFragmentByTag("Template"));

        int[] position = {0};
        ((ActivityCleaner) editor.currentEditor).setProgressListener(new VideoProgressListener() {
            @Override public void onProgressChanged(int current, int duration) { position[0] = current; }
            @Override public void onPlayStateChanged(boolean playing, boolean advance) { }
        });
        editor.updatePlayState(true);
        Thread.sleep(300);
        ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertTrue(position[0] > 0);
    }
}
