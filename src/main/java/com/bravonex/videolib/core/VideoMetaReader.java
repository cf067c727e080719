/*
 * Reads a video file's basic layout once with a MediaExtractor. Call prepare first, then the
 * getters, then release to free the extractor. The getters return stored values, so they keep
 * working after release. Only the first video track and the first audio track are recorded, and
 * the duration comes from the video track alone.
 */
package com.bravonex.videolib.core;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import com.bravonex.baselib.util.AppLog;

import java.io.IOException;

/** Reads a video file's duration and the indexes of its first video and audio tracks. */
public class VideoMetaReader {
    private final String path;
    private MediaExtractor extractor;
    private int durationMs;
    private int videoTrackIndex = -1;
    private int audioTrackIndex = -1;

    public VideoMetaReader(String path) {
        this.path = path;
    }

    /** An unreadable file leaves the duration 0 and both indexes -1. */
    public void prepare() {
        extractor = new MediaExtractor();
        try {
            extractor.setDataSource(path);
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                // Tracks without a MIME type are skipped rather than failing the whole read.
                if (mime == null) continue;
                if (mime.startsWith("video/") && videoTrackIndex < 0) {
                    videoTrackIndex = i;
                    if (format.containsKey(MediaFormat.KEY_DURATION)) {
                        // KEY_DURATION is in microseconds; dividing by 1000 gives milliseconds, so
                        // 8,500,000 becomes 8500.
                        durationMs = (int) (format.getLong(MediaFormat.KEY_DURATION) / 1000);
                    }
                } else if (mime.startsWith("audio/") && audioTrackIndex < 0) {
                    audioTrackIndex = i;
                }
            }
        } catch (IOException e) {
            AppLog.debug("VideoMetaReader cannot read " + path + ": " + e);
        }
    }

    public int getDurationMs() {
        return durationMs;
    }

    public int getVideoTrackIndex() {
        return videoTrackIndex;
    }

    public int getAudioTrackIndex() {
        return audioTrackIndex;
    }

    public void release() {
        // Nulling the extractor makes a second release do nothing.
        if (extractor != null) {
            extractor.release();
            extractor = null;
        }
    }
}
