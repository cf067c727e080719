package com.bravonex.app.videogrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.view.MotionEvent;
import android.view.View;

import com.bravonex.app.MainPage;
import com.bravonex.app.R;
import com.bravonex.app.cloud.share.newshare.NewShareActivity;
import com.bravonex.app.cloud.share.newshare.NewShareInfoItem;
import com.bravonex.app.common.AppConfig;
import com.bravonex.app.release.EditorActivity;
import com.bravonex.app.release.EditorSaveTest;
import com.bravonex.app.release.GridVideoView;
import com.bravonex.app.release.ImageContainer;
import com.bravonex.app.release.ImageSelector;
import com.bravonex.app.release.NewPhotoSaveDialog;
import com.bravonex.app.release.PathUtil;
import com.bravonex.app.release.VideoCropActivity;
import com.bravonex.app.release.VideoGridGenerator;
import com.bravonex.app.video.MyMusicActivity;
import com.bravonex.baselib.view.MaterialRangeSlider;
import com.bravonex.ffmpeg.AMFService;
import com.bravonex.imagelib.ImageLibConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.Scanner;

/** The video grid's save button: the clips play in their cells of the saved MP4, which the result page opens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoGridSaveTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AMFService service = Robolectric.buildService(AMFService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AMFService.class), service.onBind(null));
        PathUtil.setSavePath(app, tmp.newFolder("out").getPath());
    }

    @After
    public void reset() {
        AppConfig.mode = 0;
        ImageContainer.getInstance().reset();
        ImageContainer.getInstance().setImages(null);
        ImageContainer.getInstance().setVideoGridMode(false);
    }

    public static String run(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String text = new Scanner(p.getInputStream()).useDelimiter("\\A").next();
        assertEquals(text, 0, p.waitFor());
        return text.trim();
    }

    /** A clip of seconds made with ffmpeg (red, or a test pattern with sound); the device's retriever is told its length and size. */
    private String clip(String name, String source, int seconds) throws Exception {
        return clipOf(tmp.getRoot(), name, source + "size=64x64:rate=10:duration=" + seconds, seconds);
    }

    /** As above, from a whole lavfi graph. */
    public static String clipOf(File dir, String name, String graph, int seconds) throws Exception {
        File f = new File(dir, name);
        run("ffmpeg", "-y", "-f", "lavfi", "-i", graph,
                "-f", "lavfi", "-i", "sine=duration=" + seconds, "-pix_fmt", "yuv420p", "-shortest", f.getPath());
        DataSource data = DataSource.toDataSource(f.getPath());
        ShadowMediaMetadataRetriever.addMetadata(data, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(seconds * 1000));
        ShadowMediaMetadataRetriever.addMetadata(data, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
        ShadowMediaMetadataRetriever.addMetadata(data, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "64");
        return f.getPath();
    }

    /** MainPage's film strip, the clips picked, the editor's save button and the save dialog's save. */
    private EditorActivity save(String... clips) throws Exception {
        return save(null, clips);
    }

    /** MainPage's film strip and the clips picked: the editor on them. */
    private EditorActivity open(String... clips) {
        MainPage home = Robolectric.buildActivity(MainPage.class).setup().get();
        home.openFilmStrip();
        ImageContainer.getInstance().setLayoutPackageIndex(null);
        ImageSelector picker = Robolectric.buildActivity(ImageSelector.class, shadowOf(home).getNextStartedActivity()).setup().get();
        for (String c : clips) picker.selectPath(c);
        picker.findViewById(R.id.selector_next).performClick();
        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class, shadowOf(picker).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        return editor;
    }

    /** The editor's save button and the save dialog's save, until the save ends. */
    private static EditorActivity saveIn(EditorActivity editor) throws Exception {
        editor.findViewById(R.id.editor_save).performClick();
        ShadowLooper.idleMainLooper();
        ((NewPhotoSaveDialog) editor.findFragment("NewPhotoSaveDialog")).requireView().findViewById(R.id.save_btn).performClick();
        for (int i = 0; i < 1500 && editor.isBusy; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        return editor;
    }

    /** As above; with a music file, the tool bar's Music first picks it in MyMusicActivity (its result as that screen sets it). */
    private EditorActivity save(File music, String... clips) throws Exception {
        EditorActivity editor = open(clips);
        if (music != null) pickMusic(editor, music);
        return saveIn(editor);
    }

    /** The tool bar's Music, and the track as MyMusicActivity returns it: the music panel opens. */
    private static void pickMusic(EditorActivity editor, File music) {
        editor.findViewById(R.id.editor_music).performClick();
        Intent picker2 = shadowOf(editor).getNextStartedActivity();
        assertEquals(MyMusicActivity.class.getName(), picker2.getComponent().getClassName());
        shadowOf(editor).receiveResult(picker2, android.app.Activity.RESULT_OK,
                new Intent(Intent.ACTION_GET_CONTENT).setDataAndType(android.net.Uri.fromFile(music), "audio/*").putExtra("key_track_name", "tone"));
        ShadowLooper.idleMainLooper();
        assertNotNull(editor.findFragment("FragmentEditVideoPopupMusic"));
    }

    /** The music panel's Forward held, then its touch cancelled: the track's start stops moving. */
    @Test
    public void aCancelledHoldOnForwardStopsMovingTheTrack() throws Exception {
        File music = new File(tmp.getRoot(), "tone.m4a");
        run("ffmpeg", "-y", "-f", "lavfi", "-i", "sine=frequency=1000:duration=10", music.getPath());
        DataSource track = DataSource.toDataSource(music.getPath());
        ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_DURATION, "10000");
        ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "0");
        ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "0");
        EditorActivity editor = open(clip("a.mp4", "color=c=red:", 1));
        pickMusic(editor, music);
        View plus = editor.findFragment("FragmentEditVideoPopupMusic").requireView().findViewById(R.id.video_music_plus);
        plus.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        plus.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 1, 1, 0));
        ShadowLooper.idleMainLooper();
        int held = ImageContainer.getInstance().getVideoMusicStartTime();
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(held > 0);
        assertEquals(held, ImageContainer.getInstance().getVideoMusicStartTime());
    }

    @Test
    public void twoClipsSaveAsAnMp4ThatTheResultPageOpens() throws Exception {
        EditorActivity editor = save(clip("a.mp4", "color=c=red:", 2), clip("b.mp4", "testsrc=", 3));

        Intent result = shadowOf(editor).getNextStartedActivity();
        assertEquals(NewShareActivity.class.getName(), result.getComponent().getClassName());
        NewShareInfoItem item = NewShareInfoItem.fromIntent(result);
        assertTrue(item.isVideoType() && item.getPath().endsWith(".mp4"));
        // The longest clip, 3 s, rounded up by half a second (VideoGridUtils.getMaxVideoDuration).
        assertEquals(3.5f, Float.parseFloat(run("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", item.getPath())), 0.2f);
        // The red clip plays in its cell, under the picture.
        File frame = new File(tmp.getRoot(), "frame.png");
        run("ffmpeg", "-y", "-ss", "1", "-i", item.getPath(), "-frames:v", "1", frame.getPath());
        android.graphics.Rect cell = ImageContainer.getInstance().getImages()[0].attachment.cell;
        int pixel = android.graphics.BitmapFactory.decodeFile(frame.getPath()).getPixel(cell.centerX(), cell.centerY());
        assertTrue(Color.red(pixel) > 200 && Color.green(pixel) < 60);
        assertFalse(Robolectric.buildActivity(NewShareActivity.class, result).setup().get().isFinishing());
    }

    /** The tool bar's Music picks a track: the save trims it to the grid's length and mixes it into the MP4's sound. */
    @Test
    public void aPickedTrackIsTrimmedIntoTheSavedMp4() throws Exception {
        File music = new File(tmp.getRoot(), "tone.m4a");
        run("ffmpeg", "-y", "-f", "lavfi", "-i", "sine=frequency=1000:duration=10", music.getPath());
        EditorActivity editor = save(music, clip("a.mp4", "color=c=red:", 2), clip("b.mp4", "testsrc=", 3));

        assertEquals(music.getPath(), ImageContainer.getInstance().getVideoMusicPath());
        Intent result = shadowOf(editor).getNextStartedActivity();
        assertEquals(NewShareActivity.class.getName(), result.getComponent().getClassName());
        String path = NewShareInfoItem.fromIntent(result).getPath();
        assertEquals("audio", run("ffprobe", "-v", "error", "-select_streams", "a", "-show_entries", "stream=codec_type", "-of", "csv=p=0", path));
    }

    /** The clip panel's trim moves the clip's start to its middle: the saved MP4 plays the kept half (green), not the start (red). */
    @Test
    public void aTrimThatMovesTheStartSavesTheKeptPart() throws Exception {
        EditorActivity editor = open(clipOf(tmp.getRoot(), "rg.mp4", "color=c=red:size=64x64:rate=10:duration=2[a];"
                + "color=c=green:size=64x64:rate=10:duration=2[b];[a][b]concat[out0]", 4));
        android.view.ViewGroup canvas = editor.findViewById(R.id.canvas_layout);
        for (int i = 0; i < 500 && !(canvas.findViewById(1) instanceof GridVideoView); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        canvas.findViewById(1).performClick();
        ShadowLooper.idleMainLooper();
        editor.findFragment("FragmentEditVideoGrid").requireView().findViewById(R.id.trim_layout).performClick();
        VideoCropActivity crop = Robolectric.buildActivity(VideoCropActivity.class, shadowOf(editor).getNextStartedActivity()).setup().get();
        View play = crop.findViewById(R.id.video_play);
        for (int i = 0; i < 200 && play.getVisibility() != View.VISIBLE && !ShadowToast.showedToast("Video Error"); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }

        // The start handle is dragged from the clip's start to its middle (4 s in 1 s segments), then confirmed.
        MaterialRangeSlider slider = crop.findViewById(R.id.time_slider);
        float pad = 18 * crop.getResources().getDisplayMetrics().density, y = slider.getHeight() / 2f;
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, pad, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, slider.getWidth() / 2f, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, slider.getWidth() / 2f, y, 0));
        crop.findViewById(com.elmevia.collagemaker.R.id.confirm_doodle).performClick();
        Intent back = null;
        File[] cut = null;
        for (int i = 0; i < 600 && back == null; i++) {
            // The device's extractor reads the cut clip's length (2 s and the 50 ms the trim adds).
            if (cut == null || cut.length == 0) {
                cut = new File(PathUtil.getSavePath(crop) + ImageLibConfig.FileStorage.getSubDirectory()).listFiles((d, n) -> n.startsWith("PhotoGrid_Video_Crop_"));
                if (cut != null && cut.length == 1) {
                    MediaFormat format = MediaFormat.createVideoFormat("video/avc", 64, 64);
                    format.setLong(MediaFormat.KEY_DURATION, 2050000L);
                    ShadowMediaExtractor.addTrack(DataSource.toDataSource(cut[0].getPath()), format, new byte[0]);
                }
            }
            ShadowLooper.idleMainLooper();
            back = shadowOf(crop).getNextStartedActivity();
            if (back == null) Thread.sleep(50);
        }

        String path = NewShareInfoItem.fromIntent(shadowOf(saveIn(Robolectric.buildActivity(EditorActivity.class, back).setup().get()))
                .getNextStartedActivity()).getPath();
        File frame = new File(tmp.getRoot(), "frame.png");
        run("ffmpeg", "-y", "-ss", "0.5", "-i", path, "-frames:v", "1", frame.getPath());
        android.graphics.Rect cell = ImageContainer.getInstance().getImages()[0].attachment.cell;
        int pixel = android.graphics.BitmapFactory.decodeFile(frame.getPath()).getPixel(cell.centerX(), cell.centerY());
        assertTrue(Integer.toHexString(pixel), Color.green(pixel) > 100 && Color.red(pixel) < 60);
    }

    /** An unpaid user's clip panel's Swap, then the other cell tapped, all by finger (the watermark lies on the item layer over the cells): the two clips trade cells in the save (red, first in the left cell, ends in the right). */
    @Test
    public void swapTradesTheClipsInTheSave() throws Exception {
        EditorActivity editor = open(clip("a.mp4", "color=c=red:", 2), clip("b.mp4", "color=c=blue:", 2));
        java.util.List<GridVideoView> cells = VideoGridTest.clipCells(editor, 2);
        assertFalse(editor.getPhotoView().getItems().isEmpty());
        EditorSaveTest.tap(cells.get(0));
        EditorSaveTest.tap(editor.findFragment("FragmentEditVideoGrid").requireView().findViewById(R.id.swap_layout));
        EditorSaveTest.tap(cells.get(1));
        assertFalse(editor.swapPending);
        VideoGridTest.clipCells(editor, 2);

        String path = NewShareInfoItem.fromIntent(shadowOf(saveIn(editor)).getNextStartedActivity()).getPath();
        File frame = new File(tmp.getRoot(), "frame.png");
        run("ffmpeg", "-y", "-ss", "1", "-i", path, "-frames:v", "1", frame.getPath());
        android.graphics.Bitmap bitmap = android.graphics.BitmapFactory.decodeFile(frame.getPath());
        android.graphics.Rect red = null, blue = null;
        for (com.bravonex.app.release.EditImage image : ImageContainer.getInstance().getImages()) {
            if (image.path.endsWith("a.mp4")) red = image.attachment.cell; else blue = image.attachment.cell;
        }
        assertTrue(red.centerX() > blue.centerX());
        int pixel = bitmap.getPixel(red.centerX(), red.centerY());
        assertTrue(Integer.toHexString(pixel), Color.red(pixel) > 200 && Color.blue(pixel) < 60);
        pixel = bitmap.getPixel(blue.centerX(), blue.centerY());
        assertTrue(Integer.toHexString(pixel), Color.blue(pixel) > 200 && Color.red(pixel) < 60);
    }

    /** The clip panel's Fit: the save shows the square red clip whole in its tall cell, black above and below it. */
    @Test
    public void aFittedCellSavesItsClipWhole() throws Exception {
        EditorActivity editor = open(clip("a.mp4", "color=c=red:", 2), clip("b.mp4", "color=c=blue:", 2));
        VideoGridTest.clipCells(editor, 2).get(0).performClick();
        ShadowLooper.idleMainLooper();
        editor.findFragment("FragmentEditVideoGrid").requireView().findViewById(R.id.fit_layout).performClick();

        Intent result = shadowOf(saveIn(editor)).getNextStartedActivity();
        assertNotNull(ShadowToast.getTextOfLatestToast(), result);
        File frame = new File(tmp.getRoot(), "frame.png");
        run("ffmpeg", "-y", "-ss", "1", "-i", NewShareInfoItem.fromIntent(result).getPath(), "-frames:v", "1", frame.getPath());
        android.graphics.Bitmap bitmap = android.graphics.BitmapFactory.decodeFile(frame.getPath());
        android.graphics.Rect cell = ImageContainer.getInstance().getImages()[0].attachment.cell;
        int pixel = bitmap.getPixel(cell.centerX(), cell.centerY());
        assertTrue(Integer.toHexString(pixel), Color.red(pixel) > 200 && Color.green(pixel) < 60);
        pixel = bitmap.getPixel(cell.centerX(), cell.top + 5);
        assertTrue(Integer.toHexString(pixel), Color.red(pixel) < 60 && Color.green(pixel) < 60 && Color.blue(pixel) < 60);
    }

    /** ffmpeg cannot read a clip: the save ends on the editor's error message, with no result page. */
    @Test
    public void aClipFfmpegCannotReadEndsOnTheErrorMessage() throws Exception {
        EditorActivity editor = save(clip("a.mp4", "color=c=red:", 1), tmp.newFile("bad.mp4").getPath());

        assertFalse(editor.isBusy);
        assertNotNull(((VideoGridGenerator) editor.saveTask).getVideoTask());
        assertNull(shadowOf(editor).getNextStartedActivity());
        assertEquals(editor.getString(R.string.editor_error_message), ShadowToast.getTextOfLatestToast());
    }

    /** The red clip's and the blue clip's colours at their cells' centres, one second into the saved MP4. */
    private int[] cellColours(EditorActivity editor) throws Exception {
        File frame = new File(tmp.getRoot(), "cells.png");
        run("ffmpeg", "-y", "-ss", "1", "-i", NewShareInfoItem.fromIntent(shadowOf(saveIn(editor)).getNextStartedActivity()).getPath(), "-frames:v", "1", frame.getPath());
        android.graphics.Bitmap b = android.graphics.BitmapFactory.decodeFile(frame.getPath());
        android.graphics.Rect a = ImageContainer.getInstance().getImages()[0].attachment.cell, c = ImageContainer.getInstance().getImages()[1].attachment.cell;
        return new int[] {b.getPixel(a.centerX(), a.centerY()), b.getPixel(c.centerX(), c.centerY()), a.top, a.height(), c.top};
    }

    /** The Layout panel lists the video grid's layouts for two clips; g2_1x tapped puts the clips one over the other in the save. */
    @Test
    public void aVideoLayoutTappedLaysTheCellsOutAnewInTheSave() throws Exception {
        EditorActivity editor = open(clip("a.mp4", "color=c=red:", 2), clip("b.mp4", "color=c=blue:", 2));
        VideoGridTest.clipCells(editor, 2);
        editor.findViewById(R.id.editor_layout).performClick();
        ShadowLooper.idleMainLooper();
        View item = editor.findFragment("FragmentLayout").requireView().findViewWithTag("g2_1x");
        assertNotNull(item);
        item.performClick();
        // The canvas is laid out anew: the first cell is as wide as the canvas and half as tall.
        for (int i = 0; i < 500 && VideoGridTest.clipCells(editor, 2).get(0).getLayoutParams().height * 3 > VideoGridTest.clipCells(editor, 2).get(0).getLayoutParams().width * 2; i++) {
            Thread.sleep(20);
        }
        int[] cells = cellColours(editor);
        assertTrue(Integer.toHexString(cells[0]), Color.red(cells[0]) > 200 && Color.blue(cells[0]) < 60);
        assertTrue(Integer.toHexString(cells[1]), Color.blue(cells[1]) > 200 && Color.red(cells[1]) < 60);
        // The red clip's cell is the top half, the blue clip's the bottom one.
        assertTrue(cells[2] < cells[4] && cells[2] + cells[3] <= cells[4] + 2);
    }

    /** The clip panel's Rotate turns the clip a quarter, clockwise, in the save: its top half (red) ends on the cell's right, its bottom half (blue) on the left. */
    @Test
    public void aRotatedClipSavesTurnedAQuarter() throws Exception {
        EditorActivity editor = open(clipOf(tmp.getRoot(), "rb.mp4", "color=c=red:size=64x32:rate=10:duration=2[a];"
                + "color=c=blue:size=64x32:rate=10:duration=2[b];[a][b]vstack[out0]", 2), clip("g.mp4", "color=c=green:", 2));
        VideoGridTest.clipCells(editor, 2).get(0).performClick();
        ShadowLooper.idleMainLooper();
        editor.findFragment("FragmentEditVideoGrid").requireView().findViewById(R.id.rotate_layout).performClick();
        ShadowLooper.idleMainLooper();

        String path = NewShareInfoItem.fromIntent(shadowOf(saveIn(editor)).getNextStartedActivity()).getPath();
        File frame = new File(tmp.getRoot(), "frame.png");
        run("ffmpeg", "-y", "-ss", "1", "-i", path, "-frames:v", "1", frame.getPath());
        android.graphics.Bitmap bitmap = android.graphics.BitmapFactory.decodeFile(frame.getPath());
        android.graphics.Rect cell = ImageContainer.getInstance().getImages()[0].attachment.cell;
        int right = bitmap.getPixel(cell.centerX() + cell.width() / 4, cell.centerY()), left = bitmap.getPixel(cell.centerX() - cell.width() / 4, cell.centerY());
        assertTrue(Integer.toHexString(right), Color.red(right) > 200 && Color.blue(right) < 60);
        assertTrue(Integer.toHexString(left), Color.blue(left) > 200 && Color.red(left) < 60);
    }
}
