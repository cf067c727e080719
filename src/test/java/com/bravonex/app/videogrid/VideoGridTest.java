package com.bravonex.app.videogrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import com.bravonex.app.MainPage;
import com.bravonex.app.R;
import com.bravonex.app.common.AppConfig;
import com.bravonex.app.release.EditorActivity;
import com.bravonex.app.release.GridVideoView;
import com.bravonex.app.release.ImageContainer;
import com.bravonex.app.release.ImageSelector;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** The video grid: MainPage's video-grid entry, two clips picked, the editor's clip cells and the clip panel. */
@RunWith(RobolectricTestRunner.class)
public class VideoGridTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void reset() {
        AppConfig.mode = 0;
        ImageContainer.getInstance().reset();
        ImageContainer.getInstance().setImages(null);
        ImageContainer.getInstance().setVideoGridMode(false);
    }

    /** The clip cells on screen, once there are count of them (the canvas shows a new layout when its bitmaps are loaded). */
    private static List<GridVideoView> clipCells(EditorActivity editor, int count) throws InterruptedException {
        List<GridVideoView> cells = new ArrayList<>();
        for (int i = 0; i < 500 && cells.size() != count; i++) {
            cells.clear();
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
            ViewGroup canvas = editor.findViewById(R.id.canvas_layout);
            for (int id = 1; canvas.getChildCount() > 0 && canvas.findViewById(id) != null; id++) {
                if (canvas.findViewById(id) instanceof GridVideoView) cells.add(canvas.findViewById(id));
            }
        }
        return cells;
    }

    /** MainPage's video grid: the picker with the clips picked, then the editor it opens. */
    public static EditorActivity openVideoGrid(String... paths) throws Exception {
        MainPage home = Robolectric.buildActivity(MainPage.class).setup().get();
        home.openFilmStrip();
        ImageContainer.getInstance().setLayoutPackageIndex(null);
        ImageSelector picker = Robolectric.buildActivity(ImageSelector.class,
                Shadows.shadowOf(home).getNextStartedActivity()).setup().get();
        for (String path : paths) picker.selectPath(path);
        picker.findViewById(R.id.selector_next).performClick();
        return Robolectric.buildActivity(EditorActivity.class, Shadows.shadowOf(picker).getNextStartedActivity()).setup().get();
    }

    @Test
    public void twoClipsPlayInTheirCellsAndATapOpensTheClipPanel() throws Exception {
        EditorActivity editor = openVideoGrid(tmp.newFile("a.mp4").getPath(), tmp.newFile("b.mp4").getPath());
        assertTrue(ImageContainer.getInstance().isVideoGridMode());

        List<GridVideoView> cells = clipCells(editor, 2);
        assertEquals(2, cells.size());
        cells.get(1).performClick();
        ShadowLooper.idleMainLooper();
        assertSame(cells.get(1), editor.getSelectedVideoView());
        View panel = editor.findFragment("FragmentEditVideoGrid").requireView();
        assertNotNull(panel.findViewById(R.id.trim_layout));

        // Closing the panel puts back the main page: the main bottom panel, no clip selected.
        panel.findViewById(R.id.btn_hide_video_grid_edit).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(editor.findFragment("FragmentBottomMain") != null && editor.getSelectedVideoView() == null);
    }

    /** The panel's delete asks first; confirmed, the clip leaves the grid, and a lone clip's panel offers no delete or swap. */
    @Test
    public void deletedClipLeavesTheGrid() throws Exception {
        EditorActivity editor = openVideoGrid(tmp.newFile("a.mp4").getPath(), tmp.newFile("b.mp4").getPath());
        clipCells(editor, 2).get(0).performClick();
        ShadowLooper.idleMainLooper();
        editor.findFragment("FragmentEditVideoGrid").requireView().findViewById(R.id.delete_layout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        List<GridVideoView> cells = clipCells(editor, 1);
        assertEquals(1, cells.size());
        assertTrue(cells.get(0).clip.path.endsWith("b.mp4"));
        cells.get(0).performClick();
        ShadowLooper.idleMainLooper();
        View panel = editor.findFragment("FragmentEditVideoGrid").requireView();
        assertEquals(View.GONE, panel.findViewById(R.id.delete_layout).getVisibility());
        assertEquals(View.GONE, panel.findViewById(R.id.swap_layout).getVisibility());
    }

    /** The clip panel's trim opens the crop screen on the tapped clip: image_index is that clip's place in the picked list. */
    @Test
    public void trimOpensTheTappedClip() throws Exception {
        EditorActivity editor = openVideoGrid(tmp.newFile("a.mp4").getPath(), tmp.newFile("b.mp4").getPath());
        GridVideoView second = clipCells(editor, 2).get(1);
        second.performClick();
        ShadowLooper.idleMainLooper();
        editor.findFragment("FragmentEditVideoGrid").requireView().findViewById(R.id.trim_layout).performClick();
        Intent crop = Shadows.shadowOf(editor).getNextStartedActivity();
        assertEquals("video_grid_trim", crop.getStringExtra("entry"));
        assertSame(second.clip, ImageContainer.getInstance().getImages()[crop.getIntExtra("image_index", -1)]);
    }
}
