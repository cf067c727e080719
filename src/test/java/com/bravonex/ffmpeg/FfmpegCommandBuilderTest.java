/*
 * Pins the exact argument arrays FfmpegCommandBuilder produces for trimming, grid previews,
 * exports, audio concatenation and music mixing, joined with spaces. The builder keeps clips,
 * paths and a duration set through setters, and every build method reads that shared state. Later
 * assertions in a test therefore also see the earlier setters.
 */
package com.bravonex.ffmpeg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bravonex.videolib.util.VideoClip;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FfmpegCommandBuilderTest {
    /**
     * Joins with single spaces so a whole command compares as one string; the filter graphs
     * contain no spaces, so each stays one token.
     */
    private static String join(String[] c) {
        return String.join(" ", Arrays.asList(c));
    }

    @Test
    public void trimSeeksBeforeTheInput() {
        // -ss comes before -i, so ffmpeg seeks the input before decoding. The cut is re-encoded
        // with libx264 and AAC rather than copied.
        assertEquals("-y -ss 00:01.5 -i in.mp4 -t 2.0 -c:v libx264 -preset ultrafast -pix_fmt yuv420p -c:a aac -b:a 128k out.mp4",
                join(new FfmpegCommandBuilder().buildTrimVideoCommand("in.mp4", "00:01.5", "2.0", "out.mp4")));
    }

    @Test
    public void gridMixesOnlyClipsWithSoundAndTheMusic() {
        FfmpegCommandBuilder b = new FfmpegCommandBuilder();
        VideoClip loud = new VideoClip(), mute = new VideoClip();
        loud.path = "a.mp4";
        loud.hasAudio = true;
        mute.path = "b.mp4";
        b.addClip(loud);
        b.addClip(mute);
        b.setInputPath("grid.mp4");
        b.setOutputPath("out.mp4");
        b.setDuration(3f);
        // Only the clip with sound becomes an input after the grid video, so it is input 1 and its
        // audio is mapped. The silent clip is left out entirely, and the duration of 3 prints as
        // 3.000.
        assertEquals("-y -i grid.mp4 -i a.mp4 -map 0:v -map 1:a -c:v libx264 -preset ultrafast -pix_fmt yuv420p -c:a aac -b:a 128k -t 3.000 out.mp4",
                join(b.buildPreviewCommand(false)));
        b.setExtraAudioPath("m.mp3");
        // With music added, element 10 of the export array must be this graph. It mixes the clip's
        // sound, input 1, with the music, input 2, running to the longer of the two.
        assertEquals("[1:a][2:a]amix=inputs=2:duration=longest:dropout_transition=0[a]", b.buildExportCommand()[10]);
        b.setVideoOutputPath("v.mp4");
        b.setAudioOutputPath("a.aac");
        // Audio concat takes only the clips with sound as inputs, here one, and cuts to 3 seconds;
        // the music is not among its inputs.
        assertEquals("-y -i a.mp4 -filter_complex [0:a]concat=n=1:v=0:a=1[a] -map [a] -t 3.000 -c:a aac -b:a 128k a.aac",
                join(b.buildAudioConcatCommand()));
        // Once a video output path is set, the export writes video only, maps just 0:v and drops
        // audio with -an, leaving sound to the separate audio file.
        assertEquals("-y -i grid.mp4 -map 0:v -c:v libx264 -preset ultrafast -pix_fmt yuv420p -an -t 3.000 v.mp4",
                join(b.buildExportCommand()));
    }

    /** Played in sequence, a silent clip's length of silence keeps the later clips' sound in step with their video. */
    @Test
    public void aSilentClipBeforeOneWithSoundIsPaddedWithSilence() {
        FfmpegCommandBuilder b = new FfmpegCommandBuilder();
        VideoClip mute = new VideoClip(), loud = new VideoClip();
        mute.path = "b.mp4";
        mute.duration = 2f;
        loud.path = "a.mp4";
        loud.hasAudio = true;
        b.addClip(mute);
        b.addClip(loud);
        b.setDuration(3f);
        b.setAudioOutputPath("a.aac");
        // The silent first clip becomes a 2 second anullsrc input at 44100 Hz stereo, matching its
        // duration, so concat starts the second clip's sound at 2 seconds.
        assertEquals("-y -f lavfi -t 2.000 -i anullsrc=r=44100:cl=stereo -i a.mp4 -filter_complex [0:a][1:a]concat=n=2:v=0:a=1[a] -map [a] -t 3.000 -c:a aac -b:a 128k a.aac",
                join(b.buildAudioConcatCommand()));
    }

    /** A grid picture input: each clip, trimmed, covers its cell (or, not fit, shows whole in it) under the picture; played in sequence, each starts after the one before. */
    @Test
    public void clipsWithCellsAreLaidUnderTheGridPicture() {
        FfmpegCommandBuilder b = new FfmpegCommandBuilder();
        VideoClip a = new VideoClip(), c = new VideoClip();
        a.path = "a.mp4";
        a.startTimeMs = 500;
        a.duration = 2f;
        a.hasAudio = true;
        a.cell = new android.graphics.Rect(0, 0, 40, 30);
        c.path = "c.mp4";
        c.duration = 1f;
        c.cell = new android.graphics.Rect(40, 0, 80, 30);
        c.fit = false;
        b.addClip(a);
        b.addClip(c);
        b.setInputPath("grid.png");
        b.setOutputPath("out.mp4");
        b.setDuration(2.5f);
        // The picture is looped for the 2.5 s total, and each clip input gets its start (500 ms as
        // 0.500) and duration. The graph splits the picture into a foreground and a background
        // filled black by drawbox. It lays each clip at its cell's left and top, then puts the
        // picture back on top, so clips show where the picture is transparent. The fit clip is
        // scaled up and cropped to 40x30; the other is scaled down to even sides and padded to the
        // centre. In preview every clip starts at 0.
        assertEquals("-y -loop 1 -t 2.500 -i grid.png -ss 0.500 -t 2.000 -i a.mp4 -ss 0.000 -t 1.000 -i c.mp4 -filter_complex "
                + "[0:v]split[fg][bg];[bg]drawbox=c=black:t=fill[v0];"
                + "[1:v]scale=40:30:force_original_aspect_ratio=increase,crop=40:30,setpts=PTS-STARTPTS+0.000/TB[c1];[v0][c1]overlay=0:0[v1];"
                + "[2:v]scale=40:30:force_original_aspect_ratio=decrease:force_divisible_by=2,pad=40:30:-1:-1,setpts=PTS-STARTPTS+0.000/TB[c2];[v1][c2]overlay=40:0[v2];"
                + "[v2][fg]overlay[v];[1:a]amix=inputs=1:duration=longest:dropout_transition=0[a] -map [v] -map [a] "
                + "-c:v libx264 -preset ultrafast -pix_fmt yuv420p -c:a aac -b:a 128k -t 2.500 out.mp4",
                join(b.buildPreviewCommand(false)));
        b.setVideoOutputPath("v.mp4");
        String sequential = join(b.buildExportCommand());
        // In export the clips play one after another, so c starts at 2.000, after a's 2 seconds,
        // and the video file again carries no audio.
        assertTrue(sequential.contains("setpts=PTS-STARTPTS+2.000/TB[c2]") && sequential.endsWith("-an -t 2.500 v.mp4"));
    }

    @Test
    public void musicReplacesSoundWhenMuted() {
        FfmpegCommandBuilder b = new FfmpegCommandBuilder();
        // With the last argument false, the video's own sound is not mapped. Only the music is
        // used, read from 2.5 seconds in, and the video stream is copied without re-encoding.
        assertEquals("-y -i v.mp4 -ss 2.500 -i m.mp3 -map 0:v -map 1:a -c:v copy -c:a aac -b:a 128k o.mp4",
                join(b.buildAudioMixCommand("v.mp4", "m.mp3", 2.5f, "o.mp4", false)));
    }
}
