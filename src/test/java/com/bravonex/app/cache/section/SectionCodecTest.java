/*
 * Round-trips the editor's singleton ImageContainer through the section codecs. Each encode turns
 * part of its state into a JSON string with Gson; the test then overwrites that state, and each
 * decode, given the parsed JSON, must return true and restore it. ImageContainer and ItemCache are
 * singletons shared across tests, so each test sets every field it asserts. The second test checks
 * that a decode that fails returns false and leaves the existing images in place.
 */
package com.bravonex.app.cache.section;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import com.bravonex.app.release.EditImage;
import com.bravonex.app.release.ImageContainer;
import com.bravonex.app.release.ItemCache;
import com.bravonex.app.release.TextItem;
import com.google.gson.Gson;
import com.google.gson.JsonParser;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SectionCodecTest {
    private final Gson gson = new Gson();
    /**
     * The context each decode receives.
     */
    private final Context context = ApplicationProvider.getApplicationContext();

    @Test
    public void imagesLayoutAndBackgroundSurviveARoundTrip() {
        ImageContainer ic = ImageContainer.getInstance();
        EditImage a = new EditImage("/sdcard/a.jpg");
        // Non-default rotation and mirror values, so the decode cannot pass by returning defaults.
        a.degrees = 90;
        a.mirror = -1;
        ic.setImages(new EditImage[]{a, new EditImage("/sdcard/b.jpg")});
        ic.setInner_space(7f);
        ic.setLayoutPackageIndex("pack_3");
        ic.setBgColor(0xff336699);
        ic.setBgShapeIndex(4);
        String images = ImagesCodec.encode(gson, ic);
        String layout = LayoutCodec.encode(gson, ic);
        String bg = BackgroundCodec.encode(gson, ic);

        // Every field gets a different value, so the assertions below can only pass if decode
        // wrote the saved values back.
        ic.setImages(null);
        ic.setInner_space(0f);
        ic.setLayoutPackageIndex("x");
        ic.setBgColor(0);
        ic.setBgShapeIndex(0);
        assertTrue(ImagesCodec.decode(context, JsonParser.parseString(images), gson, ic));
        assertTrue(LayoutCodec.decode(context, JsonParser.parseString(layout), gson, ic));
        assertTrue(BackgroundCodec.decode(context, JsonParser.parseString(bg), gson, ic));

        assertEquals(2, ic.getImages().length);
        assertEquals("/sdcard/b.jpg", ic.getImages()[1].path);
        assertEquals(90, ic.getImages()[0].degrees);
        assertEquals(-1, ic.getImages()[0].mirror);
        assertEquals(7f, ic.getInner_space(), 0f);
        assertEquals("pack_3", ic.getLayoutPackageIndex());
        assertEquals(0xff336699, ic.getBgColor());
        assertEquals(4, ic.getBgShapeIndex());
    }

    @Test
    public void aBrokenImagesSectionKeepsThePreviousImages() {
        ImageContainer ic = ImageContainer.getInstance();
        ic.setImages(new EditImage[]{new EditImage("/sdcard/keep.jpg")});
        // An object whose path is a number and a null element must both be rejected.
        assertFalse(ImagesCodec.decode(context, JsonParser.parseString("{\"path\":1}"), gson, ic));
        assertFalse(ImagesCodec.decode(context, null, gson, ic));
        // After both failed decodes the array still holds the image set before them.
        assertEquals("/sdcard/keep.jpg", ic.getImages()[0].path);
    }

    @Test
    public void anOutlinedTextItemSurvivesARoundTrip() {
        // Two lines of text, so the newline has to survive the JSON round trip.
        TextItem t = new TextItem(context, "Hi\nthere");
        t.setTextColor(0xff112233);
        t.setOutlined(true);
        // A width of 3 with the stroke enabled comes back as stroke style 1.
        t.outlineWidth = 3;
        t.enableStroke();
        t.setPadding(4, 6);
        // Set as 12 and read back as 0.12f, a hundredth of the value, within 1e-6.
        t.setLetterSpacing(12);
        t.matrix.setTranslate(5f, 9f);
        // The item goes into ItemCache while the container's items are cleared, so the item found
        // after decode can only come from the JSON.
        ItemCache.getInstance().setItems(null, Collections.singletonList(t), null, null, null);
        ImageContainer ic = ImageContainer.getInstance();
        ic.setItems(null);
        String json = TextItemCodec.encode(gson, ic);
        assertTrue(TextItemCodec.decode(context, JsonParser.parseString(json), gson, ic));
        TextItem d = (TextItem) ic.getItems().get(0);
        assertEquals("Hi\nthere", d.getText());
        assertEquals(0xff112233, d.getTextColor());
        assertTrue(d.isOutlined());
        assertEquals(3, d.outlineWidth);
        assertEquals(1, d.getStrokeStyle());
        assertEquals(6, d.getPaddingXY()[1]);
        assertEquals(0.12f, d.getLetterSpacing(), 1e-6f);
        // Matrix equality compares all nine values, so the translation by 5 and 9 must match
        // exactly.
        assertEquals(t.matrix, d.matrix);
    }
}
