/* Stand-in for the native side of android-gif-drawable (its libpl_droidsonroids_gif.so is built for Android devices and does not load on this host): GifDrawable's handle, which decodes the GIF in Java (androidndkgif's GifDecoder stand-in) and renders its frames in turn, looping. tools/Prep.java leaves the AAR's own class out. */
package pl.droidsonroids.gif;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.waynejo.androidndkgif.GifDecoder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

final class GifInfoHandle {
    private final GifDecoder decoder = new GifDecoder();
    private final long sourceLength;
    /** The frame last rendered, -1 before the first. */
    private int frame = -1;
    private int loop;
    private int loopCount;
    private boolean recycled;

    GifInfoHandle(String path) throws IOException {
        if (!decoder.load(path) || decoder.frameNum() == 0) throw new FileNotFoundException(path);
        sourceLength = new File(path).length();
    }

    /** Draws the next frame into the bitmap; answers how long it shows (ms). */
    synchronized long renderFrame(Bitmap bitmap) {
        if (recycled) return -1;
        if (frame + 1 == decoder.frameNum()) loop++;
        frame = (frame + 1) % decoder.frameNum();
        draw(bitmap);
        return decoder.delay(frame);
    }

    private void draw(Bitmap bitmap) {
        bitmap.eraseColor(Color.TRANSPARENT);
        new Canvas(bitmap).drawBitmap(decoder.frame(frame), 0, 0, null);
    }

    synchronized void recycle() { recycled = true; }
    synchronized boolean isRecycled() { return recycled; }
    /**
     * restoreRemainder always answers 0 and saveRemainder keeps nothing, so a paused animation
     * does not resume the rest of the current frame's delay as the native library does.
     */
    synchronized long restoreRemainder() { return 0; }
    synchronized boolean reset() { frame = -1; loop = 0; return true; }
    synchronized void saveRemainder() { }
    /**
     * Always null here, where the library returns the GIF's comment text when it has one.
     */
    synchronized String getComment() { return null; }
    synchronized int getLoopCount() { return loopCount; }
    void setLoopCount(int count) { loopCount = count; }
    synchronized long getSourceLength() { return sourceLength; }
    synchronized int getNativeErrorCode() { return 0; }
    /**
     * The factor is ignored, so frame delays never scale as they do with GifDrawable.setSpeed.
     */
    void setSpeedFactor(float factor) { }
    synchronized int getCurrentFrameIndex() { return Math.max(frame, 0); }
    synchronized int getCurrentLoop() { return loop; }
    synchronized boolean isAnimationCompleted() { return loopCount != 0 && loop >= loopCount; }
    synchronized long getAllocationByteCount() { return (long) getWidth() * getHeight() * 4 * decoder.frameNum(); }
    synchronized long getMetadataByteCount() { return 0; }
    synchronized int getWidth() { return decoder.width(); }
    synchronized int getHeight() { return decoder.height(); }
    synchronized int getNumberOfFrames() { return decoder.frameNum(); }
    boolean isOpaque() { return false; }

    synchronized int getFrameDuration(int index) { return decoder.delay(index); }

    synchronized int getDuration() {
        int duration = 0;
        for (int i = 0; i < decoder.frameNum(); i++) duration += decoder.delay(i);
        return duration;
    }

    synchronized int getCurrentPosition() {
        int position = 0;
        for (int i = 0; i < frame; i++) position += decoder.delay(i);
        return position;
    }

    synchronized void seekToTime(int position, Bitmap bitmap) {
        frame = 0;
        for (int t = decoder.delay(0); t <= position && frame + 1 < decoder.frameNum(); t += decoder.delay(frame)) frame++;
        draw(bitmap);
    }

    synchronized void seekToFrame(int index, Bitmap bitmap) {
        frame = Math.min(index, decoder.frameNum() - 1);
        draw(bitmap);
    }
}
