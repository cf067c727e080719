package com.bravonex.app.release;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;

import androidx.test.core.app.ApplicationProvider;

import com.bravonex.app.common.AppConfig;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoViewTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String png(String name, int color) throws Exception {
        Bitmap b = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        File f = new File(tmp.getRoot(), name);
        try (FileOutputStream os = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        return f.getAbsolutePath();
    }

    static void touch(PhotoView view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        view.onTouchEvent(e);
        e.recycle();
    }

    private PhotoView canvas;

    /** The editor from its intent, with a sticker placed on its canvas the way the sticker panel places one. */
    private StickerItem placeSticker() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        ImageContainer.getInstance().setImages(new EditImage[]{
                new EditImage(png("a.png", Color.RED)), new EditImage(png("b.png", Color.BLUE))});
        AppConfig.mode = 0;
        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class,
                new Intent(context, EditorActivity.class)).setup().get();
        canvas = editor.getPhotoView();
        StickerItem sticker = new StickerItem(editor);
        sticker.styleType = 2;
        sticker.filePath = png("sticker.png", Color.GREEN);
        sticker.anchorX = 0.2f;
        sticker.anchorY = 0.2f;
        sticker.setCanvasWidth(400);
        sticker.setCanvasHeight(400);
        assertTrue(sticker.loadFromSource());
        canvas.addItem(sticker);
        canvas.bringItemToFront(sticker);
        redraw();
        return sticker;
    }

    private void redraw() {
        canvas.draw(new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void draggingAStickerOnTheEditorCanvasMovesIt() throws Exception {
        StickerItem sticker = placeSticker();
        float[] start = sticker.getCenter();
        touch(canvas, MotionEvent.ACTION_DOWN, start[0], start[1]);
        touch(canvas, MotionEvent.ACTION_MOVE, start[0] + 30, start[1] + 20);
        touch(canvas, MotionEvent.ACTION_UP, start[0] + 30, start[1] + 20);
        redraw();

        float[] end = sticker.getCenter();
        assertEquals(start[0] + 30, end[0], 0.5f);
        assertEquals(start[1] + 20, end[1], 0.5f);
        assertTrue(sticker.isSelected());
    }

    /** The delete handle refused while edits are locked still deletes the sticker once they are unlocked. */
    @Test
    public void aDeleteRefusedWhileEditsAreLockedWorksAfterwards() throws Exception {
        StickerItem sticker = placeSticker();
        float[] c = sticker.getCenter();
        touch(canvas, MotionEvent.ACTION_DOWN, c[0], c[1]);
        touch(canvas, MotionEvent.ACTION_UP, c[0], c[1]);
        redraw();
        EditorActivity editor = (EditorActivity) canvas.getContext();
        editor.editLocked = true;
        touch(canvas, MotionEvent.ACTION_DOWN, sticker.getDstPs()[0], sticker.getDstPs()[1]);
        touch(canvas, MotionEvent.ACTION_UP, sticker.getDstPs()[0], sticker.getDstPs()[1]);
        assertTrue(canvas.getItems().contains(sticker));
        editor.editLocked = false;
        touch(canvas, MotionEvent.ACTION_DOWN, sticker.getDstPs()[0], sticker.getDstPs()[1]);
        assertTrue(!canvas.getItems().contains(sticker));
    }

    /** The bottom-right handle turns the sticker about its centre; within 3 degrees of upright it snaps back. */
    @Test
    public void theRotateHandleTurnsTheStickerAndSnapsSmallTurnsUpright() throws Exception {
        for (float turn : new float[]{2f, 45f}) {
            StickerItem sticker = placeSticker();
            float[] c = sticker.getCenter();
            float hx = sticker.getDstPs()[8], hy = sticker.getDstPs()[9];
            double a = Math.toRadians(turn);
            float mx = (float) (c[0] + (hx - c[0]) * Math.cos(a) - (hy - c[1]) * Math.sin(a));
            float my = (float) (c[1] + (hx - c[0]) * Math.sin(a) + (hy - c[1]) * Math.cos(a));
            touch(canvas, MotionEvent.ACTION_DOWN, hx, hy);
            touch(canvas, MotionEvent.ACTION_MOVE, mx, my);
            touch(canvas, MotionEvent.ACTION_UP, mx, my);
            assertEquals(turn == 2f ? 0f : 45f, Math.abs(sticker.getRotation()), 1f);
        }
    }
}
