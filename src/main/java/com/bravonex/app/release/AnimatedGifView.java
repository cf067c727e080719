/*
 * Shows an animated GIF inside a grid cell by decoding it natively and playing its frames on a
 * background thread. loadGif must run first so that a decoder and a first frame exist.
 * startAnimation then starts the thread, whose loop swaps the shared bitmap field frame by frame
 * and posts redraws to the main looper. The running, stopped and playing flags are written from
 * both threads. stopAnimation ends playback and resets the decoder, bitmap and thread on the main
 * looper, and an optional pause shows frame 0 between loops.
 */
package com.bravonex.app.release;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.waynejo.androidndkgif.GifDecoder;

public class AnimatedGifView extends GridOverlayView implements Runnable {

    private boolean running;
    private boolean stopped;
    /**
     * Cleared by the play loop when a pause starts and set again by a delayed task; while it is
     * false the loop only rechecks running.
     */
    private boolean playing = true;

    /**
     * Number of full passes before a pause. With the default 0 the count check passes after every
     * pass, but a pause also needs pauseSeconds to be non-zero.
     */
    private int loopsBeforePause = 0;
    private int pauseSeconds = 0;

    private GifDecoder decoder;
    private Thread playThread;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public AnimatedGifView(Context context, GridShape config, EditImage avedit, int gridHeight, int gridWidth, boolean bLimitSize, int gridIndex, int overrideWidth, String thumbnailPath) {
        super(context, null, config, avedit, gridHeight, gridWidth, bLimitSize, gridIndex, overrideWidth, thumbnailPath);
    }

    /**
     * Reuses an existing decoder; when the path is empty or the load fails, bitmap and ready keep
     * their previous values.
     */
    public void loadGif(){
        if (decoder == null)
            decoder = new GifDecoder();

        if (!TextUtils.isEmpty(image.path)) {
            System.currentTimeMillis();
            if (decoder.load(image.path)) {
                final Bitmap firstFrame = decoder.frame(0);
                bitmap = firstFrame;
                ready = true;
            }
        }
    }

    public Bitmap getFirstFrameBitmap() {
        return bitmap;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    /**
     * running is set even when no thread starts, for example when loadGif has not produced a
     * decoder or a thread is already playing.
     */
    public void startAnimation() {
        running = true;
        if (canStart()) {
            playThread = new Thread(this);
            playThread.start();
        }
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * The interrupt wakes the thread from its frame sleep; the exception is caught inside the
     * loop, which then sees running false and exits.
     */
    public void stopThread() {
        running = false;
        if (playThread != null) {
            playThread.interrupt();
            playThread = null;
        }
    }

    public void stopAnimation(){
        running = false;
        stopped = true;
        stopThread();
        handler.post(resetRunnable);
    }

    private final Runnable showFirstFrame = new Runnable() {
        @Override
        public void run() {
            if(decoder != null && decoder.frame(0) != null){
                bitmap = decoder.frame(0);
                invalidate();
            }
        }
    };

    private final Runnable redrawRunnable = new Runnable() {
        @Override
        public void run() {
            if (bitmap != null && !bitmap.isRecycled()) {
                invalidate();
            }
        }
    };

    /**
     * Drops the decoder and frame and clears stopped, so that after a new loadGif a later
     * startAnimation can play again.
     */
    private final Runnable resetRunnable = new Runnable() {
        @Override
        public void run() {
            bitmap = null;
            decoder = null;
            playThread = null;
            stopped = false;
        }
    };

    private boolean canStart() {
        return running && decoder != null && playThread == null;
    }

    @Override
    public void run() {
        // A thread started after stopAnimation only schedules the reset and plays nothing.
        if (stopped) {
            handler.post(resetRunnable);
            return;
        }
        if (decoder == null) {
            return;
        }
        //get info
        final int frameCount = decoder.frameNum();
        if (frameCount < 1) return;

        int loop = 0;
        do {
            // continue jumps to the while condition, so the loop keeps cycling on running until
            // the delayed task restores playing.
            if(!playing){
                continue;
            }
            loop++;
            for (int i = 0; i < frameCount; i++) {
                // Read into a local on each frame because resetRunnable can null the field from
                // the main thread.
                final GifDecoder gif = decoder;
                if (!running || gif == null) {
                    break;
                }

                bitmap = gif.frame(i);
                int delay = gif.delay(i);
                handler.post(redrawRunnable);
                long delayMs;
                // Each frame's delay is used as milliseconds; for example, 70 stays 70 ms and 0
                // becomes 300 ms.
                if (delay > 0) {
                    delayMs = (long) delay;
                } else {
                    delayMs = 300; // on 0 apply default frame duration
                }
                try {
                    Thread.sleep(delayMs);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Example: with loopsBeforePause 2 and pauseSeconds 3, frame 0 is shown after every
            // second pass and playback resumes after 3000 ms.
            if(loop >= loopsBeforePause && pauseSeconds != 0){
                playing = false;
                handler.post(showFirstFrame);
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        playing = true;
                    }
                }, pauseSeconds * 1000);
                loop = 0;
            }
        } while (running);
    }
}
