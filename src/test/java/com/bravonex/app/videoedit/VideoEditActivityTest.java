package com.bravonex.app.videoedit;

import static com.bravonex.app.release.EditorSaveTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.android.vending.billing.PlayStoreStandIn;
import com.bravonex.app.R;
import com.bravonex.app.iab.IabUtils;
import com.bravonex.app.release.BaseItem;
import com.bravonex.app.release.NewPremiumDlgFragment;
import com.bravonex.app.release.PhotoView;
import com.bravonex.app.release.StickerItem;
import com.bravonex.app.release.StickerViewFragment;
import com.bravonex.app.release.TextItem;
import com.bravonex.app.release.overlay.ItemOverlayRenderer;
import com.bravonex.app.release.player.VideoEditPlayer;
import com.bravonex.app.release.EditorSaveTest;
import com.bravonex.app.release.sticker.StickerViewPage;
import com.bravonex.app.release.text.TextItemView;
import com.bravonex.app.watermark.model.WaterMarkLogoItem;
import com.bravonex.app.watermark.model.WaterMarkNameItem;
import com.bravonex.baselib.iab.IabStateHolder;
import com.bravonex.app.videoedit.filter.FilterController;
import com.bravonex.imagelib.ImageLibConfig;
import com.bravonex.imagelib.bitmap.BitmapUtils;
import com.bravonex.imagelib.filter.FilterEffectMapper;
import com.bravonex.imagelib.filter.filterinfo.IFilterInfo;
import com.bravonex.imagelib.filter.filterinfo.LocalFilterInfo;
import com.bravonex.imagelib.resources.filter.FilterGroupInfo;

import jp.co.cyberagent.android.gpuimage.gles.Sprite2d;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@RunWith(RobolectricTestRunner.class)
public class VideoEditActivityTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void reset() {
        PlayStoreStandIn.reset();
    }

    @Test
    public void aMissingClipShowsTheErrorDialogWhichLeavesForThePicker() {
        Intent intent = new Intent().putExtra("image_path", "/sdcard/missing.mp4");
        VideoEditActivity activity = Robolectric.buildActivity(VideoEditActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.bravonex.app.release.ImageSelector", next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    /** The tool bar's Ratio (its second tool) opens the ratio panel with the clip's ratio list. */
    @Test
    public void ratioToolOpensTheRatioPanel() throws Exception {
        VideoEditActivity activity = openAndClickTool(1, R.string.ratio_text);

        Fragment panel = activity.findFragment("second_level");
        assertTrue(panel instanceof FragmentVideoEditProportion);
        assertNotNull(panel.requireView().findViewById(R.id.item_list));
    }

    /** A ratio picked in the Ratio panel (9 : 16) gives the preview box that ratio. */
    @Test
    @Config(qualifiers = "w1080dp-h1920dp")
    public void aRatioPickedShapesThePreview() throws Exception {
        VideoEditActivity activity = open(clip(3));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        clickTool(activity, 1, R.string.ratio_text);
        RecyclerView ratios = activity.findFragment("second_level").requireView().findViewById(R.id.item_list);
        ratios.measure(View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        ratios.layout(0, 0, 4000, 200);
        View ratio = ratios.findViewHolderForAdapterPosition(4).itemView;
        assertEquals("9 : 16", ((TextView) ratio.findViewById(R.id.size_text)).getText().toString());
        ratio.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        View preview = activity.getVideoPlayer().getPlayerView();
        assertTrue(preview.getHeight() > 0);
        assertEquals(preview.getHeight() * 9 / 16, preview.getWidth());
    }

    private VideoEditActivity openAndClickTool(int position, int label) throws Exception {
        return clickTool(open(tmp.newFile("clip.mp4").getPath()), position, label);
    }

    public static VideoEditActivity open(String clip) {
        Intent intent = new Intent().putExtra("image_path", clip);
        VideoEditActivity activity = Robolectric.buildActivity(VideoEditActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The font panel reads the font list's file, which the font manager makes when it first makes its folder. */
    public static void haveFontList() throws Exception {
        File fonts = com.bravonex.app.cloud.FontListManager.INSTANCE.getInfoFile();
        fonts.getParentFile().mkdirs();
        assertTrue(fonts.exists() || fonts.createNewFile());
    }

    /** A clip of seconds made with ffmpeg (test pattern and a sine track); the device's retriever is told its length and size. */
    private String clip(int seconds) throws Exception {
        return clip(tmp.getRoot(), seconds);
    }

    public static String clip(File dir, int seconds) throws Exception {
        File f = new File(dir, "real.mp4");
        Process p = new ProcessBuilder("ffmpeg", "-y", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=25:duration=" + seconds, "-f", "lavfi",
                "-i", "sine=duration=" + seconds, "-pix_fmt", "yuv420p", "-shortest", f.getPath()).redirectErrorStream(true).start();
        p.getInputStream().transferTo(java.io.OutputStream.nullOutputStream());
        assertEquals(0, p.waitFor());
        org.robolectric.shadows.util.DataSource data = org.robolectric.shadows.util.DataSource.toDataSource(f.getPath());
        ShadowMediaMetadataRetriever.addMetadata(data, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(seconds * 1000));
        ShadowMediaMetadataRetriever.addMetadata(data, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "160");
        ShadowMediaMetadataRetriever.addMetadata(data, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "120");
        ShadowMediaMetadataRetriever.addMetadata(data, MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, "yes");
        return f.getPath();
    }

    /** The editor opens on a real 9 s clip: its timeline shows a thumbnail for each 4 s (three). */
    @Test
    public void theEditorOpensOnARealClip() throws Exception {
        VideoEditActivity activity = open(clip(9));
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup strip = activity.findFragment("timeline_fragment").requireView().findViewById(R.id.time_thumb);
        assertEquals(3, strip.getChildCount());
        assertNotNull(strip.getChildAt(0).findViewById(R.id.video_thum));
    }

    /** Text (the fifth tool) puts a selected text item on the clip's item view and opens the text panels, whose tabs switch them. */
    @Test
    public void textToolAddsATextItemOnTheItemView() throws Exception {
        VideoEditActivity activity = clickTool(open(clip(3)), 4, R.string.text_text);
        PhotoView items = VideoEditActivity.getBinding(activity).videoItemView;
        assertEquals(1, items.getTextItems().size());
        assertSame(items.getTextItems().get(0), items.getSelectedItem());
        assertTrue(activity.findFragment("second_level") instanceof FragmentVideoEditTextFont);

        ((ViewGroup) activity.findViewById(R.id.video_text_tabs)).getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.findFragment("second_level") instanceof FragmentVideoEditTextColor);
    }

    /** The text's Frame tab: a colour row tapped draws the frame in that colour around the text, in the bitmap the preview's and the export's sprites show. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void aFrameColourTappedDrawsThatColourAroundTheText() throws Exception {
        VideoEditActivity activity = open(clip(3));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        haveFontList();
        clickTool(activity, 4, R.string.text_text);
        ((ViewGroup) activity.findViewById(R.id.video_text_tabs)).getChildAt(4).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        RecyclerView rows = activity.findFragment("second_level").requireView().findViewById(R.id.recycle_view);
        View colour = rows.findViewHolderForAdapterPosition(4).itemView.findViewById(R.id.bg_color_view);
        int tapped = ((android.graphics.drawable.ColorDrawable) colour.getBackground()).getColor();
        colour.performClick();

        Bitmap sprite = ((TextItem) VideoEditActivity.getBinding(activity).videoItemView.getTextItems().get(0)).getTextBitmap();
        int[] edge = new int[sprite.getHeight()];
        sprite.getPixels(edge, 0, 1, 0, 0, 1, sprite.getHeight());
        int framed = 0;
        // The frame's line lies on the box's edge (half of it in the bitmap): its colour, partly transparent.
        for (int p : edge) {
            if (Color.alpha(p) > 0 && Math.abs(Color.red(p) - Color.red(tapped)) + Math.abs(Color.green(p) - Color.green(tapped))
                    + Math.abs(Color.blue(p) - Color.blue(tapped)) < 6) framed++;
        }
        assertTrue(framed + " of " + edge.length + " px of the left edge in " + Integer.toHexString(tapped), framed > edge.length / 2);

        // The tab's bar widens the frame.
        int thin = frameWidth(sprite, tapped);
        ((android.widget.SeekBar) activity.findFragment("second_level").requireView().findViewById(R.id.seek_bar)).setProgress(30);
        int wide = frameWidth(((TextItem) VideoEditActivity.getBinding(activity).videoItemView.getTextItems().get(0)).getTextBitmap(), tapped);
        assertTrue(thin + " px, then " + wide + " px", wide > thin);
    }

    private static int frameWidth(Bitmap sprite, int colour) {
        int x = 0;
        for (int p; x < sprite.getWidth() && Color.alpha(p = sprite.getPixel(x, sprite.getHeight() / 2)) > 0
                && Math.abs(Color.red(p) - Color.red(colour)) + Math.abs(Color.blue(p) - Color.blue(colour)) < 6; ) x++;
        return x;
    }

    /** The item view takes the preview's size (the player's view fitted into the preview area) and a text added shows on it. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w1080dp-h1920dp")
    public void theItemViewHasThePreviewsSizeAndATextShowsOnIt() throws Exception {
        VideoEditActivity activity = open(clip(3));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View preview = activity.getVideoPlayer().getPlayerView(), area = activity.findViewById(R.id.preview_main);
        PhotoView items = VideoEditActivity.getBinding(activity).videoItemView;
        assertTrue(preview.getWidth() == area.getWidth() || preview.getHeight() == area.getHeight());
        assertEquals(preview.getWidth() + "x" + preview.getHeight(), items.getWidth() + "x" + items.getHeight());

        haveFontList();
        clickTool(activity, 4, R.string.text_text);
        Bitmap shot = Bitmap.createBitmap(items.getWidth(), items.getHeight(), Bitmap.Config.ARGB_8888);
        items.draw(new android.graphics.Canvas(shot));
        int w = shot.getWidth(), h = shot.getHeight(), drawn = 0;
        int[] middle = new int[w * h / 4];
        shot.getPixels(middle, 0, w / 2, w / 4, h / 4, w / 2, h / 2);
        for (int p : middle) if (Color.alpha(p) != 0) drawn++;
        assertTrue(drawn > 0);
    }

    /** A text added on the item view reaches the player (VideoEditPlayer.addItem), whose overlay puts it in the saved video. */
    @Test
    public void aTextAddedReachesThePlayer() throws Exception {
        VideoEditActivity activity = open(clip(3));
        List<Object> added = new ArrayList<>();
        activity.setVideoPlayer(new VideoEditPlayer(activity, "clip.mp4", false, VideoEditPlayer.ScaleType.SCALE_TYPE_CUSTOMIZE,
                activity.getVideoInfo(), activity.getEditorController()) {
            @Override public void addItem(BaseItem item) { added.add(item); }
        });
        clickTool(activity, 4, R.string.text_text);
        assertEquals(VideoEditActivity.getBinding(activity).videoItemView.getTextItems(), added);
    }

    /** Watermark (the last tool) opens the watermark panel; a watermark tapped in it lands on the clip's item view. */
    @Test
    public void watermarkToolAddsAWatermarkOnTheItemView() throws Exception {
        VideoEditActivity activity = clickTool(open(clip(3)), 11, R.string.watermark);
        View root = activity.getWindow().getDecorView();
        layOut(root);
        activity.findViewById(R.id.wmOriginal).performClick();
        layOut(root);
        RecyclerView grid = activity.findViewById(R.id.watermarks);
        // The first tile takes the watermarks off; the second is the first watermark.
        grid.findViewHolderForAdapterPosition(1).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, VideoEditActivity.getBinding(activity).videoItemView.getWaterMarkItems().size());
        activity.findViewById(R.id.wmConfirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.findFragment("second_level"));
    }

    private static void layOut(View root) {
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static VideoEditActivity clickTool(VideoEditActivity activity, int position, int label) {
        RecyclerView tools = activity.findFragment("first_level").requireView().findViewById(R.id.item_list);
        tools.measure(View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        tools.layout(0, 0, 4000, 200);
        View tool = tools.findViewHolderForAdapterPosition(position).itemView;
        assertEquals(activity.getString(label), ((TextView) tool.findViewById(R.id.function_text)).getText().toString());
        tool.findViewById(R.id.item_area).performClick();
        tools.requestLayout();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The Ratio tool's panel open: Back closes it and keeps the editor; Back with no panel open leaves. */
    @Test
    public void backClosesTheOpenPanelAndLeavesOnlyWithNoneOpen() throws Exception {
        VideoEditActivity activity = openAndClickTool(1, R.string.ratio_text);
        assertNotNull(activity.findFragment("second_level"));
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.findFragment("second_level") == null && !activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /** Background (the seventh tool) opens the background panel; a picked colour reaches the player. */
    @Test
    public void backgroundToolOpensTheBackgroundPanel() throws Exception {
        VideoEditActivity activity = openAndClickTool(6, R.string.background_text);
        Fragment panel = activity.findFragment("second_level");
        assertTrue(panel instanceof FragmentVideoEditBg);
        assertNotNull(panel.requireView().findViewById(R.id.video_filter_list_bar));

        List<String> calls = new ArrayList<>();
        activity.setVideoPlayer(new VideoEditPlayer(activity, "clip.mp4", false, VideoEditPlayer.ScaleType.SCALE_TYPE_CUSTOMIZE,
                activity.getVideoInfo(), activity.getEditorController()) {
            @Override public void setColorBackground(int color) { calls.add("color " + color); }
        });
        ((FragmentVideoEditBg) panel).onColorSelected(Color.RED);
        assertEquals(Collections.singletonList("color " + Color.RED), calls);
    }

    /** Filter (the sixth tool) opens the filter panel; a filter picked in it reaches the player with its strength. */
    @Test
    public void filterToolOpensTheFilterPanel() throws Exception {
        VideoEditActivity activity = openAndClickTool(5, R.string.filter_text);
        Fragment panel = activity.findFragment("second_level");
        assertTrue(panel instanceof FragmentVideoEditFilter);
        assertNotNull(panel.getView());

        IFilterInfo filter = new LocalFilterInfo(7);
        List<String> calls = new ArrayList<>();
        activity.setVideoPlayer(new VideoEditPlayer(activity, "clip.mp4", false, VideoEditPlayer.ScaleType.SCALE_TYPE_CUSTOMIZE,
                activity.getVideoInfo(), activity.getEditorController()) {
            @Override public void applyFilter(IFilterInfo info) { calls.add(info == filter ? "filter" : "other"); }
            @Override public void applyFilterWithStrength(FilterEffectMapper.EffectType type, float strength) { calls.add(type + " " + strength); }
        });
        Field field = FragmentVideoEditFilter.class.getDeclaredField("panelListener");
        field.setAccessible(true);
        FilterGroupInfo group = new FilterGroupInfo();
        group.setId(139);
        ((FilterController.FilterListener) field.get(panel)).onFilterApplied(group, filter, 60);
        assertEquals(Arrays.asList("filter", "GLITCH_OFFSET 60.0"), calls);
    }

    /** Sticker (the eighth tool) opens the sticker panel; a sticker picked in it lands on the clip's item view. */
    @Test
    public void stickerToolOpensTheStickerPanel() throws Exception {
        File crop = makeCrop();
        VideoEditActivity activity = openAndClickTool(7, R.string.sticker_text);
        Fragment panel = activity.findFragment("second_level");
        assertTrue(panel instanceof StickerViewFragment);

        View root = activity.getWindow().getDecorView();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        shadowOf(Looper.getMainLooper()).idle();
        tapFirstSticker(root);

        PhotoView items = VideoEditActivity.getBinding(activity).videoItemView;
        assertEquals(1, items.getDeconItems().size());
        assertEquals(crop.getPath(), ((StickerItem) items.getDeconItems().get(0)).filePath);
    }

    /** A green crop in the free-crop folder, which the Sticker panel's first page lists after its create tile. */
    private static File makeCrop() throws Exception {
        File crops = new File(BitmapUtils.getAppDirectory() + ImageLibConfig.getFreeCropFolder());
        crops.mkdirs();
        Bitmap green = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
        green.eraseColor(Color.GREEN);
        File crop = new File(crops, "crop0.png");
        try (FileOutputStream os = new FileOutputStream(crop)) {
            green.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        return crop;
    }

    /** Taps the open Sticker panel's first sticker tile (the crop), which adds it to the item view. */
    private static void tapFirstSticker(View root) {
        RecyclerView page = findPage(root).getRecyclerView();
        RecyclerView.Adapter<RecyclerView.ViewHolder> tiles = page.getAdapter();
        RecyclerView.ViewHolder tile = tiles.createViewHolder(page, tiles.getItemViewType(1));
        tiles.bindViewHolder(tile, 1);
        tile.itemView.performClick();
    }

    private static StickerViewPage findPage(View view) {
        if (view instanceof StickerViewPage) return (StickerViewPage) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                StickerViewPage found = findPage(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The blur slider blurs the preview's background through the player, not only the saved settings. */
    @Test
    public void theBlurSliderReachesThePlayer() throws Exception {
        VideoEditActivity activity = openAndClickTool(2, R.string.blur_text);
        List<String> calls = recordPlayer(activity);
        SeekBar seekBar = activity.findFragment("second_level").requireView().findViewById(com.elmevia.collagemaker.R.id.inner_seek_bar);
        seekBar.setProgress(60);
        assertEquals(Collections.singletonList("blur 60"), calls);
    }

    /** Rotate (the tenth tool of a silent clip), mirror and flip in the rotate panel turn the preview through the player. */
    @Test
    public void theRotatePanelTurnsThePreview() throws Exception {
        VideoEditActivity activity = openAndClickTool(9, R.string.rotate_text);
        List<String> calls = recordPlayer(activity);
        View panel = activity.findFragment("second_level").requireView();
        panel.findViewById(R.id.rotate).performClick();
        panel.findViewById(R.id.mirror).performClick();
        panel.findViewById(R.id.flip).performClick();
        assertEquals(Arrays.asList("rotation 90", "mirror", "flip"), calls);
    }

    /** A speed set with the Speed panel's bar (its left end, 0.5) is kept by OK: the save's clock runs at it (VideoEditPlayer gives the export clock editInfo.speed). */
    @Test
    public void okKeepsTheSpeedTheBarSet() throws Exception {
        VideoEditActivity activity = clickTool(open(clip(3)), 3, R.string.speed);
        layOut(activity.getWindow().getDecorView());
        View panel = activity.findFragment("second_level").requireView(), bar = panel.findViewById(R.id.seekbar);
        long t = android.os.SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 0, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, 0, bar.getHeight() / 2f, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("0.5", ((TextView) panel.findViewById(R.id.speed_text)).getText().toString());
        panel.findViewById(R.id.confirm_container).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0.5f, activity.getVideoInfo().speed, 0.01f);
    }

    /** A silent clip (this host's player has no audio decoder: it plays no clip's sound) has no Sound button, in the first tool bar nor in the bar after a panel. */
    @Test
    public void aSilentClipsToolBarHasNoSoundButtonAfterAPanel() throws Exception {
        VideoEditActivity activity = clickTool(open(clip(3)), 11, R.string.watermark);
        tap(activity.findViewById(R.id.wmConfirm));
        clickTool(activity, 11, R.string.watermark);
    }

    /** The Sound button mutes the clip; after another panel has closed, the tool bar's button still shows the clip muted, and the next tap gives the sound back. */
    @Test
    public void theSoundButtonShowsMutedAfterAnotherPanel() throws Exception {
        VideoEditActivity activity = open(clip(3));
        // This host's player plays no clip's sound, which hides the button: one told that it does gives the bar after a panel the button.
        activity.setVideoPlayer(new VideoEditPlayer(activity, "clip.mp4", false, VideoEditPlayer.ScaleType.SCALE_TYPE_CUSTOMIZE,
                activity.getVideoInfo(), activity.getEditorController()) {
            @Override public boolean shouldMuteAudio() { return false; }
        });
        clickTool(activity, 11, R.string.watermark);
        activity.findViewById(R.id.wmConfirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        clickTool(activity, 9, R.string.video_grid_volume_on);
        assertTrue(activity.getVideoInfo().muted);
        clickTool(activity, 12, R.string.watermark);
        activity.findViewById(R.id.wmConfirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        clickTool(activity, 9, R.string.video_grid_volume_off);
        assertTrue(!activity.getVideoInfo().muted);
    }

    /** Trim from the tool bar: the right handle dragged to the middle of the 4 s clip ends the range at 2 s, its label and the range the save plays. */
    @Test
    public void aTrimHandleDraggedGivesTheSavesRange() throws Exception {
        VideoEditActivity activity = clickTool(open(clip(4)), 0, R.string.videogrid_trim);
        org.robolectric.shadows.ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        VideoEditTrimActivity trim = Robolectric.buildActivity(VideoEditTrimActivity.class, request.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        layOut(trim.getWindow().getDecorView());
        com.bravonex.app.videoedit.view.VideoEditRangeSlider slider = trim.findViewById(R.id.time_slider);
        long t = android.os.SystemClock.uptimeMillis();
        float right = slider.getOffsetHigh(), middle = slider.getWidth() / 2f;
        for (int i = 0; i <= 11; i++) {
            int action = i == 0 ? android.view.MotionEvent.ACTION_DOWN : i == 11 ? android.view.MotionEvent.ACTION_UP : android.view.MotionEvent.ACTION_MOVE;
            slider.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + i * 20, action, right + (middle - right) * Math.min(i, 10) / 10, slider.getHeight() / 2f, 0));
            EditorSaveTest.drawn(slider);
        }
        assertEquals("00:02.0", ((TextView) trim.findViewById(R.id.end_time)).getText().toString());
        trim.findViewById(R.id.confirm_container).performClick();
        shadowOf(activity).receiveResult(request.intent, shadowOf(trim).getResultCode(), shadowOf(trim).getResultIntent());
        assertEquals(0L, activity.getVideoInfo().startTimeUs);
        assertEquals(2_000_000L, activity.getVideoInfo().endTimeUs, 100_000L);
    }

    /**
     * On a phone, a video text's EDIT handle (with no panel open) opens the text input on its words; the words typed there are the
     * text the export's sprite is made of, which keeps the text's centre on the screen and in the export.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void wordsTypedForAVideoTextAreInTheExportSprite() throws Exception {
        VideoEditActivity activity = open(clip(3));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        android.opengl.GLSurfaceView.Renderer preview = startPreview(activity);
        haveFontList();
        clickTool(activity, 4, R.string.text_text);
        clickTool(activity, 11, R.string.watermark);
        activity.findViewById(R.id.wmConfirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        PhotoView items = VideoEditActivity.getBinding(activity).videoItemView;
        TextItem text = (TextItem) items.getTextItems().get(0);
        items.bringItemToSelect(text);
        EditorSaveTest.drawn(items);
        long t = android.os.SystemClock.uptimeMillis();
        items.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, text.getDstPs()[4], text.getDstPs()[5], 0));
        items.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, text.getDstPs()[4], text.getDstPs()[5], 0));
        shadowOf(Looper.getMainLooper()).idle();
        View input = activity.findFragment("watermark_input").requireView();
        android.widget.EditText words = input.findViewById(R.id.edit_text);
        assertEquals(activity.getString(R.string.text_text), words.getText().toString());
        float[] centre = text.getCenter().clone();
        words.setText("Happy birthday to you all");
        tap(input.findViewById(R.id.btn_confirm));

        assertEquals("Happy birthday to you all", text.getText());
        ItemOverlayRenderer overlay = save(activity, preview, text);
        // The words lie in the middle of the sprite, and the sprite at the text's centre before.
        Bitmap sprite = text.getTextBitmap();
        int[] drawn = drawnBox(sprite.getWidth(), sprite.getHeight(), c -> c.drawBitmap(sprite, 0, 0, null));
        String seen = items.getWidth() + "x" + items.getHeight() + " centre " + Arrays.toString(centre) + " then " + Arrays.toString(text.getCenter())
                + ", words " + Arrays.toString(drawn) + " of " + sprite.getWidth();
        assertEquals(seen, sprite.getWidth() / 2f, (drawn[0] + drawn[2]) / 2f, 2f);
        assertExportedAt(overlay, text, centre[0], centre[1], seen);
        Field scaleX = ItemOverlayRenderer.class.getDeclaredField("viewScaleX");
        scaleX.setAccessible(true);
        assertEquals(text.getDisplaySize()[0] * scaleX.getFloat(overlay), spriteOf(overlay, text).getScaleX(), 1f);
    }

    private static List<String> recordPlayer(VideoEditActivity activity) {
        List<String> calls = new ArrayList<>();
        activity.setVideoPlayer(new VideoEditPlayer(activity, "clip.mp4", false, VideoEditPlayer.ScaleType.SCALE_TYPE_CUSTOMIZE,
                activity.getVideoInfo(), activity.getEditorController()) {
            @Override public void setBlurBackground(int progress) { calls.add("blur " + progress); }
            @Override public void setRotationDegrees(int degrees) { calls.add("rotation " + degrees); }
            @Override public void flipHorizontal() { calls.add("mirror"); }
            @Override public void flipVertical() { calls.add("flip"); }
        });
        return calls;
    }

    /** Music picked from the music screen goes to the player, which plays it with the clip and mixes it into the save. */
    @Test
    public void pickedMusicReachesThePlayer() throws Exception {
        VideoEditActivity activity = openAndClickTool(8, R.string.video_music);
        List<String> calls = new ArrayList<>();
        activity.setVideoPlayer(new VideoEditPlayer(activity, "clip.mp4", false, VideoEditPlayer.ScaleType.SCALE_TYPE_CUSTOMIZE,
                activity.getVideoInfo(), activity.getEditorController()) {
            @Override public void setMusic(MusicData music, PreparedCallback callback) { calls.add(music.path); }
        });
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        String song = tmp.newFile("song.mp3").getPath();
        shadowOf(activity).receiveResult(request, android.app.Activity.RESULT_OK,
                new Intent().setData(android.net.Uri.fromFile(new File(song))).putExtra("key_track_name", "song"));
        assertEquals(Collections.singletonList(song), calls);
    }

    /** A clip without sound goes to the player's own decoders, whose file does not open here: the player's release still ends. */
    @Test
    public void thePlayerIsReleasedWhenItsDecoderNeverRan() throws Exception {
        VideoEditActivity activity = open(tmp.newFile("clip.mp4").getPath());
        startPreview(activity);
        boolean[] done = {false};
        activity.getVideoPlayer().stopAndRelease(() -> done[0] = true);
        EditorSaveTest.await(() -> done[0]);
        assertTrue(done[0]);
    }

    /** A save's music mix that fails (the music file holds no sound) is told: the editor shows its error dialog. */
    @Test
    public void aFailedMusicMixShowsTheErrorDialog() throws Exception {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new android.content.ComponentName(app, com.bravonex.ffmpeg.AMFService.class),
                Robolectric.buildService(com.bravonex.ffmpeg.AMFService.class).create().get().onBind(null));
        String clip = clip(3);
        VideoEditActivity activity = open(clip);
        java.lang.reflect.Method mix = VideoEditPlayer.class.getDeclaredMethod("mixAudio", String.class, String.class, String.class);
        mix.setAccessible(true);
        mix.invoke(activity.getVideoPlayer(), clip, tmp.newFile("song.mp3").getPath(), new File(tmp.getRoot(), "out.mp4").getPath());
        EditorSaveTest.await(() -> ShadowDialog.getLatestDialog() != null);
        assertNotNull(ShadowDialog.getLatestDialog());
        assertEquals(activity.getString(R.string.video_edit_error), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }

    /**
     * A text added before the save is loaded into the export's item overlay, which draws the saved video's items. The host
     * has no GL thread or decoder: the test draws the preview as its GL thread would, and taps the preview to pause it
     * first (a save during playback waits for the decoder's pause); the export's own render thread runs its queue.
     */
    @Test
    public void aTextAddedBeforeTheSaveIsInTheExportsOverlay() throws Exception {
        VideoEditActivity activity = open(clip(3));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        android.opengl.GLSurfaceView.Renderer preview = startPreview(activity);
        clickTool(activity, 4, R.string.text_text);
        BaseItem text = VideoEditActivity.getBinding(activity).videoItemView.getTextItems().get(0);
        assertNotNull(spriteOf(save(activity, preview, text), text));
    }

    /** A text in the preview's item overlay keeps its sprite, and so is still drawn, when its time range changes. */
    @Test
    public void aTextKeepsItsPreviewSpriteWhenItsTimeRangeChanges() throws Exception {
        VideoEditActivity activity = open(clip(3));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        android.opengl.GLSurfaceView.Renderer preview = startPreview(activity);
        preview.onSurfaceChanged(null, 720, 1280);
        clickTool(activity, 4, R.string.text_text);
        BaseItem text = VideoEditActivity.getBinding(activity).videoItemView.getTextItems().get(0);
        preview.onDrawFrame(null);
        Field playerView = VideoEditPlayer.class.getDeclaredField("playerView"), holder =
                com.bravonex.app.release.videorender.BaseVideoRenderer.class.getDeclaredField("renderHolder");
        playerView.setAccessible(true);
        holder.setAccessible(true);
        com.bravonex.app.release.player.VideoPlayer player = (com.bravonex.app.release.player.VideoPlayer) playerView.get(activity.getVideoPlayer());
        ItemOverlayRenderer overlay = ((com.bravonex.app.release.videorender.RenderHolder) holder.get(player.getPreviewRenderer())).itemOverlay;
        assertNotNull(spriteOf(overlay, text));
        player.setItemTimeRange(text, 500, 2000);
        preview.onDrawFrame(null);
        assertNotNull(spriteOf(overlay, text));
    }

    /** The preview's GL renderer, its surface made as its GL thread would make it. */
    private static android.opengl.GLSurfaceView.Renderer startPreview(VideoEditActivity activity) throws Exception {
        Field renderer = android.opengl.GLSurfaceView.class.getDeclaredField("mRenderer");
        renderer.setAccessible(true);
        android.opengl.GLSurfaceView.Renderer preview = (android.opengl.GLSurfaceView.Renderer) renderer.get(activity.getVideoPlayer().getPlayerView());
        preview.onSurfaceCreated(null, null);
        shadowOf(Looper.getMainLooper()).idle();
        return preview;
    }

    /** Pauses the preview (a tap), saves, draws a preview frame and returns the export's item overlay once it holds item. */
    private static ItemOverlayRenderer save(VideoEditActivity activity, android.opengl.GLSurfaceView.Renderer preview, BaseItem item) throws Exception {
        activity.getVideoPlayer().getPlayerView().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.title_save_btn).performClick();
        preview.onDrawFrame(null);

        Field playerView = VideoEditPlayer.class.getDeclaredField("playerView"), holder =
                com.bravonex.app.release.videorender.BaseVideoRenderer.class.getDeclaredField("renderHolder");
        playerView.setAccessible(true);
        holder.setAccessible(true);
        com.bravonex.app.release.videorender.RenderHolder export = (com.bravonex.app.release.videorender.RenderHolder) holder.get(
                ((com.bravonex.app.release.player.VideoPlayer) playerView.get(activity.getVideoPlayer())).getExportRenderer());
        for (int i = 0; i < 50 && (export.itemOverlay == null || spriteOf(export.itemOverlay, item) == null); i++) Thread.sleep(100);
        return export.itemOverlay;
    }

    /** The overlay's sprite of item, null if it has none. */
    private static Sprite2d spriteOf(ItemOverlayRenderer overlay, BaseItem item) throws Exception {
        Field sprites = ItemOverlayRenderer.class.getDeclaredField("spritesByItem");
        sprites.setAccessible(true);
        Object held = ((java.util.Map<?, ?>) sprites.get(overlay)).get(item);
        if (held == null) return null;
        java.lang.reflect.Method sprite = held.getClass().getDeclaredMethod("getSprite");
        sprite.setAccessible(true);
        return (Sprite2d) sprite.invoke(held);
    }

    /**
     * On a phone, a sticker added from the Sticker panel lies in the export overlay, after the panel closes (the preview grows),
     * at its place in the item view with the panel open, as a part of the view, times the view-to-output scale.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void aStickerKeepsItsPlaceInTheExportAfterItsPanelCloses() throws Exception {
        makeCrop();
        VideoEditActivity activity = open(clip(3));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        android.opengl.GLSurfaceView.Renderer preview = startPreview(activity);
        PhotoView items = VideoEditActivity.getBinding(activity).videoItemView;
        BaseItem sticker = addFirstSticker(activity);
        float x = sticker.getCenter()[0] / items.getWidth(), y = sticker.getCenter()[1] / items.getHeight();
        // The watermark panel takes the sticker panel's place, and its OK closes it.
        clickTool(activity, 11, R.string.watermark);
        activity.findViewById(R.id.wmConfirm).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The grown view is drawn again (the sticker no longer selected) before the save.
        EditorSaveTest.drawn(items);

        ItemOverlayRenderer overlay = save(activity, preview, sticker);
        String seen = items.getWidth() + "x" + items.getHeight() + " at " + Arrays.toString(sticker.getCenter());
        assertExportedAt(overlay, sticker, x * items.getWidth(), y * items.getHeight(), seen);
    }

    /** The Sticker panel opened and its first sticker tapped: the sticker, drawn as the screen draws it (selected, with its buttons), at its place with the panel open. */
    private static BaseItem addFirstSticker(VideoEditActivity activity) {
        clickTool(activity, 7, R.string.sticker_text);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        tapFirstSticker(activity.getWindow().getDecorView());
        PhotoView items = VideoEditActivity.getBinding(activity).videoItemView;
        BaseItem sticker = items.getDeconItems().get(0);
        EditorSaveTest.drawn(items);
        return sticker;
    }

    /** The overlay's sprite of item lies at (x, y) of the item view times the view-to-output scale. */
    private static void assertExportedAt(ItemOverlayRenderer overlay, BaseItem item, float x, float y, String seen) throws Exception {
        Sprite2d sprite = spriteOf(overlay, item);
        Field scaleX = ItemOverlayRenderer.class.getDeclaredField("viewScaleX"), scaleY = ItemOverlayRenderer.class.getDeclaredField("viewScaleY");
        scaleX.setAccessible(true);
        scaleY.setAccessible(true);
        assertEquals(seen, x * scaleX.getFloat(overlay), sprite.getPositionX(), 2f);
        assertEquals(seen, y * scaleY.getFloat(overlay), sprite.getPositionY(), 2f);
    }

    /** On a phone, a sticker dragged with the Sticker panel still open moves, and the export has it at its new place. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void aStickerDraggedUnderItsOpenPanelIsExportedAtItsNewPlace() throws Exception {
        makeCrop();
        VideoEditActivity activity = open(clip(3));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        android.opengl.GLSurfaceView.Renderer preview = startPreview(activity);
        PhotoView items = VideoEditActivity.getBinding(activity).videoItemView;
        BaseItem sticker = addFirstSticker(activity);
        // The panel puts it at a random place across the view: it is put a quarter across, clear of the centre line's magnet.
        sticker.translate(items.getWidth() / 4f - sticker.getCenter()[0], 0);
        sticker.updateMappedPoints(false);
        EditorSaveTest.drawn(items);
        float[] from = sticker.getCenter().clone();
        long t = android.os.SystemClock.uptimeMillis();
        for (int i = 0; i <= 11; i++) {
            int action = i == 0 ? android.view.MotionEvent.ACTION_DOWN : i == 11 ? android.view.MotionEvent.ACTION_UP : android.view.MotionEvent.ACTION_MOVE;
            items.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + i * 20, action, from[0] - 4 * Math.min(i, 10), from[1] + 3 * Math.min(i, 10), 0));
            EditorSaveTest.drawn(items);
        }
        float[] to = sticker.getCenter().clone();
        String seen = Arrays.toString(from) + " to " + Arrays.toString(to);
        assertTrue(seen, from[0] - to[0] > 20 && to[1] - from[1] > 20);

        assertExportedAt(save(activity, preview, sticker), sticker, to[0], to[1], seen);
    }

    /** A text and a watermark keep their place inside the item view after the text panel's Background tab and font panel have been opened and closed. */
    @Test
    @Config(qualifiers = "w1080dp-h1920dp")
    public void aTextAndAWatermarkKeepTheirPlaceAfterTheTextPanels() throws Exception {
        VideoEditActivity activity = open(clip(3));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        haveFontList();
        clickTool(activity, 11, R.string.watermark);
        activity.findViewById(R.id.wmOriginal).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ((RecyclerView) activity.findViewById(R.id.watermarks)).findViewHolderForAdapterPosition(1).itemView.performClick();
        clickTool(activity, 4, R.string.text_text);
        ViewGroup tabs = activity.findViewById(R.id.video_text_tabs);
        for (int tab : new int[] {2, 0}) {
            tabs.getChildAt(tab).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        // The watermark panel takes the text panel's place, and its OK closes it.
        clickTool(activity, 11, R.string.watermark);
        activity.findViewById(R.id.wmConfirm).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        PhotoView items = VideoEditActivity.getBinding(activity).videoItemView;
        for (BaseItem item : Arrays.asList(items.getTextItems().get(0), items.getWaterMarkItems().get(0))) {
            float[] c = item.getCenter();
            assertTrue(Arrays.toString(c), c[0] >= 0 && c[0] <= items.getWidth() && c[1] >= 0 && c[1] <= items.getHeight());
        }
    }

    /** On a phone, a text added at the centre stays centred inside the item view as the preview shrinks: after Ratio 9 : 16 and with the watermark panel opened over the text tabs. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void aCentredTextStaysCentredInsideThePreviewOnAPhone() throws Exception {
        VideoEditActivity activity = open(clip(3));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        haveFontList();
        clickTool(activity, 4, R.string.text_text);
        clickTool(activity, 1, R.string.ratio_text);
        View ratio = ((RecyclerView) activity.findFragment("second_level").requireView().findViewById(R.id.item_list)).findViewHolderForAdapterPosition(4).itemView;
        assertEquals("9 : 16", ((TextView) ratio.findViewById(R.id.size_text)).getText().toString());
        ratio.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        PhotoView items = VideoEditActivity.getBinding(activity).videoItemView;
        assertCentredInside(items, (TextItem) items.getTextItems().get(0));
        clickTool(activity, 11, R.string.watermark);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertCentredInside(items, (TextItem) items.getTextItems().get(0));
    }

    /** On a phone, a watermark picked while its panel is open (the preview smaller) lies inside the item view after OK gives the preview its room back. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void aWatermarkPickedInItsPanelLiesInsideThePreviewOnAPhone() throws Exception {
        VideoEditActivity activity = clickTool(open(clip(3)), 11, R.string.watermark);
        activity.findViewById(R.id.wmOriginal).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ((RecyclerView) activity.findViewById(R.id.watermarks)).findViewHolderForAdapterPosition(1).itemView.performClick();
        activity.findViewById(R.id.wmConfirm).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        PhotoView items = VideoEditActivity.getBinding(activity).videoItemView;
        View preview = activity.getVideoPlayer().getPlayerView();
        assertEquals(preview.getWidth() + "x" + preview.getHeight(), items.getWidth() + "x" + items.getHeight());
        int[] over = new int[2], at = new int[2];
        preview.getLocationInWindow(over);
        items.getLocationInWindow(at);
        assertEquals("the item view lies over the preview", Arrays.toString(over), Arrays.toString(at));
        int[] box = drawnBox(items.getWidth(), items.getHeight(), items::draw);
        assertTrue(items.getWidth() + "x" + items.getHeight() + " drawn " + Arrays.toString(box), box[0] > 0 && box[1] > 0
                && box[2] < items.getWidth() - 1 && box[3] < items.getHeight() - 1);
    }

    /** A paid user's "+" in the Watermark panel's Name tab asks for the name: the name typed is on the item view, in the export's overlay and in the row. */
    @Test
    public void aNameTypedAfterTheNameTabsPlusIsInTheExportOverlay() throws Exception {
        VideoEditActivity activity = open(clip(3));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        android.opengl.GLSurfaceView.Renderer preview = startPreview(activity);
        RecyclerView list = nameInput(activity);
        View input = activity.findFragment("watermark_input").requireView();
        ((android.widget.EditText) input.findViewById(R.id.edit_text)).setText("Ann");
        input.findViewById(R.id.btn_confirm).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        PhotoView items = VideoEditActivity.getBinding(activity).videoItemView;
        WaterMarkNameItem name = (WaterMarkNameItem) items.getWaterMarkItems().get(0);
        assertEquals("Ann", name.getText());
        View row = laidOut(list).getChildAt(0);
        EditorSaveTest.drawn(row);
        assertEquals("Ann", ((TextItemView) row.findViewById(R.id.textItemView)).getTextItem().getText());
        assertNotNull(spriteOf(save(activity, preview, name), name));
    }

    /** The Watermark panel's Name tab, paid for, its "+" tapped: the input asks for the name. Returns the tab's list. */
    private static RecyclerView nameInput(VideoEditActivity activity) throws Exception {
        RecyclerView list = watermarkTab(activity, R.id.wmName);
        buyFrom(activity, list.getChildAt(0));
        laidOut(list).getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    /** Back with the Name input open closes the input and keeps the Watermark panel, whose "+" then takes a name typed: OK adds it. */
    @Test
    public void backOnTheNameInputKeepsTheWatermarkPanel() throws Exception {
        VideoEditActivity activity = open(clip(3));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        RecyclerView list = nameInput(activity);
        ((android.widget.EditText) activity.findFragment("watermark_input").requireView().findViewById(R.id.edit_text)).setText("Ann");
        EditorSaveTest.back(activity);
        assertNull(activity.findFragment("watermark_input"));
        assertTrue(activity.findFragment("second_level") instanceof com.bravonex.app.watermark.ui.FragmentWatermark);

        laidOut(list).getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View input = activity.findFragment("watermark_input").requireView();
        ((android.widget.EditText) input.findViewById(R.id.edit_text)).setText("Bob");
        tap(input.findViewById(R.id.btn_confirm));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        List<String> names = new ArrayList<>();
        for (BaseItem item : VideoEditActivity.getBinding(activity).videoItemView.getWaterMarkItems()) names.add(((WaterMarkNameItem) item).getText());
        assertEquals(Collections.singletonList("Bob"), names);
    }

    /** On a phone, a paid user's first Logo row puts the logo where the item says it is (not the view's top left), and the export has it there. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void aLogoRowsWatermarkIsExportedAtItsPreviewPlace() throws Exception {
        VideoEditActivity activity = open(clip(3));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        android.opengl.GLSurfaceView.Renderer preview = startPreview(activity);
        BaseItem logo = addFirstLogo(activity);
        PhotoView items = VideoEditActivity.getBinding(activity).videoItemView;
        float[] at = logo.getCenter();
        String seen = items.getWidth() + "x" + items.getHeight() + " centre " + logo.getCenterX() + "," + logo.getCenterY() + " drawn at " + Arrays.toString(at);
        assertEquals(seen, logo.getCenterX(), at[0], 2f);
        assertEquals(seen, logo.getCenterY(), at[1], logo.getItemHeight());

        assertExportedAt(save(activity, preview, logo), logo, at[0], at[1], seen);
    }

    /** A paid user's first Logo row tapped: the logo on the item view, drawn as the screen draws it, with the panel open. */
    private static BaseItem addFirstLogo(VideoEditActivity activity) throws Exception {
        RecyclerView list = watermarkTab(activity, R.id.wmLogo);
        buyFrom(activity, list.getChildAt(0));
        laidOut(list).getChildAt(0).performClick();
        PhotoView items = VideoEditActivity.getBinding(activity).videoItemView;
        EditorSaveTest.await(() -> !items.getWaterMarkItems().isEmpty());
        BaseItem logo = items.getWaterMarkItems().get(0);
        EditorSaveTest.drawn(items);
        return logo;
    }

    /** On a phone, a logo put near the left edge with its panel open is whole and at its place on the clip after the panel closes (the preview grows), and the export has it there. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void aLogoNearTheEdgeKeepsItsPlaceInTheExportAfterItsPanelCloses() throws Exception {
        VideoEditActivity activity = open(clip(3));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        android.opengl.GLSurfaceView.Renderer preview = startPreview(activity);
        BaseItem logo = addFirstLogo(activity);
        PhotoView items = VideoEditActivity.getBinding(activity).videoItemView;
        // Its left edge 5 px in from the view's.
        logo.moveBy(5 - box(logo)[0], 0);
        EditorSaveTest.drawn(items);
        float x = logo.getCenter()[0] / items.getWidth(), y = logo.getCenter()[1] / items.getHeight();
        tap(activity.findViewById(R.id.wmConfirm));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        EditorSaveTest.drawn(items);
        String seen = items.getWidth() + "x" + items.getHeight() + " box " + Arrays.toString(box(logo));
        assertTrue(seen, box(logo)[0] >= 0 && box(logo)[2] <= items.getWidth());
        assertExportedAt(save(activity, preview, logo), logo, x * items.getWidth(), y * items.getHeight(), seen);
    }

    /** A logo dragged by a finger once its panel has closed moves there (the drag translates it, its centre places it), and the export has it at its new place. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void aLogoDraggedAfterItsPanelClosesIsExportedAtItsNewPlace() throws Exception {
        VideoEditActivity activity = open(clip(3));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        android.opengl.GLSurfaceView.Renderer preview = startPreview(activity);
        BaseItem logo = addFirstLogo(activity);
        tap(activity.findViewById(R.id.wmConfirm));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        PhotoView items = VideoEditActivity.getBinding(activity).videoItemView;
        EditorSaveTest.drag(items, logo, 0.25f, 0.7f);
        float[] to = logo.getCenter().clone();
        String seen = items.getWidth() + "x" + items.getHeight() + " dragged to " + Arrays.toString(to);
        assertEquals(seen, 0.25f * items.getWidth(), to[0], 15f);
        assertEquals(seen, 0.7f * items.getHeight(), to[1], 15f);

        assertExportedAt(save(activity, preview, logo), logo, to[0], to[1], seen);
    }

    /** The left, top, right and bottom of the item's mapped corners. */
    private static float[] box(BaseItem item) {
        float[] p = item.getDstPs(), box = {Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        for (int i = 0; i < 16; i += 2) {
            box = new float[] {Math.min(box[0], p[i]), Math.min(box[1], p[i + 1]), Math.max(box[2], p[i]), Math.max(box[3], p[i + 1])};
        }
        return box;
    }

    /** A paid user's empty Logo slot opens the picture picker; the picture picked is the logo, in the export overlay. */
    @Test
    public void aPicturePickedForAnEmptyLogoSlotIsInTheExportOverlay() throws Exception {
        VideoEditActivity activity = open(clip(3));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        android.opengl.GLSurfaceView.Renderer preview = startPreview(activity);
        RecyclerView list = watermarkTab(activity, R.id.wmLogo);
        buyFrom(activity, list.getChildAt(0));
        laidOut(list).getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        org.robolectric.shadows.ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        File picture = tmp.newFile("logo.png");
        try (FileOutputStream os = new FileOutputStream(picture)) {
            Bitmap red = Bitmap.createBitmap(80, 40, Bitmap.Config.ARGB_8888);
            red.eraseColor(Color.RED);
            red.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        shadowOf(activity).receiveResult(picker.intent, android.app.Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(picture)));
        PhotoView items = VideoEditActivity.getBinding(activity).videoItemView;
        for (int i = 0; i < 100 && items.getWaterMarkItems().isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        WaterMarkLogoItem logo = (WaterMarkLogoItem) items.getWaterMarkItems().get(0);
        assertEquals(Color.RED, logo.getBitmap().getPixel(logo.getBitmap().getWidth() / 2, logo.getBitmap().getHeight() / 2));
        assertNotNull(spriteOf(save(activity, preview, logo), logo));
    }

    /** The Watermark tool's tab opened, its list laid out. */
    private static RecyclerView watermarkTab(VideoEditActivity activity, int tab) {
        clickTool(activity, 11, R.string.watermark);
        activity.findViewById(tab).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return laidOut(activity.findViewById(R.id.watermarks));
    }

    private static RecyclerView laidOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 400);
        return list;
    }

    /** A premium row tapped unpaid opens the premium page; the plan is bought there, the store stand-in confirming. */
    private static void buyFrom(VideoEditActivity activity, View premiumRow) throws Exception {
        premiumRow.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        PlayStoreStandIn.confirmPurchasesForTest(true);
        com.bravonex.app.release.MainProcessPremiumDialogActivity page = Robolectric.buildActivity(
                com.bravonex.app.release.MainProcessPremiumDialogActivity.class, shadowOf(activity).getNextStartedActivityForResult().intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        android.webkit.WebView web = ((androidx.fragment.app.DialogFragment) page.getSupportFragmentManager()
                .findFragmentByTag(NewPremiumDlgFragment.TAG)).requireView().findViewById(R.id.premium_webview);
        Object unpaid = IabStateHolder.getState().getValue();
        ((NewPremiumDlgFragment.PremiumJsBridge) shadowOf(web).getJavascriptInterface("pgClient")).notifyPurchaseResult(2);
        // Paid once the purchase state the panel's lists reload on has come.
        for (int i = 0; i < 250 && (!IabUtils.isPremiumUser() || IabStateHolder.getState().getValue() == unpaid); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(IabUtils.isPremiumUser());
    }

    /** The box (left, top, right, bottom) of the pixels that draw puts on a canvas of w x h; none drawn fails. */
    private static int[] drawnBox(int w, int h, java.util.function.Consumer<android.graphics.Canvas> draw) {
        Bitmap shot = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        draw.accept(new android.graphics.Canvas(shot));
        int[] pixels = new int[w * h], box = {w, h, -1, -1};
        shot.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int i = 0; i < pixels.length; i++) {
            if (Color.alpha(pixels[i]) == 0) continue;
            box = new int[] {Math.min(box[0], i % w), Math.min(box[1], i / w), Math.max(box[2], i % w), Math.max(box[3], i / w)};
        }
        assertTrue("nothing drawn", box[2] >= 0);
        return box;
    }

    /** The text as the item view draws it (without the selection's buttons) lies inside the view, its middle within 2 px of the view's. */
    private static void assertCentredInside(PhotoView items, TextItem text) {
        int[] box = drawnBox(items.getWidth(), items.getHeight(), text::drawText);
        String seen = items.getWidth() + "x" + items.getHeight() + " drawn " + Arrays.toString(box);
        assertTrue(seen, box[0] > 0 && box[1] > 0 && box[2] < items.getWidth() - 1 && box[3] < items.getHeight() - 1);
        assertEquals(seen, items.getWidth() / 2f, (box[0] + box[2]) / 2f, 2f);
        assertEquals(seen, items.getHeight() / 2f, (box[1] + box[3]) / 2f, 2f);
    }
}
