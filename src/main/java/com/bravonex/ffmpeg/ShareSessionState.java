/*
 * Checked exception with a message; ShareInfo throws it when busy and when starting fails.
 */
package com.bravonex.ffmpeg;

/** Thrown when a command is handed to the engine while another one still runs. */
public class ShareSessionState extends Exception {
    public ShareSessionState(String message) {
        super(message);
    }
}
