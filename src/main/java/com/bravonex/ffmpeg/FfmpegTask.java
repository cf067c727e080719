package com.bravonex.ffmpeg;

/** The run that FFmpegManager2 is waiting on. */
public interface FfmpegTask extends FfmpegJob {
}
