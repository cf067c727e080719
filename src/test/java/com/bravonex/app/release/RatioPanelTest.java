package com.bravonex.app.release;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.bravonex.app.R;
import com.bravonex.app.common.AppConfig;

import org.junit.Before;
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
public class RatioPanelTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private EditorActivity editor;
    private NewFragmentProportion panel;

    @Before
    public void openPanel() throws Exception {
        EditImage[] images = new EditImage[2];
        for (int i = 0; i < 2; i++) {
            Bitmap b = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
            b.eraseColor(i == 0 ? Color.RED : Color.BLUE);
            File f = tmp.newFile("p" + i + ".png");
            try (FileOutputStream os = new FileOutputStream(f)) {
                b.compress(Bitmap.CompressFormat.PNG, 100, os);
            }
            images[i] = new EditImage(f.getAbsolutePath());
        }
        ImageContainer.getInstance().setImages(images);
        ImageContainer.getInstance().setProportion(0);
        ImageContainer.getInstance().setScale(1f);
        AppConfig.mode = 0;
        Context context = ApplicationProvider.getApplicationContext();
        editor = Robolectric.buildActivity(EditorActivity.class, new Intent(context, EditorActivity.class)).setup().get();
        editor.findViewById(R.id.editor_ratio).performClick();
        ShadowLooper.idleMainLooper();
        panel = (NewFragmentProportion) editor.findFragment("NewFragmentProportion");
    }

    private void clickRatio(int id) {
        RecyclerView list = panel.requireView().findViewById(R.id.recycler_view);
        list.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 2000, 200);
        for (int i = 0; i < list.getChildCount(); i++) {
            if ((int) list.getChildAt(i).getTag() == id) {
                list.getChildAt(i).performClick();
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no ratio " + id);
    }

    @Test
    public void pickingARatioReshapesTheCollage() {
        clickRatio(7);
        assertEquals(16f / 9f, ImageContainer.getInstance().getScale(), 1e-4);
        assertEquals(7, ImageContainer.getInstance().getProportion());
        View collage = editor.currentEditor.getContainer();
        assertTrue(collage.getLayoutParams().width > collage.getLayoutParams().height);
    }

    /** MainPage's photo editor: a ratio wider than the photo fits it whole on the canvas, as the save does. */
    @Test
    public void aWiderRatioFitsTheEditedPhotoOnScreenAsInTheSave() throws Exception {
        com.bravonex.app.MainPage home = Robolectric.buildActivity(com.bravonex.app.MainPage.class).setup().get();
        home.openEditor();
        ImageSelector picker = Robolectric.buildActivity(ImageSelectorWithLayout.class, org.robolectric.Shadows.shadowOf(home).getNextStartedActivity()).setup().get();
        picker.selectPath(EditorSaveTest.photo(tmp, "red.png", Color.RED));
        EditorSaveTest.tap(picker.findViewById(R.id.selector_next));
        editor = Robolectric.buildActivity(EditorActivity.class, org.robolectric.Shadows.shadowOf(picker).getNextStartedActivity()).setup().get();
        EditorSaveTest.tap(editor.findViewById(R.id.editor_ratio));
        ShadowLooper.idleMainLooper();
        panel = (NewFragmentProportion) editor.findFragment("NewFragmentProportion");
        clickRatio(7);
        EditorSaveTest.await(() -> editor.findViewById(1) instanceof GridImageView && ((GridImageView) editor.findViewById(1)).getBitmap() != null);
        Bitmap shown = EditorSaveTest.drawn(editor.findViewById(1));
        File out = tmp.newFolder("out");
        PathUtil.setSavePath(editor, out.getAbsolutePath());
        editor.onSaveClicked(false);
        EditorSaveTest.await(() -> out.list().length == 1 && !editor.isBusy);
        Bitmap saved = BitmapFactory.decodeFile(out.listFiles()[0].getAbsolutePath());
        // the square photo fills the middle of the 16:9 canvas, not its left edge
        assertEquals(Color.RED, shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
        assertTrue(Integer.toHexString(shown.getPixel(2, shown.getHeight() / 2)), shown.getPixel(2, shown.getHeight() / 2) != Color.RED);
        int edge = saved.getPixel(2, saved.getHeight() / 2);
        assertTrue(Integer.toHexString(edge), Color.red(edge) < 200 || Color.green(edge) > 60);
    }

    @Test
    public void customRatioAcceptsOnlySidesFrom50To5000() {
        clickRatio(20);
        CustomRatioDialogFragment dialog = (CustomRatioDialogFragment) editor.findFragment("ratio");
        assertNotNull(dialog);
        View view = dialog.requireView();
        ((EditText) view.findViewById(R.id.ratioEditWidth)).setText("30");
        ((EditText) view.findViewById(R.id.ratioEditHeight)).setText("800");
        view.findViewById(R.id.ok_btn).performClick();
        assertEquals(1f, ImageContainer.getInstance().getScale(), 1e-4);

        ((EditText) view.findViewById(R.id.ratioEditWidth)).setText("1200");
        view.findViewById(R.id.ok_btn).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1.5f, ImageContainer.getInstance().getScale(), 1e-4);
        assertEquals(20, ImageContainer.getInstance().getProportion());
        assertArrayEquals(new float[]{1200f, 800f, 0f, 50f, 0f}, ImageContainer.getInstance().getCustomRatio(), 0f);
    }

    @Test
    public void aCustomRatioSavesTheTypedWidthAsTheWidth() throws Exception {
        clickRatio(20);
        View view = editor.findFragment("ratio").requireView();
        ((EditText) view.findViewById(R.id.ratioEditWidth)).setText("300");
        ((EditText) view.findViewById(R.id.ratioEditHeight)).setText("200");
        view.findViewById(R.id.ok_btn).performClick();
        ShadowLooper.idleMainLooper();
        File out = tmp.newFolder("out");
        PathUtil.setSavePath(editor, out.getAbsolutePath());
        editor.onSaveClicked(false);
        EditorSaveTest.await(() -> out.list().length == 1 && !editor.isBusy);
        Bitmap saved = BitmapFactory.decodeFile(out.listFiles()[0].getAbsolutePath());
        assertEquals(300, saved.getWidth());
        assertEquals(200, saved.getHeight(), 1);
    }

    @Test
    public void okWithTheEmptyFieldsOfAFirstOpenedCustomRatioAppliesNothing() {
        ImageContainer.getInstance().setCustomRatio(null);
        clickRatio(20);
        View view = editor.findFragment("ratio").requireView();
        view.findViewById(R.id.ok_btn).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1f, ImageContainer.getInstance().getScale(), 1e-4);
        assertNull(ImageContainer.getInstance().getCustomRatio());
        assertEquals(View.VISIBLE, view.findViewById(R.id.error_note).getVisibility());
    }
}
