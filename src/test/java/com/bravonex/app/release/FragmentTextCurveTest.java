/*
 * Robolectric tests of the text-curve panel, which bends the selected TextItem as the curve seek
 * bar moves. Each test loads a blank 40×40 photo into the shared ImageContainer, opens the editor,
 * and adds a text item brought to the front so the panel acts on it. After each bar change, the
 * test sleeps in real time and then idles the main looper before checking the item's curve value
 * and drawn bitmap.
 */
package com.bravonex.app.release;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import androidx.test.core.app.ApplicationProvider;

import com.bravonex.app.R;
import com.bravonex.app.common.AppConfig;
import com.bravonex.imagelib.filter.StartPointSeekBar;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FragmentTextCurveTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void theCurveBarBendsTheSelectedText() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        File photo = tmp.newFile("p.png");
        try (FileOutputStream os = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        ImageContainer.getInstance().setImages(new EditImage[]{new EditImage(photo.getAbsolutePath())});
        // AppConfig.mode is static, so it is set here to keep a value from an earlier test from
        // carrying over.
        AppConfig.mode = 0;
        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class,
                new Intent(context, EditorActivity.class)).setup().get();
        TextItem text = new TextItem(editor, "Hello");
        editor.getPhotoView().addItem(text);
        // Bringing the item to the front selects it, and the panel edits the selected item.
        editor.getPhotoView().bringItemToFront(text);

        FragmentTextCurve panel = new FragmentTextCurve();
        editor.showFragment(panel, "FragmentTextCurve");
        ShadowLooper.idleMainLooper();
        StartPointSeekBar bar = panel.getView().findViewById(R.id.curve_seek_bar);
        bar.setProgress(600);
        // Real time passes for the bar's update, and then any work it posted to the main looper is
        // run. Without both steps the curve value may still be 0.
        Thread.sleep(400);
        ShadowLooper.idleMainLooper();

        // The bar's progress goes into the text's curve value unchanged.
        assertEquals(600, text.getCurveValue());
        assertTrue(text.hasPath());

        // Bent down, the letters are drawn side by side along the whole curve, from its left end to its right.
        bar.setProgress(-800);
        Thread.sleep(400);
        ShadowLooper.idleMainLooper();
        Bitmap drawn = text.getTextBitmap();
        // Ink in both the leftmost and the rightmost quarters means the letters span the bitmap
        // rather than bunching at one end.
        assertTrue(hasInk(drawn, 0, drawn.getWidth() / 4));
        assertTrue(hasInk(drawn, drawn.getWidth() * 3 / 4, drawn.getWidth()));
    }

    /** A two-line text (which no curve bends) selected, the bar opened: its curve stays 0. */
    @Test
    public void openingTheBarLeavesATwoLineTextUncurved() throws Exception {
        File photo = tmp.newFile("p.png");
        try (FileOutputStream os = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        ImageContainer.getInstance().setImages(new EditImage[]{new EditImage(photo.getAbsolutePath())});
        AppConfig.mode = 0;
        // No explicit intent is needed; the editor is built from the container's photo and the
        // static mode.
        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class).setup().get();
        TextItem text = new TextItem(editor, "Hello\nWorld");
        editor.getPhotoView().addItem(text);
        editor.getPhotoView().bringItemToFront(text);
        editor.showFragment(new FragmentTextCurve(), "FragmentTextCurve");
        ShadowLooper.idleMainLooper();
        // The panel opening with a multi-line text must not push a curve onto it.
        assertEquals(0, text.getCurveValue());
    }

    /**
     * Scans the columns from fromX up to but not including toX, over every row, and returns on the
     * first pixel with any alpha. An empty range returns false.
     */
    private static boolean hasInk(Bitmap b, int fromX, int toX) {
        for (int x = fromX; x < toX; x++) {
            for (int y = 0; y < b.getHeight(); y++) {
                if (Color.alpha(b.getPixel(x, y)) > 0) return true;
            }
        }
        return false;
    }
}
