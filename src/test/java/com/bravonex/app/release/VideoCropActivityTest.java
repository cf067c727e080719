package com.bravonex.app.release;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;

import com.bravonex.baselib.view.MaterialRangeSlider;
import com.bravonex.ffmpeg.AMFService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;

/** The trim screen opens on a picked clip, caps it at 60 s, and Cancel goes back to the picker. */
@RunWith(RobolectricTestRunner.class)
public class VideoCropActivityTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void trimScreenOpensOnClipAndCancelReturnsToPicker() throws Exception {
        File clip = tmp.newFile("clip.mp4");
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "90000");
        Intent start = new Intent().putExtra("image_path", clip.getPath()).putExtra("entry", "ImageSelector");
        VideoCropActivity activity = Robolectric.buildActivity(VideoCropActivity.class, start).setup().get();
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("VideoCropPreviewFragment"));
        // A 90 s clip is cut to its first 60 s, in 2 s segments.
        MaterialRangeSlider slider = activity.findViewById(com.bravonex.app.R.id.time_slider);
        assertEquals(30, slider.getThumbNum());

        // Buttons wait for the player: it reports the unreadable clip as an error, then Cancel works.
        Intent next = null;
        for (int i = 0; i < 100 && next == null; i++) {
            activity.findViewById(com.elmevia.collagemaker.R.id.cancel_doodle).performClick();
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            next = Shadows.shadowOf(activity).getNextStartedActivity();
            if (next == null) Thread.sleep(50);
        }
        assertEquals(ImageSelector.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void aClipShorterThanOneStepSendsHomeAndLeavesTheScreenWithoutACrash() throws Exception {
        File clip = tmp.newFile("short.mp4");
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "500");
        Intent start = new Intent().putExtra("image_path", clip.getPath()).putExtra("entry", "ImageSelector");
        org.robolectric.android.controller.ActivityController<VideoCropActivity> controller =
                Robolectric.buildActivity(VideoCropActivity.class, start).setup();
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
    }

    @Test
    public void gridCellTrimRunsFfmpegAndReturnsToTheEditor() throws Exception {
        File clip = clip("cell.mp4");
        EditImage cell = new EditImage(clip.getPath());
        cell.attachment = new AttachmentInfo();
        ImageContainer.getInstance().setImages(new EditImage[]{cell});

        Intent next = confirm(new Intent().putExtra("entry", "video_grid_trim").putExtra("image_index", 0));
        assertEquals(EditorActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(cell.attachment.trimmed);
        File[] cut = new File(tmp.getRoot(), com.bravonex.imagelib.ImageLibConfig.FileStorage.getSubDirectory()).listFiles();
        assertEquals(1, cut.length);
        assertTrue(cut[0].getName().startsWith("PhotoGrid_Video_Crop_") && cut[0].length() > 0);
    }

    /** A clip trimmed from the picker's entry is saved as a new clip and the picker opens again. */
    @Test
    public void pickerClipTrimSavesTheCutAndReturnsToThePicker() throws Exception {
        File clip = clip("picked.mp4");
        Intent next = confirm(new Intent().putExtra("image_path", clip.getPath()).putExtra("entry", "ImageSelector"));
        assertEquals(ImageSelector.class.getName(), next.getComponent().getClassName());
        File[] cut = tmp.getRoot().listFiles((d, n) -> n.startsWith("PhotoGrid_Video_Crop_"));
        assertTrue(cut.length == 1 && cut[0].length() > 0);
    }

    /** A 3 s clip made with ffmpeg, with the save service bound and the save folder set as the app does. */
    private File clip(String name) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AMFService service = Robolectric.buildService(AMFService.class).create().get();
        Shadows.shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AMFService.class), service.onBind(null));
        PathUtil.setSavePath(app, tmp.getRoot().getPath());
        File clip = tmp.newFile(name);
        Process p = new ProcessBuilder("ffmpeg", "-y", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=25", "-f", "lavfi", "-i",
                "sine=frequency=440", "-t", "3", "-pix_fmt", "yuv420p", "-c:a", "aac", clip.getPath()).redirectErrorStream(true).start();
        p.getInputStream().transferTo(OutputStream.nullOutputStream());
        assertEquals(0, p.waitFor());
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
        return clip;
    }

    /** The trim screen from its intent, confirmed once the player is ready: the screen it opens next (null if none). */
    private static Intent confirm(Intent start) throws Exception {
        VideoCropActivity activity = Robolectric.buildActivity(VideoCropActivity.class, start).setup().get();
        View play = activity.findViewById(com.bravonex.app.R.id.video_play);
        for (int i = 0; i < 200 && play.getVisibility() != View.VISIBLE && !ShadowToast.showedToast("Video Error"); i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        activity.findViewById(com.elmevia.collagemaker.R.id.confirm_doodle).performClick();
        Intent next = null;
        for (int i = 0; i < 600 && next == null; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            next = Shadows.shadowOf(activity).getNextStartedActivity();
            if (next == null) Thread.sleep(50);
        }
        return next;
    }
}
