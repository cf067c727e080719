/*
 * Gson deserializes text-layer and template JSON, and these tests check how the getters parse
 * numbers, colours and pairs that arrive as strings. They also check the values the getters return
 * when a field is bad or missing.
 */
package com.bravonex.app.release.gridtemplate;

import static org.junit.Assert.*;

import android.graphics.Color;

import com.bravonex.app.release.gridtemplate.config.Template;
import com.bravonex.app.release.gridtemplate.config.TextItem2;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GridTemplateConfigTest {
    private final Gson gson = new Gson();

    @Test
    public void textLayerParsesNestedStringsWithFallbacks() {
        // Colour, centre and shadow size arrive as strings. With scaleV3 0 and scaleV2 2, getScale
        // must still return 1.
        TextItem2 t = gson.fromJson("{\"viewIndex\":3,\"centerStringV2\":\"{0.25,0.75}\",\"scaleV3\":0,\"scaleV2\":2,"
                + "\"colorString\":\"[\\\"0xFF112233\\\"]\",\"shadowColorString\":\"7FFF0000\",\"shadowSize\":\"{2,x}\","
                + "\"borderColorString\":\"zz\"}", TextItem2.class);
        assertEquals(3, t.getViewIndex());
        assertEquals(0.25f, t.getCenter().getFirst(), 0f);
        assertEquals(1f, t.getScale(), 0f);
        assertEquals(0xFF112233, (int) t.getColor());
        assertTrue(t.hasShadow());
        assertEquals(Color.RED, t.getShadowColor());
        // One unreadable part, "x", makes the whole pair fall back, so even the readable first
        // value 2 comes out as 0.
        assertEquals(0f, t.getShadowSize().getFirst(), 0f);
        // "zz" is not a colour and yields -21. No font size is given, so 37 is the value expected
        // without one.
        assertEquals(-21, t.getBorderColor());
        assertEquals(37, t.getFontSize());
    }

    @Test
    public void badCenterCachesOrigin() {
        TextItem2 t = gson.fromJson("{\"centerStringV2\":\"{a}\"}", TextItem2.class);
        // A malformed centre gives a pair of zeros, while a missing one (next line) gives null.
        assertEquals(0f, t.getCenter().getSecond(), 0f);
        assertNull(gson.fromJson("{}", TextItem2.class).getCenter());
        assertEquals("x", gson.fromJson("{\"name\":\"x\",\"ratio\":3}", Template.class).getName());
    }
}
