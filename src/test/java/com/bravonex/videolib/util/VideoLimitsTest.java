/*
 * Pins VideoLimits' 15 s cap and its labels. formatTime keeps tenths and adds hours from 60
 * minutes on (62 550 ms gives 01:02.5), and two-argument formatDuration shows whole seconds (2 600
 * ms gives 00:03).
 */
package com.bravonex.videolib.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class VideoLimitsTest {
    @Test
    public void labelsAndLimit() {
        assertEquals(15000L, VideoLimits.getMaxDurationMs());
        assertEquals("01:02.5", VideoLimits.formatTime(62_550));
        assertEquals("01:00:00.0", VideoLimits.formatTime(3_600_000));
        assertEquals("00:03", VideoLimits.formatDuration(2_600));
        assertEquals("00:00.0", VideoLimits.formatDuration(0, 1000, 15000, VideoLimits.TimeFormat.PRECISE_TO_DECISECOND));
        // With the bounds 1000 and 15000, 300 shows as 00:01.0 while 0 above stays 00:00.0.
        assertEquals("00:01.0", VideoLimits.formatDuration(300, 1000, 15000, VideoLimits.TimeFormat.PRECISE_TO_DECISECOND));
        // Second precision rounds 11 600 ms up to 00:12.
        assertEquals("00:12", VideoLimits.formatTime(11_600, 0, VideoLimits.getDefaultFormat(), VideoLimits.TimeFormat.PRECISE_TO_SECOND));
    }
}
