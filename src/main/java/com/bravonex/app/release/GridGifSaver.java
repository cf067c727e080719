/*
 * Re-encodes a GIF frame by frame. decodeFrames loads every frame and its delay into a list,
 * processFrames lets the FrameProcessor replace each bitmap, saveGif writes the list to a new
 * file, and release recycles the bitmaps. The output size follows the last frame passed to
 * updateSize, so the calls must run in that order for the encoder to get the processed dimensions.
 */
package com.bravonex.app.release;

import android.graphics.Bitmap;
import android.util.Log;

import com.bravonex.baselib.common.Pair;
import com.waynejo.androidndkgif.GifDecoder;
import com.waynejo.androidndkgif.GifEncoder;
import com.waynejo.androidndkgif.GifImage;

import java.util.ArrayList;

public class GridGifSaver {
    private int gridWidth = 0;
    private int gridHeight = 0;

    /**
     * process returns the replacement bitmap for frame index out of total; onFrameSaved reports
     * progress after each frame is encoded.
     */
    public interface FrameProcessor {
        public Bitmap process(int total, int index, Bitmap bmp);
        public void onFrameSaved(int total, int index);
    }
    private FrameProcessor listener = null;
    private ArrayList<GifImage> frames = null;
    private String path = "";

    public GridGifSaver(String decodePath, FrameProcessor processor) {
        path = decodePath;
        frames = new ArrayList<GifImage>();
        listener = processor;
    }

    public void decodeFrames() {
        GifDecoder gif = new GifDecoder();
        gif.load(path);
        int size = gif.frameNum();
        // Frames that the decoder returns as null are skipped, so the list can be shorter than
        // frameNum.
        for (int i = 0; i < size; i++) {
            Bitmap bitmap = gif.frame(i);
            if (bitmap != null) {
                frames.add(new GifImage(bitmap, gif.delay(i)));
                updateSize(bitmap.getWidth(), bitmap.getHeight());
            }
        }
    }

    public void processFrames() {
        if (frames != null) {
            int size = frames.size();
            for (int i = 0; i < size; i++) {
                GifImage frame = frames.get(i);
                Bitmap b = frame.bitmap;
                if(listener != null) {
                    Bitmap process = listener.process(size, i, b);
                    // A null result is stored as well; it only leaves the recorded size unchanged.
                    frame.bitmap = process;
                    if (process != null) {
                        updateSize(process.getWidth(), process.getHeight());
                    }
                }
            }
        }
    }

    public boolean saveGif(String outPutPath) {
        GifEncoder encoder = new GifEncoder();
        try {
            // Width and height are those of the last decoded or processed frame, for example 0 x 0
            // when nothing was decoded.
            encoder.init(gridWidth, gridHeight, outPutPath, GifEncoder.EncodingType.ENCODING_TYPE_SIMPLE_FAST);
            encoder.setDither(true);
            if (frames != null) {
                int size = frames.size();
                for (int i = 0; i < size; i++) {
                    GifImage frame = frames.get(i);
                    encoder.encodeFrame(frame.bitmap, frame.delayMs);
                    if(listener != null) {
                        listener.onFrameSaved(size, i);
                    }
                }
            }
            encoder.close();
            return true;
        } catch (Exception e) {
            Log.i("GridSaveUtils", "saveMeMeGif: ", e);
            return false;
        }
    }

    public void release() {
        gridWidth = 0;
        gridHeight = 0;
        if (frames != null) {
            for (GifImage frame : frames) {
                if (frame != null && frame.bitmap != null) {
                    frame.bitmap.recycle();
                }
            }
            // After release the frame list is null, so processFrames and saveGif skip their loops.
            frames = null;
        }
        listener = null;
    }

    private void updateSize(int w, int h) {
        // The condition holds whenever the values differ, so the size always ends up as the latest
        // w and h.
        if (gridWidth == 0 || gridHeight == 0 || gridWidth != w || gridHeight != h) {
            gridWidth = w;
            gridHeight = h;
        }
    }

    public Pair<Integer,Integer> getSize() {
        return new Pair<>(gridWidth,gridHeight);
    }
}
