package com.bravonex.app.release;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.test.core.app.ApplicationProvider;

import com.bravonex.app.R;
import com.bravonex.app.common.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class EffectsListTest {
    private final Application app = ApplicationProvider.getApplicationContext();

    @Test
    public void aSinglePhotoOpensTheEffectsAndAnEffectOpensTheImageEditor() {
        ImageContainer.getInstance().setImages(new EditImage[]{new EditImage("/sdcard/one.jpg")});
        AppConfig.mode = EditorActivity.MODE_SINGLE;
        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class,
                new Intent(app, EditorActivity.class)).setup().get();
        editor.findViewById(R.id.editor_effects).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(EffectsList.class.getName(), next.getComponent().getClassName());

        EffectsList effects = Robolectric.buildActivity(EffectsList.class, next).setup().get();
        ListView list = effects.findViewById(R.id.effects_list);
        assertEquals(3, list.getAdapter().getCount());
        list.performItemClick(null, 1, 1);
        Intent edit = shadowOf(app).getNextStartedActivity();
        assertEquals(ImageEditor.class.getName(), edit.getComponent().getClassName());
        assertEquals("move_zoom_rotate", edit.getStringExtra("effect_mode"));
        assertTrue(effects.isFinishing());
    }

    @Test
    public void swapIsRefusedForOnePhotoAndBackReturnsToTheEditor() {
        ImageContainer.getInstance().setImages(new EditImage[]{new EditImage("/sdcard/one.jpg")});
        EffectsList effects = Robolectric.buildActivity(EffectsList.class).setup().get();
        ListView list = effects.findViewById(R.id.effects_list);
        list.performItemClick(null, 0, 0);
        assertEquals(null, shadowOf(app).getNextStartedActivity());

        effects.findViewById(R.id.backBtn).performClick();
        assertEquals(EditorActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theSketchRowShowsThePhotoThroughTheSketchFilter() throws Exception {
        Bitmap src = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 64 * 64; i++) src.setPixel(i % 64, i / 64, Color.rgb(i % 64 * 4, i / 64 * 4, 90));
        File file = new File(app.getCacheDir(), "sketch.png");
        try (FileOutputStream out = new FileOutputStream(file)) { src.compress(Bitmap.CompressFormat.PNG, 100, out); }
        ImageContainer.getInstance().setImages(new EditImage[]{new EditImage(file.getPath()), new EditImage(file.getPath())});
        EffectsList effects = Robolectric.buildActivity(EffectsList.class).setup().get();
        ((ListView) effects.findViewById(R.id.effects_list)).performItemClick(null, 2, 2);
        Intent edit = shadowOf(app).getNextStartedActivity();
        assertEquals("sketch", edit.getStringExtra("effect_mode"));

        ImageEditor editor = Robolectric.buildActivity(ImageEditor.class, edit).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) editor.findViewById(android.R.id.content)).getChildAt(0);
        Bitmap shown = ((BitmapDrawable) ((ImageView) root.getChildAt(0)).getDrawable()).getBitmap();
        int edge = editor.getResources().getDisplayMetrics().widthPixels;
        assertFalse(shown.sameAs(BitmapPool.getInstance().loadBitmap(file.getPath(), edge, edge)));
        // The paper texture lies where GouacheFilter reads it.
        assertTrue(new File(com.valtavik.sketch.file.AppUtils.getSketchDirPath("watercolor_1_480.jpg")).isFile());
    }
}
