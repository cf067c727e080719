/*
 * Tests the editor as host of its canvas (PhotoView) and of the panels that add items to it:
 * stickers, text copies and watermarks, plus Back handling for each tool panel. openEditor and the
 * grid helper start the editor with generated one-colour PNGs and wait for the canvas to be laid
 * out. layOut gives the window a fixed 480 x 800 size so RecyclerView and ViewPager pages exist.
 * Results are checked through PhotoView's item lists rather than pixels.
 */
package com.bravonex.app.release;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import androidx.test.core.app.ApplicationProvider;

import com.bravonex.app.R;
import com.bravonex.app.common.AppConfig;
import com.bravonex.app.release.sticker.StickerViewPage;
import com.bravonex.app.resources.sticker.StickerResourceManager;
import com.bravonex.imagelib.ImageLibConfig;
import com.bravonex.imagelib.bitmap.BitmapUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/** The editor as PhotoView's and the item panels' host. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorCallbackTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes a 60 x 60 PNG of one colour into dir under name and returns its absolute path; an
     * existing file of that name is overwritten.
     */
    private static String png(File dir, String name, int color) throws Exception {
        Bitmap b = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        File f = new File(dir, name);
        try (FileOutputStream os = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        return f.getAbsolutePath();
    }

    /**
     * Feeds a red and a blue photo through ImageContainer and sets AppConfig.mode to 0 before
     * building the editor, since the activity reads both while it is created.
     */
    private EditorActivity openEditor() throws Exception {
        ImageContainer.getInstance().setImages(new EditImage[]{
                new EditImage(png(tmp.getRoot(), "a.png", Color.RED)), new EditImage(png(tmp.getRoot(), "b.png", Color.BLUE))});
        AppConfig.mode = 0;
        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class,
                new Intent(ApplicationProvider.getApplicationContext(), EditorActivity.class)).setup().get();
        // The canvas gets its layout params only after the photos load, so this polls every 20 ms
        // for at most 250 rounds, about 5 seconds. It does not fail on a timeout; the test's own
        // assertions do.
        for (int i = 0; i < 250 && editor.getPhotoView().getLayoutParams() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return editor;
    }

    /**
     * Depth-first search that returns the first view of the type, counting root itself, or null
     * when the tree holds none.
     */
    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void layOut(View root) {
        // Idling for a second first lets the opened panel's posted work and animations run before
        // the sizes are fixed.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        // An exact 480 x 800 measure and layout give the RecyclerViews a size, without which they
        // bind no children.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aStickerPickedInTheStickerPanelLandsOnThePhotoView() throws Exception {
        // The saved crop is written before the editor opens, so the sticker panel lists it when it
        // is built.
        File crops = new File(BitmapUtils.getAppDirectory() + ImageLibConfig.getFreeCropFolder());
        crops.mkdirs();
        png(crops, "crop0.png", Color.GREEN);
        EditorActivity editor = openEditor();

        editor.findViewById(R.id.editor_sticker).performClick();
        View root = editor.getWindow().getDecorView();
        layOut(root);
        RecyclerView page = find(root, StickerViewPage.class).getRecyclerView();
        // The free-crop page: the add tile, then the saved crops.
        RecyclerView.Adapter<RecyclerView.ViewHolder> tiles = page.getAdapter();
        // Position 1 is the first saved crop, since position 0 is the add tile; the holder is
        // created and bound by hand rather than read from the laid-out list.
        RecyclerView.ViewHolder tile = tiles.createViewHolder(page, tiles.getItemViewType(1));
        tiles.bindViewHolder(tile, 1);
        tile.itemView.performClick();

        assertEquals(1, editor.getPhotoView().getDeconItems().size());
        // The sticker added must point at that file's path.
        assertEquals(new File(crops, "crop0.png").getPath(), ((StickerItem) editor.getPhotoView().getDeconItems().get(0)).filePath);
    }

    @Test
    public void aStickerOfTheShippedPackLandsOnThePhotoView() throws Exception {
        // A first start: the sticker list is seeded from the sticker asset, its pack unpacked.
        StickerResourceManager.getInstance().clearInstance();
        // With the manager cleared, opening the editor seeds the list afresh, so the shipped
        // pack's page exists.
        EditorActivity editor = openEditor();
        editor.findViewById(R.id.editor_sticker).performClick();
        View root = editor.getWindow().getDecorView();
        layOut(root);
        ViewPager pager = find(root, ViewPager.class);
        java.util.List<View> pages = ((StickerViewFragment.StickerPagerAdapter) pager.getAdapter()).getPageViews();
        // The free-crop page, then the pack's page.
        assertTrue(pages.get(pages.size() - 1) instanceof StickerViewPage);
        RecyclerView page = ((StickerViewPage) pages.get(pages.size() - 1)).getRecyclerView();
        RecyclerView.Adapter<RecyclerView.ViewHolder> tiles = page.getAdapter();
        // The shipped pack's page holds exactly three tiles.
        assertEquals(3, tiles.getItemCount());
        RecyclerView.ViewHolder tile = tiles.createViewHolder(page, tiles.getItemViewType(0));
        tiles.bindViewHolder(tile, 0);
        tile.itemView.performClick();

        assertEquals(1, editor.getPhotoView().getDeconItems().size());
        String sticker = ((StickerItem) editor.getPhotoView().getDeconItems().get(0)).tag;
        // The tag must be a real file whose path ends in the pack's folder and file name, so the
        // pack was unpacked to disk.
        assertTrue(sticker, sticker.endsWith("/shapes1/01.png") && new File(sticker).isFile());
    }

    @Test
    public void theCopyHandleOnATextItemCopiesIt() throws Exception {
        EditorActivity editor = openEditor();
        PhotoView canvas = editor.getPhotoView();
        TextItem text = new TextItem(editor, "Hello");
        // Scale 4 makes the item and its handles large enough for a single touch point to land on.
        text.setScale(4f);
        canvas.addItem(text);
        canvas.bringItemToSelect(text);
        // Drawing once onto an off-screen bitmap gives the item its drawn points before they are
        // read.
        canvas.draw(new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)));

        long now = SystemClock.uptimeMillis();
        // The down lands on the point held at indices 12 and 13 of getDstPs; a down alone, with no
        // up, is enough for the copy.
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, text.getDstPs()[12], text.getDstPs()[13], 0);
        canvas.onTouchEvent(down);

        // One touch turns the single text item into two, and the selection moves to the new item,
        // which carries the same text.
        assertEquals(2, canvas.getTextItems().size());
        assertNotSame(text, canvas.getSelectedItem());
        assertEquals("Hello", ((TextItem) canvas.getSelectedItem()).getText());
    }

    @Test
    public void theWatermarkPanelOpenedFromItsButtonAddsAWatermark() throws Exception {
        EditorActivity editor = openEditor();
        editor.findViewById(R.id.editor_watermark).performClick();
        View root = editor.getWindow().getDecorView();
        layOut(root);
        // The wmOriginal button has to be pressed before the watermark grid is shown and laid out.
        editor.findViewById(R.id.wmOriginal).performClick();
        layOut(root);

        RecyclerView grid = editor.findViewById(R.id.watermarks);
        // The first tile takes the watermarks off; the second is the first watermark.
        grid.findViewHolderForAdapterPosition(1).itemView.performClick();
        // The click's effect is posted, so the looper runs before the canvas is checked.
        shadowOf(Looper.getMainLooper()).idle();

        // an unpaid user's collage started with the default watermark
        assertEquals(2, editor.getPhotoView().getWaterMarkItems().size());
        // Confirm must close the panel: its fragment is gone from the editor.
        editor.findViewById(R.id.wmConfirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, editor.findFragment("FragmentWatermark"));
    }

    /** From MainPage's grid, each tool's panel opened from the tool bar: Back closes it and keeps the editor; Back with none open leaves. */
    @Test
    public void backClosesTheOpenToolPanelAndLeavesOnlyWithNoneOpen() throws Exception {
        EditorActivity editor = GridCanvasTest.openGrid(png(tmp.getRoot(), "a.png", Color.RED), png(tmp.getRoot(), "b.png", Color.BLUE));
        // Every tool button on the tool bar, each expected to open its own panel fragment.
        int[] tools = {R.id.editor_blur, R.id.editor_ratio, R.id.editor_filter, R.id.editor_background, R.id.editor_layout,
                R.id.editor_sticker, R.id.editor_watermark, R.id.editor_border_meme, R.id.editor_doodle};
        for (int tool : tools) {
            editor.findViewById(tool).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // The tag is read before Back, since currentFragment may change once the panel closes.
            String tag = editor.currentFragment.getTag();
            editor.onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
            // Back must both remove that panel and leave the editor running; the tag goes into the
            // failure message.
            assertTrue(tag, editor.findFragment(tag) == null && !editor.isFinishing());
        }
        // With every panel closed, the next Back leaves the editor.
        editor.onBackPressed();
        assertTrue(editor.isFinishing());
    }
}
