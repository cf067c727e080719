/*
 * Describes one clip and measures its length. The first load keeps a MediaMetadataRetriever open
 * on the file and reads the duration and audio flag from its metadata. The one-argument load
 * instead scans the container's tracks with a MediaExtractor that it releases at once. Both store
 * the length through setDurationMs, which keeps milliseconds and seconds in step; release frees
 * the retriever.
 */
package com.bravonex.videolib.util;

import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;

/** A video file, or one frame of it (path + timeMs / startTimeMs) for the thumbnail strips. */
public class VideoClip {
    public String path;
    public int timeMs;
    public int startTimeMs;
    /** Seconds. */
    public float duration;
    public boolean hasAudio;
    /** The grid cell the clip plays in, in the saved picture's pixels; null when the input video already shows it. */
    public android.graphics.Rect cell;
    /** As the cell shows it: true crops the clip to fill the cell, false shows it whole on black. */
    public boolean fit = true;
    /** Degrees the cell turns the clip, clockwise, in quarters. */
    public int rotation;
    private long durationMs;
    private MediaMetadataRetriever retriever;

    /** Reads the clip's length; width and height (-1: the clip's own) are the wanted frame size. */
    public boolean load(String path, int width, int height) {
        // Any retriever from an earlier load is freed before a new one opens; the new one stays
        // open until release.
        release();
        this.path = path;
        retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String d = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // Missing duration metadata counts as failure; the path and the open retriever are
            // kept.
            if (d == null) return false;
            hasAudio = "yes".equals(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO));
            // A malformed number throws NumberFormatException, a RuntimeException, so the method
            // returns false just as for a bad data source.
            setDurationMs(Long.parseLong(d));
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    public void open(String path, int width, int height) {
        // The success flag is dropped.
        load(path, width, height);
    }

    /** Fallback that reads the length from the container's tracks. */
    public boolean load(String path) {
        this.path = path;
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(path);
            long max = 0;
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat f = extractor.getTrackFormat(i);
                String mime = f.getString(MediaFormat.KEY_MIME);
                // hasAudio is only ever set to true here, so a true from an earlier load survives.
                if (mime != null && mime.startsWith("audio/")) hasAudio = true;
                // Track durations are in microseconds and the longest wins: a video of 12,000,000
                // and audio of 12,480,000 give 12480 ms.
                if (f.containsKey(MediaFormat.KEY_DURATION)) max = Math.max(max, f.getLong(MediaFormat.KEY_DURATION) / 1000);
            }
            setDurationMs(max);
            // When no track has a duration, the length is 0 and the result is false.
            return max > 0;
        } catch (Exception e) {
            return false;
        } finally {
            extractor.release();
        }
    }

    private void setDurationMs(long ms) {
        durationMs = ms;
        // 12480 ms becomes 12.48 seconds.
        duration = ms / 1000f;
    }

    public long getDuration() {
        return durationMs;
    }

    public int getDurationMs() {
        return (int) durationMs;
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
