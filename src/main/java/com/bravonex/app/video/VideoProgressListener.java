/*
 * Implementers get the position with the duration, and play-state changes that carry a
 * needAdvanceDetect flag.
 */
package com.bravonex.app.video;

/** Playback position and state of the photo video preview. */
public interface VideoProgressListener {
    void onProgressChanged(int currentPosition, int duration);

    void onPlayStateChanged(boolean isPlaying, boolean needAdvanceDetect);
}
