/*
 * Single-method callback for releasing held work.
 */
package com.bravonex.ffmpeg;

/** Work that FFmpegManager2 drops when cancelled. */
public interface DisposableHolder {
    void dispose();
}
