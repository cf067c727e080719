/*
 * Opens the retriever in the constructor, so an unreadable path makes construction throw; release
 * frees the retriever.
 */
package com.bravonex.videolib.core.codec;

import android.media.MediaMetadataRetriever;

/** Holds a retriever open on one video file for pulling preview frames; release frees it. */
public class FrameExtractor {
    private MediaMetadataRetriever retriever;

    public FrameExtractor(String path) {
        retriever = new MediaMetadataRetriever();
        retriever.setDataSource(path);
    }

    public void release() {
        if (retriever != null) {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
            retriever = null;
        }
    }
}
