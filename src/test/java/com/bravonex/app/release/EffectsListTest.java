package com.bravonex.app.release;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.ListView;

import androidx.test.core.app.ApplicationProvider;

import com.bravonex.app.R;
import com.bravonex.app.common.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
}
