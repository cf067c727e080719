/*
 * Robolectric tests of the effects list, which the editor opens from its Effects button and which
 * starts ImageEditor for the chosen row. Row 0 swaps two photos, row 1 moves, zooms and rotates,
 * and row 2 sketches. Each test puts its photos into the shared ImageContainer singleton before
 * building any activity, because the editor and the effects list read them from there. The grid
 * tests go from the editor to the effects list, to ImageEditor's Done, then back to a restarted
 * editor whose save is decoded, so each effect is checked in the saved file.
 */
package com.bravonex.app.release;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.test.core.app.ApplicationProvider;
import androidx.test.platform.app.InstrumentationRegistry;

import com.bravonex.app.R;
import com.bravonex.app.common.AppConfig;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class EffectsListTest {
    /**
     * Started activities are recorded on this context's shadow, so the next started intent can be
     * read from it.
     */
    private final Application app = ApplicationProvider.getApplicationContext();
    /**
     * A fresh folder per test serves as the save destination and holds the test photos.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void aSinglePhotoOpensTheEffectsAndAnEffectOpensTheImageEditor() {
        // ImageContainer is a singleton that outlives each test, so every test replaces its images
        // first.
        ImageContainer.getInstance().setImages(new EditImage[]{new EditImage("/sdcard/one.jpg")});
        AppConfig.mode = EditorActivity.MODE_SINGLE;
        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class,
                new Intent(app, EditorActivity.class)).setup().get();
        editor.findViewById(R.id.editor_effects).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(EffectsList.class.getName(), next.getComponent().getClassName());

        EffectsList effects = Robolectric.buildActivity(EffectsList.class, next).setup().get();
        ListView list = effects.findViewById(R.id.effects_list);
        // One photo still lists all three effects: swap, move/zoom/rotate and sketch.
        assertEquals(3, list.getAdapter().getCount());
        // Row 1 is move/zoom/rotate, as the effect_mode extra below confirms.
        list.performItemClick(null, 1, 1);
        Intent edit = shadowOf(app).getNextStartedActivity();
        assertEquals(ImageEditor.class.getName(), edit.getComponent().getClassName());
        assertEquals("move_zoom_rotate", edit.getStringExtra("effect_mode"));
        // The list closes itself after starting ImageEditor, so Back from the effect does not land
        // on it.
        assertTrue(effects.isFinishing());
    }

    @Test
    public void swapIsRefusedForOnePhotoAndBackReturnsToTheEditor() {
        ImageContainer.getInstance().setImages(new EditImage[]{new EditImage("/sdcard/one.jpg")});
        EffectsList effects = Robolectric.buildActivity(EffectsList.class).setup().get();
        ListView list = effects.findViewById(R.id.effects_list);
        // Swap needs two photos, so with one the click starts nothing.
        list.performItemClick(null, 0, 0);
        assertEquals(null, shadowOf(app).getNextStartedActivity());

        // The list's own back button starts the editor again rather than only finishing.
        effects.findViewById(R.id.backBtn).performClick();
        assertEquals(EditorActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theSketchRowShowsThePhotoThroughTheSketchFilter() throws Exception {
        Bitmap src = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        // Each pixel gets its own colour so the sketch filter has edges to work on; for example i
        // = 65 gives x 1, y 1 and rgb(4, 4, 90).
        for (int i = 0; i < 64 * 64; i++) src.setPixel(i % 64, i / 64, Color.rgb(i % 64 * 4, i / 64 * 4, 90));
        File file = new File(app.getCacheDir(), "sketch.png");
        try (FileOutputStream out = new FileOutputStream(file)) { src.compress(Bitmap.CompressFormat.PNG, 100, out); }
        // The same file appears twice, so this setup has two photos.
        ImageContainer.getInstance().setImages(new EditImage[]{new EditImage(file.getPath()), new EditImage(file.getPath())});
        EffectsList effects = Robolectric.buildActivity(EffectsList.class).setup().get();
        ((ListView) effects.findViewById(R.id.effects_list)).performItemClick(null, 2, 2);
        Intent edit = shadowOf(app).getNextStartedActivity();
        assertEquals("sketch", edit.getStringExtra("effect_mode"));

        ImageEditor editor = Robolectric.buildActivity(ImageEditor.class, edit).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) editor.findViewById(android.R.id.content)).getChildAt(0);
        Bitmap shown = ((BitmapDrawable) ((ImageView) root.getChildAt(0)).getDrawable()).getBitmap();
        // The plain photo is loaded at screen width square, the same size ImageEditor shows it, so
        // a mismatch comes from the filter and not from scaling.
        int edge = editor.getResources().getDisplayMetrics().widthPixels;
        assertFalse(shown.sameAs(BitmapPool.getInstance().loadBitmap(file.getPath(), edge, edge)));
        // The paper texture lies where GouacheFilter reads it.
        assertTrue(new File(com.valtavik.sketch.file.AppUtils.getSketchDirPath("watercolor_1_480.jpg")).isFile());
    }

    /** The effect picked in the editor's Effects list (its row), the ImageEditor it opens. */
    private static ImageEditor openEffect(EditorActivity editor, int row) {
        editor.findViewById(R.id.editor_effects).performClick();
        EffectsList effects = Robolectric.buildActivity(EffectsList.class, shadowOf(editor).getNextStartedActivity()).setup().get();
        ((ListView) effects.findViewById(R.id.effects_list)).performItemClick(null, row, row);
        return Robolectric.buildActivity(ImageEditor.class, shadowOf(effects).getNextStartedActivity()).setup().get();
    }

    /** ImageEditor's Done, then the editor's save. */
    private static Bitmap doneAndSave(ImageEditor effect, EditorActivity editor, File out) throws Exception {
        effect.findViewById(R.id.btn_confirm).performClick();
        assertTrue(effect.isFinishing());
        return restartAndSave(editor, out);
    }

    /** Back in the editor (restarted as the system does), its canvas drawn again, then its save. */
    private static Bitmap restartAndSave(EditorActivity editor, File out) throws Exception {
        InstrumentationRegistry.getInstrumentation().callActivityOnRestart(editor);
        ViewGroup canvas = editor.findViewById(R.id.canvas_layout);
        EditorSaveTest.await(() -> canvas.getChildAt(0) == editor.currentEditor.getContainer());
        assertEquals(editor.currentEditor.getContainer(), canvas.getChildAt(0));
        // The save runs asynchronously, and isBusy stays true until it has written its file.
        editor.onSaveClicked(false);
        EditorSaveTest.await(() -> !editor.isBusy);
        // The save folder is expected to hold exactly this one file. Deleting it afterwards lets a
        // second save in the same test be read as element 0 again.
        File saved = out.listFiles()[0];
        Bitmap picture = BitmapFactory.decodeFile(saved.getPath());
        saved.delete();
        return picture;
    }

    /** The saved picture's colour at the middle of a cell. */
    private static int at(Bitmap picture, GridShape cell) {
        return picture.getPixel((int) (picture.getWidth() * (cell.shapeX + cell.shapeWidth / 2) / 100),
                (int) (picture.getHeight() * (cell.shapeY + cell.shapeHeight / 2) / 100));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void swapWithTwoPhotosTradesThemOnTheCanvasAndInTheSave() throws Exception {
        // Setting the save path to the temporary folder lets restartAndSave find the output.
        File out = tmp.newFolder("out");
        PathUtil.setSavePath(app, out.getAbsolutePath());
        EditorActivity editor = GridCanvasTest.openGrid(EditorSaveTest.photo(tmp, "red.png", Color.RED), EditorSaveTest.photo(tmp, "blue.png", Color.BLUE));
        // The layout cells are captured before the swap so the check can show that cells stay in
        // place while the photos move.
        GridShape first = editor.selectedImages[0].getLayoutItem(), second = editor.selectedImages[1].getLayoutItem();
        ImageEditor swap = openEffect(editor, 0);
        // Taps on the cells with ids 1 and 2 pick the pair to trade.
        swap.findViewById(1).performClick();
        swap.findViewById(2).performClick();
        Bitmap saved = doneAndSave(swap, editor, out);
        GridImageView shown = editor.currentEditor.getContainer().findViewById(1);
        // After the swap, cell 1 still covers the first layout cell but shows the blue photo, both
        // on screen and in the save.
        assertEquals(first, shown.getItem());
        assertTrue(Color.blue(shown.getBitmap().getPixel(30, 30)) > 200);
        assertTrue(Integer.toHexString(at(saved, first)), Color.blue(at(saved, first)) > 200 && Color.red(at(saved, first)) < 60);
        assertTrue(Integer.toHexString(at(saved, second)), Color.red(at(saved, second)) > 200 && Color.blue(at(saved, second)) < 60);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void sketchsResultIsThePhotoInTheSave() throws Exception {
        File out = tmp.newFolder("out");
        PathUtil.setSavePath(app, out.getAbsolutePath());
        EditorActivity editor = GridCanvasTest.openGrid(EditorSaveTest.photo(tmp, "red.png", Color.RED), EditorSaveTest.photo(tmp, "blue.png", Color.BLUE));
        GridShape first = editor.selectedImages[0].getLayoutItem();
        ImageEditor sketch = openEffect(editor, 2);
        ViewGroup root = (ViewGroup) ((ViewGroup) sketch.findViewById(android.R.id.content)).getChildAt(0);
        Bitmap shown = ((BitmapDrawable) ((ImageView) root.getChildAt(0)).getDrawable()).getBitmap();
        // The centre pixel is sampled before Done, so it is the result the user saw.
        int sketched = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
        int saved = at(doneAndSave(sketch, editor, out), first);
        // Each channel of the saved colour must be within 40 of the colour the preview showed.
        assertTrue(Integer.toHexString(sketched) + " " + Integer.toHexString(saved), Math.abs(Color.red(saved) - Color.red(sketched)) < 40
                && Math.abs(Color.green(saved) - Color.green(sketched)) < 40 && Math.abs(Color.blue(saved) - Color.blue(sketched)) < 40);
        // The source photo is pure red with green and blue at 0, so a value above 60 in either
        // channel shows that the filter changed it.
        assertTrue(Integer.toHexString(sketched), Color.green(sketched) > 60 || Color.blue(sketched) > 60);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPhotoMovedInMoveZoomRotateIsMovedInTheSave() throws Exception {
        File out = tmp.newFolder("out");
        PathUtil.setSavePath(app, out.getAbsolutePath());
        // Red on the left half, blue on the right.
        Bitmap halves = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
        halves.eraseColor(Color.BLUE);
        for (int x = 0; x < 30; x++) for (int y = 0; y < 60; y++) halves.setPixel(x, y, Color.RED);
        File file = tmp.newFile("halves.png");
        try (FileOutputStream os = new FileOutputStream(file)) { halves.compress(Bitmap.CompressFormat.PNG, 100, os); }
        EditorActivity editor = GridCanvasTest.openGrid(file.getPath());
        ImageEditor move = openEffect(editor, 1);
        // A finger drags the photo a quarter of the canvas to the right.
        View cell = move.findViewById(1);
        // A quarter of the canvas width in pixels. Down, move and up share one y, so the drag is
        // purely horizontal.
        float dx = AppConfig.canvasWidth / 4f;
        cell.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        cell.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100 + dx, 100, 0));
        cell.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 100 + dx, 100, 0));
        Bitmap saved = doneAndSave(move, editor, out);
        // If the photo spans the canvas, red covers 0 to 50% of the width before the drag and 25
        // to 75% after it. The sample at 60% therefore turns from blue to red only if the move
        // reached the save.
        int p = saved.getPixel(saved.getWidth() * 6 / 10, saved.getHeight() / 2);
        assertTrue(Integer.toHexString(p), Color.red(p) > 200 && Color.blue(p) < 60);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void backFromTheEffectsListReturnsToTheEditorWithItsText() throws Exception {
        File out = tmp.newFolder("out");
        PathUtil.setSavePath(app, out.getAbsolutePath());
        EditorActivity editor = GridCanvasTest.openGrid(EditorSaveTest.photo(tmp, "red.png", Color.RED), EditorSaveTest.photo(tmp, "blue.png", Color.BLUE));
        TextPanelTest.typeText(editor, "Hello");
        // A finger taps the tool bar's Effects (the bar scrolled to it), then the Back key goes to the effects list.
        EditorSaveTest.tap(editor.findViewById(R.id.editor_effects));
        ShadowLooper.idleMainLooper();
        Intent open = shadowOf(editor).getNextStartedActivity();
        assertEquals(EffectsList.class.getName(), open.getComponent().getClassName());
        EffectsList effects = Robolectric.buildActivity(EffectsList.class, open).setup().get();
        EditorSaveTest.back(effects);
        assertTrue(effects.isFinishing());
        // The system hands an intent with CLEAR_TOP and SINGLE_TOP to the editor open below; any other opens a second editor.
        Intent back = shadowOf(effects).getNextStartedActivity();
        int top = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;
        // Both flags must be set, which is tested by masking with their OR.
        assertEquals(top, back.getFlags() & top);
        // The intent is delivered to the existing editor, as the system would for these flags,
        // before it is restarted.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(editor, back);
        // More than 50 black pixels in the save show that the typed text survived the round trip.
        assertTrue(EditorSaveTest.pixels(restartAndSave(editor, out), Color.BLACK) > 50);
    }
}
