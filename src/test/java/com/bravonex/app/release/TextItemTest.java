/*
 * Tests TextItem on its own, without an activity. A styled text written with toDraftJson and read
 * back with fromDraftJson must keep its text, colour, alignment, letter spacing and visible
 * shadow. Narrowing the wrap width, or giving the text a curve, must make the item taller.
 */
package com.bravonex.app.release;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.text.Layout;

import androidx.test.core.app.ApplicationProvider;

import com.google.gson.JsonParser;
import com.google.gson.stream.JsonWriter;

import java.io.StringWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextItemTest {
    private final Context context = ApplicationProvider.getApplicationContext();

    @Test
    public void aStyledTextSurvivesTheDraftJson() throws Exception {
        TextItem t = new TextItem(context, "Hello there");
        t.setColor(0xff123456);
        t.setAlignment(Layout.Alignment.ALIGN_OPPOSITE);
        t.setLetterSpacing(0.25f, true);
        t.setShadowColor(0xff00ff00);
        t.setShadowRadius(4f);
        StringWriter out = new StringWriter();
        // The round trip goes through a string and JsonParser, as a saved draft would, rather than
        // handing objects across.
        t.toDraftJson(new JsonWriter(out));
        TextItem d = new TextItem(context).fromDraftJson(JsonParser.parseString(out.toString()).getAsJsonObject());
        assertEquals("Hello there", d.getText());
        assertEquals(0xff123456, d.getTextColor());
        assertEquals(Layout.Alignment.ALIGN_OPPOSITE, d.getAlignment());
        assertEquals(0.25f, d.getLetterSpacing(), 1e-6f);
        assertTrue(d.isShadowVisible());
    }

    @Test
    public void wrappingNarrowsTheBoxAndACurveRaisesIt() {
        TextItem t = new TextItem(context, "one two three four five six");
        int oneLine = t.getHeight();
        // One pixel over the rounded minimum width is narrow enough to break the six words into
        // more than one line, and the extra lines raise the height.
        t.setTextWidth(Math.round(t.getMinWidth()) + 1, true);
        assertTrue(t.lineCount > 1);
        assertTrue(t.getHeight() > oneLine);
        TextItem c = new TextItem(context, "curved");
        int flat = c.getHeight();
        // A curve value of 800 gives the text a path, and laying the text along it needs more
        // height than the flat text does.
        c.setCurveValue(800, true);
        assertTrue(c.hasPath());
        assertTrue(c.getHeight() > flat);
    }
}
