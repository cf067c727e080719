/*
 * Drives the ImageSelector picker against a fake media provider that serves a static cursor of two
 * real JPEG files, taps cells in its grid, and checks what lands in the ImageContainer singleton
 * and which activity is started next. open() fills the cursor, registers the provider under the
 * "media" authority, builds the picker from the given intent, and runs the main looper. It then
 * lays out the grid so that its cells exist as child views. The tests cover pick order with room
 * for nine, auto-advance and unpicking with room for one or two, and back handling in the photo
 * preview.
 */
package com.bravonex.app.release;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;

import androidx.recyclerview.widget.RecyclerView;

import com.bravonex.app.MainPage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.io.File;
import java.io.FileOutputStream;

/** Picking two photos that MediaStore lists opens the editor with both, in pick order. */
@RunWith(RobolectricTestRunner.class)
public class ImageSelectorTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Static because Robolectric creates the provider instance, not the test; open() replaces it
     * before each picker launch, and every images query returns this same cursor.
     */
    static MatrixCursor rows;

    public static class Media extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Any URI containing "images" gets the prepared rows; every other query gets null, so only
         * image listings see the two photos.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            return u.toString().contains("images") ? rows : null;
        }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Writes a real 40×30 JPEG so the path placed in the DATA column points at a decodable file;
     * returns that absolute path.
     */
    private String photo(String name, int color) throws Exception {
        File f = tmp.newFile(name);
        Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.JPEG, 90, out); }
        return f.getAbsolutePath();
    }

    /** Lists photos a (newer) and b in MediaStore and opens the picker from the given intent. */
    private RecyclerView open(Intent start, String a, String b) throws Exception {
        // DATE_MODIFIED 2 for a and 1 for b makes a the newer row, and it appears as grid child 0,
        // with b as child 1.
        rows = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DATE_MODIFIED});
        rows.addRow(new Object[]{a, 2L});
        rows.addRow(new Object[]{b, 1L});
        // Registers the fake provider under the "media" authority, which is the one MediaStore
        // URIs use, so the picker's queries reach it.
        Robolectric.buildContentProvider(Media.class).create("media");
        // Uses the intent's target class when it names one (it must be ImageSelector or a
        // subclass, or asSubclass throws), otherwise plain ImageSelector.
        picker = Robolectric.buildActivity(start.getComponent() == null ? ImageSelector.class
                : Class.forName(start.getComponent().getClassName()).asSubclass(ImageSelector.class), start).setup().get();
        // Runs the work that setup posted to the main looper, so the grid's adapter has the rows
        // before any cell is read.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        RecyclerView grid = picker.findViewById(com.bravonex.app.R.id.pic_grid);
        // An explicit 1080×1920 layout makes the RecyclerView create its child views; without it
        // getChildAt would return null.
        grid.measure(0, 0);
        grid.layout(0, 0, 1080, 1920);
        return grid;
    }

    /**
     * Sets how many photos may be picked and clears any picks a previous test left in the shared
     * singleton, then opens the picker in image-items selection mode.
     */
    private RecyclerView open(int room, String a, String b) throws Exception {
        ImageContainer.getInstance().setImageCount(room);
        ImageContainer.getInstance().setImages(null);
        return open(new Intent().putExtra("item_selection_mode", ImageSelectorBase.SelectionMode.SELECT_FOR_IMAGE_ITEMS), a, b);
    }

    /**
     * Set by open() and read by each test; a second open() replaces it.
     */
    private ImageSelector picker;

    @Test
    public void twoPickedPhotosGoToTheEditor() throws Exception {
        String a = photo("a.jpg", 0xFFFF0000), b = photo("b.jpg", 0xFF0000FF);
        // The home screen's scrapbook card opens the picker with room for 9 photos.
        MainPage home = Robolectric.buildActivity(MainPage.class).setup().get();
        home.openScrapbook(null);
        Intent start = Shadows.shadowOf(home).getNextStartedActivity();
        assertEquals(ImageSelector.class.getName(), start.getComponent().getClassName());
        RecyclerView grid = open(start, a, b);
        // Taps b (child 1) before a (child 0) so pick order differs from list order; the asserts
        // below expect b first.
        grid.getChildAt(1).performClick();
        grid.getChildAt(0).performClick();
        picker.findViewById(com.bravonex.app.R.id.selector_next).performClick();

        Intent next = Shadows.shadowOf(picker).getNextStartedActivity();
        assertEquals(EditorActivity.class.getName(), next.getComponent().getClassName());
        EditImage[] images = ImageContainer.getInstance().getImages();
        assertEquals(2, images.length);
        assertEquals(b, images[0].path);
        assertEquals(a, images[1].path);
    }

    @Test
    public void singleRoomPicksAtOnceAndSecondTapUnpicks() throws Exception {
        String a = photo("a.jpg", 0xFFFF0000), b = photo("b.jpg", 0xFF0000FF);
        // Room for one photo: the first tap goes straight to the editor.
        open(1, a, b).getChildAt(0).performClick();
        assertEquals(EditorActivity.class.getName(), Shadows.shadowOf(picker).getNextStartedActivity().getComponent().getClassName());
        assertEquals(a, ImageContainer.getInstance().getImages()[0].path);

        // A second tap on a picked photo drops it; Next with nothing picked stays here.
        RecyclerView grid = open(2, a, b);
        grid.getChildAt(0).performClick();
        grid.getChildAt(0).performClick();
        picker.findViewById(com.bravonex.app.R.id.selector_next).performClick();
        // A null next intent means Next started no activity.
        assertNull(Shadows.shadowOf(picker).getNextStartedActivity());
    }

    @Test
    public void backInThePreviewClosesThePreviewOnly() throws Exception {
        String a = photo("a.jpg", 0xFFFF0000), b = photo("b.jpg", 0xFF0000FF);
        // The home screen's grid card opens the picker in its layout style.
        MainPage home = Robolectric.buildActivity(MainPage.class).setup().get();
        home.openGrid();
        RecyclerView grid = open(Shadows.shadowOf(home).getNextStartedActivity(), a, b);
        // Opens the preview from the first cell's preview button; idling the looper commits the
        // fragment transaction.
        grid.getChildAt(0).findViewById(com.bravonex.app.R.id.btn_preview).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(picker.getSupportFragmentManager().findFragmentByTag("NewImageSelectorImagePreview"));

        // Sends a full down/up pair, as a real key press would produce.
        picker.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        picker.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertNull(picker.getSupportFragmentManager().findFragmentByTag("NewImageSelectorImagePreview"));
        // Back closed only the preview fragment; the picker itself must not be finishing.
        assertFalse(picker.isFinishing());
    }
}
