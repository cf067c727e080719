/*
 * Renderer that returns decoded output buffers to the MediaCodec given through setCodec; frames
 * arriving before setCodec are ignored.
 */
package com.bravonex.app.release.codec;

import android.media.MediaCodec;
import android.view.Surface;

import java.nio.Buffer;

public final class MediaCodecRenderer extends FrameRenderer {

    private MediaCodec codec;

    public MediaCodecRenderer(int width, int height, Surface surface) {
        super(width, height, surface);
    }

    public void setCodec(MediaCodec codec) {
        this.codec = codec;
    }

    @Override
    public void onFrame(int bufferIndex, Buffer[] bytes, Long pts) {
        MediaCodec curCodec = codec;
        if(curCodec !=null){
            // With a timestamp the buffer is rendered to the codec's surface at that time in
            // nanoseconds; without one it is released unrendered.
            if(pts != null) {
                // The timestamp is scaled by 1000 before release.
                curCodec.releaseOutputBuffer(bufferIndex, pts.longValue() * 1000L);
            } else {
                curCodec.releaseOutputBuffer(bufferIndex, false);
            }
        }
    }
}
