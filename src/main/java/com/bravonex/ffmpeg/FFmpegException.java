/*
 * Checked exception that carries only a message text.
 */
package com.bravonex.ffmpeg;

public class FFmpegException extends Exception {
    public FFmpegException(String message) {
        super(message);
    }
}
