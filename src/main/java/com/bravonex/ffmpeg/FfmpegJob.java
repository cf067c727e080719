/*
 * Contract for a started run: check isRunning, stop it with cancel.
 */
package com.bravonex.ffmpeg;

/** A started ffmpeg run that can be stopped. */
public interface FfmpegJob {
    boolean isRunning();

    void cancel();
}
