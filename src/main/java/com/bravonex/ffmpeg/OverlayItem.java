package com.bravonex.ffmpeg;

public class OverlayItem {
    public long sizeBytes;
    public boolean hasVideo;
    public boolean hasAudio;
    public int width;
    public int height;
    public String codecName;
    public String format;
    public int sampleRate;
    public int channels;
    /**
     * Null means the duration is unknown, which is distinct from 0.
     */
    public Float duration = null;
    /** An animated (GIF) overlay of the grid, and how long it plays in milliseconds. */
    public boolean gif;
    public long durationMs;
    /** The GIF's file, and where it stands on the grid picture (x, y, width and height in its pixels). */
    public String path;
    public int x;
    public int y;
}
