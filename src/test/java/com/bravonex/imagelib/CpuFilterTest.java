/*
 * Applies BlurFilter to a synthetic black-and-white bitmap. It checks that the filter returns a
 * new bitmap, leaves the source untouched, greys the pixels at the edge, and keeps the far sides
 * and the alpha.
 */
package com.bravonex.imagelib;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.bravonex.imagelib.filter.BlurFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CpuFilterTest {
    /** Left half black, right half white. */
    private static Bitmap edge() {
        Bitmap b = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 20; y++) for (int x = 0; x < 40; x++) b.setPixel(x, y, x < 20 ? Color.BLACK : Color.WHITE);
        return b;
    }

    @Test
    public void blurSoftensTheEdgeAndKeepsTheSource() {
        Bitmap src = edge();
        BlurFilter filter = new BlurFilter();
        filter.setIntensity(20);
        Bitmap out = filter.apply(src);
        assertNotSame(src, out);
        assertEquals(Color.BLACK, src.getPixel(19, 10));
        int nearEdge = Color.red(out.getPixel(19, 10));
        // Column 19 is the last black one, and with intensity 20 its red value must fall strictly
        // between 20 and 235. Columns 0 and 39, twenty pixels from the edge, must stay within 5 of
        // black and white.
        assertTrue("edge pixel becomes grey: " + nearEdge, nearEdge > 20 && nearEdge < 235);
        assertEquals(0, Color.red(out.getPixel(0, 10)), 5);
        assertEquals(255, Color.red(out.getPixel(39, 10)), 5);
        assertEquals(255, Color.alpha(out.getPixel(19, 10)));
    }
}
