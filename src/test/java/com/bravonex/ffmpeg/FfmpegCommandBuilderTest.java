package com.bravonex.ffmpeg;

import static org.junit.Assert.assertEquals;

import com.bravonex.videolib.util.VideoClip;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FfmpegCommandBuilderTest {
    private static String join(String[] c) {
        return String.join(" ", Arrays.asList(c));
    }

    @Test
    public void trimSeeksBeforeTheInput() {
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
        assertEquals("-y -i grid.mp4 -i a.mp4 -map 0:v -map 1:a -c:v libx264 -preset ultrafast -pix_fmt yuv420p -c:a aac -b:a 128k -t 3.000 out.mp4",
                join(b.buildPreviewCommand(false)));
        b.setExtraAudioPath("m.mp3");
        assertEquals("[1:a][2:a]amix=inputs=2:duration=longest:dropout_transition=0[a]", b.buildExportCommand()[10]);
        b.setVideoOutputPath("v.mp4");
        b.setAudioOutputPath("a.aac");
        assertEquals("-y -i a.mp4 -filter_complex [0:a]concat=n=1:v=0:a=1[a] -map [a] -t 3.000 -c:a aac -b:a 128k a.aac",
                join(b.buildAudioConcatCommand()));
        assertEquals("-y -i grid.mp4 -map 0:v -c:v libx264 -preset ultrafast -pix_fmt yuv420p -an -t 3.000 v.mp4",
                join(b.buildExportCommand()));
    }

    @Test
    public void musicReplacesSoundWhenMuted() {
        FfmpegCommandBuilder b = new FfmpegCommandBuilder();
        assertEquals("-y -i v.mp4 -ss 2.500 -i m.mp3 -map 0:v -map 1:a -c:v copy -c:a aac -b:a 128k o.mp4",
                join(b.buildAudioMixCommand("v.mp4", "m.mp3", 2.5f, "o.mp4", false)));
    }
}
