package com.bravonex.app.release;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import androidx.test.core.app.ApplicationProvider;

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
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorSaveTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String photo(String name, int color) throws Exception {
        Bitmap b = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        File f = tmp.newFile(name);
        try (FileOutputStream os = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        return f.getAbsolutePath();
    }

    @Test
    public void savingThePickedPhotosWritesTheCollage() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        File out = tmp.newFolder("out");
        PathUtil.setSavePath(context, out.getAbsolutePath());
        ImageContainer.getInstance().setImages(new EditImage[]{
                new EditImage(photo("red.png", Color.RED)), new EditImage(photo("blue.png", Color.BLUE))});

        AppConfig.mode = 0;
        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class,
                new Intent(context, EditorActivity.class)).setup().get();
        editor.findViewById(R.id.editor_save).performClick();
        ShadowLooper.idleMainLooper();
        NewPhotoSaveDialog dialog = (NewPhotoSaveDialog) editor.getSupportFragmentManager()
                .findFragmentByTag("NewPhotoSaveDialog");
        dialog.getView().findViewById(R.id.save_btn).performClick();

        File[] saved = out.listFiles((dir, n) -> n.startsWith("PhotoGrid_Plus_"));
        assertEquals(1, saved.length);
        Bitmap collage = BitmapFactory.decodeFile(saved[0].getAbsolutePath());
        assertNotNull(collage);
        assertEquals(1080, collage.getWidth());
        assertEquals(1080, collage.getHeight());
        boolean red = false, blue = false;
        for (int x = 5; x < collage.getWidth(); x += 40) {
            for (int y = 5; y < collage.getHeight(); y += 40) {
                int p = collage.getPixel(x, y);
                red |= Color.red(p) > 200 && Color.blue(p) < 60;
                blue |= Color.blue(p) > 200 && Color.red(p) < 60;
            }
        }
        assertTrue(red && blue);
    }

    @Test
    public void theRatioAndTheCustomWidthSizeTheSavedCollage() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        File out = tmp.newFolder("ratio");
        PathUtil.setSavePath(context, out.getAbsolutePath());
        ImageContainer.getInstance().setImages(new EditImage[]{new EditImage(photo("green.png", Color.GREEN))});
        ImageContainer.getInstance().setScale(0.5f);
        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class).setup().get();
        editor.onSaveClicked(false);
        editor.updateCustomWidth(300);
        editor.onSaveClicked(false);
        ImageContainer.getInstance().setScale(1f);

        java.util.Set<String> sizes = new java.util.HashSet<>();
        for (File f : out.listFiles((dir, n) -> n.startsWith("PhotoGrid_Plus_"))) {
            Bitmap b = BitmapFactory.decodeFile(f.getAbsolutePath());
            sizes.add(b.getWidth() + "x" + b.getHeight());
        }
        assertEquals(new java.util.HashSet<>(java.util.Arrays.asList("540x1080", "300x600")), sizes);
    }

    @Test
    public void withoutPickedPhotosTheEditorCloses() {
        ImageContainer.getInstance().setImages(null);
        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class).setup().get();
        assertTrue(editor.isFinishing());
    }
}
