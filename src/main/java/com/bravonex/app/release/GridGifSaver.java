package com.bravonex.app.release;

import android.graphics.Bitmap;
import android.util.Log;

import com.bravonex.baselib.common.Pair;
import com.waynejo.androidndkgif.GifDecoder;
import com.waynejo.androidndkgif.GifEncoder;
import com.waynejo.androidndkgif.a_2;

import java.util.ArrayList;

public class GridGifSaver {
    private int gridWidth = 0;
    private int gridHeight = 0;

    public interface FrameProcessor {
        public Bitmap process(int total, int index, Bitmap bmp);
        public void onFrameSaved(int total, int index);
    }
    private FrameProcessor listener = null;
    private ArrayList<a_2> frames = null;
    private String path = "";

    public GridGifSaver(String decodePath, FrameProcessor processor) {
        path = decodePath;
        frames = new ArrayList<a_2>();
        listener = processor;
    }

    public void decodeFrames() {
        GifDecoder gif = new GifDecoder();
        gif.load(path);
        Bitmap[] bitmaps = gif.b();
        int[] delay = gif.c();
        int size = gif.frameNum();
        for (int i = 0; i < size; i++) {
            if (bitmaps[i] != null) {
                frames.add(new a_2(bitmaps[i], delay[i]));
                updateSize(bitmaps[i].getWidth(), bitmaps[i].getHeight());
            }
        }
    }

    public void processFrames() {
        if (frames != null) {
            int size = frames.size();
            for (int i = 0; i < size; i++) {
                a_2 frame = frames.get(i);
                Bitmap b = frame.b();
                if(listener != null) {
                    Bitmap process = listener.process(size, i, b);
                    frame.a(process);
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
            encoder.init(gridWidth, gridHeight, outPutPath, GifEncoder.EncodingType.ENCODING_TYPE_SIMPLE_FAST);
            encoder.setDither(true);
            if (frames != null) {
                int size = frames.size();
                for (int i = 0; i < size; i++) {
                    a_2 frame = frames.get(i);
                    encoder.encodeFrame(frame.b(), frame.a());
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
            for (a_2 frame : frames) {
                if (frame != null) {
                    frame.c();
                }
            }
            frames = null;
        }
        listener = null;
    }

    private void updateSize(int w, int h) {
        if (gridWidth == 0 || gridHeight == 0 || gridWidth != w || gridHeight != h) {
            gridWidth = w;
            gridHeight = h;
        }
    }

    public Pair<Integer,Integer> getSize() {
        return new Pair<>(gridWidth,gridHeight);
    }
}
