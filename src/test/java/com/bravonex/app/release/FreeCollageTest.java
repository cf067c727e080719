/*
 * Drives the home page's free-collage and scrapbook entries end to end under Robolectric with
 * native graphics. openFree builds MainPage and runs the entry. It then feeds the started intent
 * to the picker through pick, builds EditorActivity from the picker's next intent, and waits in
 * waitForCanvas until the canvas holds one cell per photo. Tests then act through the add-photo
 * panel (tapAdd), touches on the PhotoView layer, or a save. They check cell paths, item boxes and
 * colours sampled from drawn or saved bitmaps. The ImageContainer singleton and AppConfig.mode
 * outlive a test, so the @After method resets them.
 */
package com.bravonex.app.release;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.appcompat.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.bravonex.app.MainPage;
import com.bravonex.app.R;
import com.bravonex.app.common.AppConfig;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Set;

/** The free collage from MainPage's free entry, and its add-photo panel. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FreeCollageTest {
    /**
     * Each test writes its PNG photos and save folders here, and JUnit deletes the folder after
     * the test, so listFiles() in a test sees only that test's saves.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void leaveFreeMode() {
        // Tests here leave the app in another mode and fill the ImageContainer singleton with
        // their photos. Clearing the mode, the container state and its images keeps the next test,
        // which may open a grid, from starting on this one's photos.
        AppConfig.mode = 0;
        ImageContainer.getInstance().reset();
        ImageContainer.getInstance().setImages(null);
    }

    /**
     * Photos default to 60 by 40 pixels of one solid colour, so any point inside a photo has
     * exactly that colour before the save scales it.
     */
    private String photo(String name, int color) throws Exception {
        return photo(name, color, 60);
    }

    private String photo(String name, int color, int width) throws Exception {
        File f = tmp.newFile(name);
        // Only the width varies and the height stays 40, so a width of 200 gives a photo five
        // times as wide as it is tall.
        Bitmap b = Bitmap.createBitmap(width, 40, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        // PNG is lossless, so the file holds the exact colour. The try-with-resources closes the
        // stream before the path is handed on.
        try (FileOutputStream out = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.PNG, 100, out); }
        return f.getAbsolutePath();
    }

    /** Picks the paths in the picker started by intent (for caller's result when caller is set) and presses Next. */
    private ImageSelector pick(Intent start, ComponentName caller, String... paths) {
        // The controller is built but not created yet, which leaves room to set the calling
        // activity before onCreate runs.
        ActivityController<ImageSelector> controller = Robolectric.buildActivity(ImageSelector.class, start);
        // With a caller, the picker counts as started for a result, and the test reads its result
        // code and intent afterwards. With null, as openFree passes, the test reads the editor
        // intent that the picker starts.
        if (caller != null) Shadows.shadowOf(controller.get()).setCallingActivity(caller);
        ImageSelector picker = controller.setup().get();
        // Every path is selected before Next is pressed, so the picker hands all of them on at
        // once.
        for (String p : paths) picker.selectPath(p);
        picker.findViewById(R.id.selector_next).performClick();
        return picker;
    }

    /**
     * Polls at most 500 times at 20 ms, about ten seconds, until the layer holds exactly cells
     * items and the canvas's first child is the current editor's container. It returns quietly
     * when time runs out, so the caller's later assertions are what fail.
     */
    private static void waitForCanvas(EditorActivity editor, int cells) throws InterruptedException {
        ViewGroup canvas = editor.findViewById(R.id.canvas_layout);
        for (int i = 0; i < 500 && (editor.getPhotoView().getCustomGridItems().size() != cells
                || canvas.getChildCount() == 0 || canvas.getChildAt(0) != editor.currentEditor.getContainer()); i++) {
            // The sleep gives background work time. idleMainLooper then runs what was posted to
            // the main looper, which Robolectric only runs when it is idled.
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    private EditorActivity openFree(String... paths) throws Exception {
        // The default entry is openMoreTools(null). The scrapbook tests pass openScrapbook
        // instead.
        return openFree(home -> home.openMoreTools(null), paths);
    }

    /** The editor that the MainPage entry opens, through the picker, on the paths. */
    private EditorActivity openFree(java.util.function.Consumer<MainPage> entry, String... paths) throws Exception {
        MainPage home = Robolectric.buildActivity(MainPage.class).setup().get();
        entry.accept(home);
        // The picker is started from the intent that the entry recorded on MainPage's shadow, so
        // it sees whatever extras the entry set.
        ImageSelector picker = pick(Shadows.shadowOf(home).getNextStartedActivity(), null, paths);
        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class,
                Shadows.shadowOf(picker).getNextStartedActivity()).setup().get();
        // With two paths, the wait ends only once two cells exist.
        waitForCanvas(editor, paths.length);
        // The starts so far (picker, editor) are recorded app-wide: later checks see only the editor's.
        while (Shadows.shadowOf(editor).getNextStartedActivityForResult() != null) { }
        return editor;
    }

    /**
     * Collecting paths into a set makes the comparison ignore cell order. The cast throws if the
     * layer holds a grid item of another kind.
     */
    private static Set<String> cellPaths(EditorActivity editor) {
        Set<String> paths = new HashSet<>();
        for (BaseItem item : editor.getPhotoView().getCustomGridItems()) {
            // Every cell must carry a source SVG, so each test that compares paths also checks
            // this.
            assertNotNull(((CustomGridItem) item).getSourceSvg());
            paths.add(((CustomGridItem) item).getImage().path);
        }
        return paths;
    }

    /** Opens the add-photo panel and taps one of its choices. */
    private static void tapAdd(EditorActivity editor, int choice) {
        // The panel is found afterwards as the fragment tagged FragmentAddImage. Idling the main
        // looper first runs the posted work, so findFragment can return it.
        editor.findViewById(R.id.editor_add_photo).performClick();
        ShadowLooper.idleMainLooper();
        // choice is a view id inside the panel: add_photo_to_grid, add_photo_on_it, or the cloud
        // library's cancel_btn.
        editor.findFragment("FragmentAddImage").requireView().findViewById(choice).performClick();
    }

    @Test
    public void freeEntryShowsEachPhotoAsAFreeCell() throws Exception {
        String a = photo("a.png", 0xFFFF0000), b = photo("b.png", 0xFF0000FF);
        EditorActivity editor = openFree(a, b);
        // The free entry must leave a FreeGridCanvas as the current editor.
        assertTrue(editor.currentEditor instanceof FreeGridCanvas);
        assertEquals(Set.of(a, b), cellPaths(editor));
    }

    /** A photo 200 wide, the width of the blurred thumbnail that each cell keeps, shows as well. */
    @Test
    public void aPhotoAsWideAsTheThumbnailShowsAsAFreeCell() throws Exception {
        String a = photo("a.png", 0xFFFF0000, 200), b = photo("b.png", 0xFF0000FF);
        assertEquals(Set.of(a, b), cellPaths(openFree(a, b)));
    }

    @Test
    public void addedPhotoJoinsTheGridOrLiesOnIt() throws Exception {
        String a = photo("a.png", 0xFFFF0000), b = photo("b.png", 0xFF0000FF), c = photo("c.png", 0xFF00FF00);
        EditorActivity editor = openFree(a, b);
        ShadowActivity shadow = Shadows.shadowOf(editor);

        // "To grid": the picker opened for a result hands back c, which becomes a third cell.
        tapAdd(editor, R.id.add_photo_to_grid);
        // Taking the intent also removes it from the shadow's queue, so the second tapAdd below
        // reads a fresh request.
        Intent request = shadow.getNextStartedActivityForResult().intent;
        ImageSelector picker = pick(request, new ComponentName(editor, EditorActivity.class), c);
        // receiveResult hands the picker's result to the editor with the same request intent, as
        // the system would once the picker finishes.
        shadow.receiveResult(request, Shadows.shadowOf(picker).getResultCode(), Shadows.shadowOf(picker).getResultIntent());
        waitForCanvas(editor, 3);
        assertEquals(Set.of(a, b, c), cellPaths(editor));
        // The container's image array grows to three as well, so the added photo is part of the
        // collage state and not only of the view.
        assertEquals(3, ImageContainer.getInstance().getImages().length);

        // "On it": the photo is laid on the canvas as an image item; the cells stay three.
        tapAdd(editor, R.id.add_photo_on_it);
        request = shadow.getNextStartedActivityForResult().intent;
        // This result is built by hand, RESULT_OK with EXTRA_PATHS holding only c, so the picker
        // is not run.
        shadow.receiveResult(request, android.app.Activity.RESULT_OK, new Intent().putExtra(ImageSelector.EXTRA_PATHS, new String[]{c}));
        // The cast fails unless the first decoration item is a StickerItem. Its tag must be c's
        // path.
        StickerItem added = (StickerItem) editor.getPhotoView().getDeconItems().get(0);
        assertEquals(c, added.tag);
        assertEquals(3, editor.getPhotoView().getCustomGridItems().size());
    }

    /** From MainPage's grid: a text added, the add-photo panel opened and closed with its X, the text takes a drag again. */
    @Test
    public void afterTheAddPhotoPanelsCloseATextTakesADrag() throws Exception {
        // The grid here comes from GridCanvasTest.openGrid, so this test covers the Grid entry.
        // typeText returns the text item it added.
        EditorActivity editor = GridCanvasTest.openGrid(photo("a.png", 0xFFFF0000), photo("b.png", 0xFF0000FF));
        BaseItem text = TextPanelTest.typeText(editor, "Hello");
        tapAdd(editor, com.bravonex.cloudlib.R.id.cancel_btn);
        ShadowLooper.idleMainLooper();
        // Copied so that the check below compares against the position from before the drag.
        float[] was = text.getCenter().clone();
        EditorSaveTest.drag(editor.getPhotoView(), text, 0.3f, 0.8f);
        // The drag counts only if the centre moved more than 20 pixels.
        assertTrue(Math.hypot(text.getCenter()[0] - was[0], text.getCenter()[1] - was[1]) > 20);
    }

    @Test
    public void fullCollageRefusesMorePhotos() throws Exception {
        EditorActivity editor = openFree(photo("a.png", 0xFFFF0000), photo("b.png", 0xFF0000FF));
        // The image count is set to 2, the number of photos already shown, so the collage is full.
        ImageContainer.getInstance().setImageCount(2);
        tapAdd(editor, R.id.add_photo_to_grid);
        // A refused add starts no picker, so nothing is queued, and the toast carries 2 in the
        // no_more_than_x text.
        assertNull(Shadows.shadowOf(editor).getNextStartedActivityForResult());
        assertEquals(editor.getString(R.string.no_more_than_x, 2), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theScrapbooksSaveShowsWhatItsCanvasShows() throws Exception {
        EditorActivity editor = openFree(home -> home.openScrapbook(null),
                photo("a.png", 0xFFFF0000), photo("b.png", 0xFF0000FF), photo("c.png", 0xFF00FF00));
        File out = tmp.newFolder("out");
        PathUtil.setSavePath(editor, out.getAbsolutePath());
        // The current editor's container is drawn at its own size, which records what the screen
        // shows before the save.
        View canvas = editor.currentEditor.getContainer();
        Bitmap shown = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
        canvas.draw(new Canvas(shown));
        // onSaveClicked(false) starts the save. The poll waits for isBusy to clear, by which time
        // the file is in out.
        editor.onSaveClicked(false);
        EditorSaveTest.await(() -> !editor.isBusy);

        // Each point of the canvas away from an edge, background or photo, has its colour in the save.
        Bitmap saved = BitmapFactory.decodeFile(out.listFiles()[0].getAbsolutePath());
        // Points are sampled every 4 pixels, starting 3 in from each side, so the neighbours read
        // 3 pixels away always lie inside the bitmap. For a canvas 300 wide, x runs 3, 7, … up to
        // 295.
        int w = shown.getWidth(), h = shown.getHeight();
        for (int x = 3; x < w - 3; x += 4) {
            for (int y = 3; y < h - 3; y += 4) {
                // Coordinates map to the save in proportion using integers. With the canvas 300
                // wide and the save 600 wide, x = 7 reads saved column 14.
                int p = shown.getPixel(x, y), q = saved.getPixel(x * saved.getWidth() / w, y * saved.getHeight() / h);
                // A point whose four diagonal neighbours 3 pixels off do not all match it lies
                // near a boundary, where scaling blends colours, so it is skipped.
                if (p != shown.getPixel(x - 3, y - 3) || p != shown.getPixel(x + 3, y + 3)
                        || p != shown.getPixel(x - 3, y + 3) || p != shown.getPixel(x + 3, y - 3)) continue;
                // Each channel may differ by less than 12. A failure message names the point and
                // both colours in hex.
                assertTrue(x + "," + y + ": " + Integer.toHexString(p) + " saved as " + Integer.toHexString(q),
                        Math.abs(Color.red(p) - Color.red(q)) < 12 && Math.abs(Color.green(p) - Color.green(q)) < 12
                                && Math.abs(Color.blue(p) - Color.blue(q)) < 12);
            }
        }
    }

    @Test
    public void aScrapbookAfterAGridWhoseLayoutWasTappedShowsAndSavesItsPhotos() throws Exception {
        EditorActivity grid = GridCanvasTest.openGrid(photo("g.png", 0xFFFFFF00), photo("h.png", 0xFFFF00FF));
        // The grid's layout is changed first, to g2_2, so the scrapbook opened afterwards starts
        // with a grid layout already in ImageContainer.
        grid.findViewById(R.id.editor_layout).performClick();
        ShadowLooper.idleMainLooper();
        ((ViewGroup) grid.findFragment("FragmentLayout").requireView().findViewById(R.id.panel1)).getChildAt(1).performClick();
        assertEquals("g2_2", ImageContainer.getInstance().getLayoutPackageIndex());

        int[] colours = {0xFFFF0000, 0xFF0000FF, 0xFF00FF00};
        EditorActivity editor = openFree(home -> home.openScrapbook(null),
                photo("a.png", colours[0]), photo("b.png", colours[1]), photo("c.png", colours[2]));
        for (BaseItem item : editor.getPhotoView().getCustomGridItems()) {
            // Its box: the right-bottom corner lies right of and below the left-top one.
            float[] box = item.getDstPs();
            // A cell of zero or flipped size, which the grid layout left behind could cause, fails
            // here.
            assertTrue(box[8] > box[0] && box[9] > box[1]);
        }
        // Each colour exists in one photo only, so finding all three means every photo was drawn
        // into the save.
        assertEquals(colours.length, savedColours(editor, colours).size());
    }

    /** The colours of the photos found in the editor's save. */
    private Set<Integer> savedColours(EditorActivity editor, int... colours) throws Exception {
        // Each call gets a new folder, so listFiles()[0] is always this save's one file, even
        // across several saves in one test.
        File out = tmp.newFolder();
        PathUtil.setSavePath(editor, out.getAbsolutePath());
        editor.onSaveClicked(false);
        EditorSaveTest.await(() -> !editor.isBusy);
        return colours(BitmapFactory.decodeFile(out.listFiles()[0].getAbsolutePath()), colours);
    }

    /** Those of the colours found in the picture. */
    private static Set<Integer> colours(Bitmap saved, int... colours) {
        // Reads every second pixel both ways and keeps each wanted colour that some pixel matches
        // within 12 per channel. A 100 by 100 picture costs 2,500 reads per colour.
        Set<Integer> seen = new HashSet<>();
        for (int x = 0; x < saved.getWidth(); x += 2) {
            for (int y = 0; y < saved.getHeight(); y += 2) {
                int q = saved.getPixel(x, y);
                for (int c : colours) {
                    if (Math.abs(Color.red(c) - Color.red(q)) < 12 && Math.abs(Color.green(c) - Color.green(q)) < 12
                            && Math.abs(Color.blue(c) - Color.blue(q)) < 12) seen.add(c);
                }
            }
        }
        return seen;
    }

    /** Draws the item layer: the items' boxes and handles are placed as it draws. */
    private static void draw(PhotoView layer) {
        // The bitmap is thrown away. Only the drawing's side effect matters.
        layer.draw(new Canvas(Bitmap.createBitmap(layer.getWidth(), layer.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** From MainPage's free collage, a photo double-tapped through the window: its lock mode dims the other photo on the canvas, not in the save; Back ends it (the editor stays) and the canvas shows both photos again. */
    @Test
    public void afterADoubleTapAndBackTheSaveHasNoShade() throws Exception {
        EditorActivity editor = openFree(photo("a.png", 0xFFFF0000), photo("b.png", 0xFF0000FF));
        PhotoView layer = editor.getPhotoView();
        // Drawn once so that getCenter gives the spot the taps must hit.
        draw(layer);
        float[] centre = layer.getCustomGridItems().get(0).getCenter();
        // Two taps on the same point make the double tap that starts lock mode on that photo.
        EditorSaveTest.tap(layer, centre[0], centre[1]);
        EditorSaveTest.tap(layer, centre[0], centre[1]);
        // While locked, only one of the two colours is drawn within tolerance, because the dimmed
        // photo misses the 12-per-channel match.
        assertEquals(1, colours(EditorSaveTest.drawn(layer), 0xFFFF0000, 0xFF0000FF).size());
        assertEquals(2, savedColours(editor, 0xFFFF0000, 0xFF0000FF).size());
        // Back must leave lock mode and not close the editor. After it, both colours are drawn
        // again.
        EditorSaveTest.back(editor);
        assertTrue(!editor.isFinishing());
        assertEquals(2, colours(EditorSaveTest.drawn(layer), 0xFFFF0000, 0xFF0000FF).size());
    }

    @Test
    public void aPhotoDeletedWithItsDelHandleLeavesTheOthersInTheSave() throws Exception {
        String a = photo("a.png", 0xFFFF0000), b = photo("b.png", 0xFF0000FF), c = photo("c.png", 0xFF00FF00);
        EditorActivity editor = openFree(a, b, c);
        PhotoView layer = editor.getPhotoView();
        // a tap selects the first photo; its top-left handle is DEL, and the dialog's Yes deletes it
        draw(layer);
        // The cell with mask index 0 is taken. The final colour check expects red to be gone, so
        // it relies on that cell holding a.
        BaseItem first = layer.getCustomGridItems().stream().filter(i -> ((CustomGridItem) i).getMaskIndex() == 0).findFirst().get();
        float[] centre = first.getCenter();
        // A DOWN and an UP at one point make a tap, which selects the item under it.
        PhotoViewTest.touch(layer, MotionEvent.ACTION_DOWN, centre[0], centre[1]);
        PhotoViewTest.touch(layer, MotionEvent.ACTION_UP, centre[0], centre[1]);
        CustomGridItem gone = (CustomGridItem) layer.getSelectedItem();
        assertEquals(first, gone);
        // Drawn again so that the selected item's handles are placed before one is touched.
        draw(layer);
        // A DOWN alone on the box's top-left corner is enough to bring up the confirm dialog.
        PhotoViewTest.touch(layer, MotionEvent.ACTION_DOWN, gone.getDstPs()[0], gone.getDstPs()[1]);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waiting for two cells covers the delete taking effect after the dialog's Yes.
        waitForCanvas(editor, 2);
        Set<String> left = new HashSet<>(Set.of(a, b, c));
        left.remove(gone.getImage().path);
        assertEquals(left, cellPaths(editor));
        Set<Integer> seen = savedColours(editor, 0xFFFF0000, 0xFF0000FF, 0xFF00FF00);
        // Only blue and green may remain in the save. Red here means the deleted photo is still
        // drawn.
        assertEquals(Set.of(0xFF0000FF, 0xFF00FF00), seen);
    }

    @Test
    public void aPhotoTurnedWithItsRotHandleIsTurnedInTheSave() throws Exception {
        EditorActivity editor = openFree(photo("a.png", 0xFFFF0000), photo("b.png", 0xFF0000FF));
        PhotoView layer = editor.getPhotoView();
        draw(layer);
        BaseItem item = layer.getCustomGridItems().get(0);
        // The box is copied before the touches, so the rotation is worked from where the handle
        // sat before the turn.
        float[] c = item.getCenter(), box = item.getDstPs().clone();
        PhotoViewTest.touch(layer, MotionEvent.ACTION_DOWN, c[0], c[1]);
        PhotoViewTest.touch(layer, MotionEvent.ACTION_UP, c[0], c[1]);
        draw(layer);
        // the bottom-right handle (ROT) dragged an eighth of a turn about the photo's centre
        float hx = box[8] - c[0], hy = box[9] - c[1], cos = (float) Math.cos(Math.PI / 4), sin = (float) Math.sin(Math.PI / 4);
        PhotoViewTest.touch(layer, MotionEvent.ACTION_DOWN, box[8], box[9]);
        PhotoViewTest.touch(layer, MotionEvent.ACTION_MOVE, c[0] + hx * cos - hy * sin, c[1] + hx * sin + hy * cos);
        PhotoViewTest.touch(layer, MotionEvent.ACTION_UP, c[0] + hx * cos - hy * sin, c[1] + hx * sin + hy * cos);
        File out = tmp.newFolder("out");
        PathUtil.setSavePath(editor, out.getAbsolutePath());
        editor.onSaveClicked(false);
        EditorSaveTest.await(() -> !editor.isBusy);
        Bitmap saved = BitmapFactory.decodeFile(out.listFiles()[0].getAbsolutePath());
        // near its top-left corner (nine tenths of the way out from the centre) the turned square shows no photo
        float x = c[0] + (box[0] - c[0]) * 0.9f, y = c[1] + (box[1] - c[1]) * 0.9f;
        // Layer coordinates scale to the save by the ratio of widths and of heights, then round to
        // a pixel.
        int p = saved.getPixel(Math.round(x * saved.getWidth() / layer.getWidth()), Math.round(y * saved.getHeight() / layer.getHeight()));
        // Cell 0 may hold either photo, so its colour is taken from its path.
        int photo = ((CustomGridItem) item).getImage().path.endsWith("a.png") ? 0xFFFF0000 : 0xFF0000FF;
        // Red or blue more than 60 away from the photo's colour counts as no photo at that point.
        assertTrue(Integer.toHexString(p), Math.abs(Color.red(p) - Color.red(photo)) > 60 || Math.abs(Color.blue(p) - Color.blue(photo)) > 60);
        // its centre still does
        p = saved.getPixel(Math.round(c[0] * saved.getWidth() / layer.getWidth()), Math.round(c[1] * saved.getHeight() / layer.getHeight()));
        // At the centre, the red channel must be within 12 of the photo's.
        assertEquals(Integer.toHexString(p), Color.red(photo), Color.red(p), 12);
    }
}
