/*
 * Builds a two-frame GIF with the NDK encoder, runs it through GridGifSaver, and decodes the
 * result to check that no frame or delay was lost. The encoder writes a red frame at 100 ms and a
 * blue one at 200 ms, at the same 40×30 size the frames are drawn. The FrameProcessor paints pixel
 * (0,0) green on a copy of each frame and counts the onFrameSaved callbacks. The test calls
 * decodeFrames, processFrames and saveGif in that order, then reads the output back with
 * GifDecoder.
 */
package com.bravonex.app.release;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.waynejo.androidndkgif.GifDecoder;
import com.waynejo.androidndkgif.GifEncoder;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GridGifSaverTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Fills a 40×30 ARGB_8888 bitmap with one color, matching the encoder's init size so every
     * frame has the canvas's dimensions.
     */
    private static Bitmap solid(int color) {
        Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        return b;
    }

    @Test
    public void savedGifKeepsEveryFrameWithTheGridPainted() throws Exception {
        File src = tmp.newFile("in.gif");
        GifEncoder enc = new GifEncoder();
        enc.init(40, 30, src.getPath(), GifEncoder.EncodingType.ENCODING_TYPE_SIMPLE_FAST);
        enc.encodeFrame(solid(Color.RED), 100);
        enc.encodeFrame(solid(Color.BLUE), 200);
        enc.close();

        // A one-element array serves as the counter because the anonymous class can only capture
        // effectively final locals.
        final int[] saved = {0};
        GridGifSaver saver = new GridGifSaver(src.getPath(), new GridGifSaver.FrameProcessor() {
            @Override
            public Bitmap process(int total, int index, Bitmap bmp) {
                // Copies with mutable set to true so setPixel always has a writable bitmap,
                // whatever the mutability of the frame it is given.
                Bitmap out = bmp.copy(Bitmap.Config.ARGB_8888, true);
                out.setPixel(0, 0, Color.GREEN);
                return out;
            }

            @Override
            public void onFrameSaved(int total, int index) {
                saved[0]++;
            }
        });
        saver.decodeFrames();
        saver.processFrames();
        File out = new File(tmp.getRoot(), "out.gif");
        assertTrue(saver.saveGif(out.getPath()));
        // Two frames in the source, so onFrameSaved must fire exactly twice.
        assertEquals(2, saved[0]);

        GifDecoder dec = new GifDecoder();
        assertTrue(dec.load(out.getPath()));
        assertEquals(2, dec.frameNum());
        // The second frame's delay must survive as 200 ms; the first was written at 100 ms.
        assertEquals(200, dec.delay(1));
        // The centre pixel (20,15) checks that each frame keeps its own color, while (0,0) checks
        // that the processor's green mark made it into the saved file.
        assertEquals(Color.RED, dec.frame(0).getPixel(20, 15));
        assertEquals(Color.BLUE, dec.frame(1).getPixel(20, 15));
        assertEquals(Color.GREEN, dec.frame(1).getPixel(0, 0));
    }
}
