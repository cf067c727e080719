/*
 * Collects paths, clips, overlays and a duration through setters, and each build method turns that
 * state into an ffmpeg argument array. The export runs in three steps that share the intermediate
 * paths. buildExportCommand writes the silent grid video, buildAudioConcatCommand writes the
 * clips' joined sound, and buildMuxCommand combines both with the music. The trim and slideshow
 * builders use only their arguments, and buildAudioMixCommand adds only the duration. Every
 * command starts with -y, so an existing output file is overwritten.
 */
package com.bravonex.ffmpeg;

import android.text.TextUtils;

import com.bravonex.videolib.util.VideoClip;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Builds the ffmpeg argument lists (without the leading "ffmpeg") for the video grid, the trims and
 * the music mix. The grid's input is either a video that already shows the clips, or the grid
 * picture with the clips' cells left clear, under which the clips are laid.
 */
public class FfmpegCommandBuilder {
    /**
     * ultrafast trades file size for encoding speed; yuv420p is the pixel format most players
     * decode.
     */
    private static final String[] VIDEO_CODEC = {"-c:v", "libx264", "-preset", "ultrafast", "-pix_fmt", "yuv420p"};
    private static final String[] AUDIO_CODEC = {"-c:a", "aac", "-b:a", "128k"};

    private final List<VideoClip> clips = new ArrayList<>();
    private final List<OverlayItem> overlays = new ArrayList<>();
    private String inputPath;
    private String outputPath;
    private String videoOutputPath;
    private String audioOutputPath;
    private String extraAudioPath;
    /**
     * Given in seconds; it is the -t limit of the output in every grid, export and mux command.
     */
    private float duration;
    private boolean defaultOptions;

    public void setInputPath(String path) { inputPath = path; }
    public void setInput(String path) { inputPath = path; }
    public void setOutputPath(String path) { outputPath = path; }
    public void setOutput(String path) { outputPath = path; }
    public String getOutputPath() { return outputPath; }
    public void setVideoOutputPath(String path) { videoOutputPath = path; }
    public void setAudioOutputPath(String path) { audioOutputPath = path; }
    public void setExtraAudioPath(String path) { extraAudioPath = path; }
    public void setDuration(float seconds) { duration = seconds; }
    public float getDuration() { return duration; }
    public void addClip(VideoClip clip) { if (clip != null) clips.add(clip); }
    public void clearOverlays() { overlays.clear(); }
    public void addOverlays(List<OverlayItem> items) { overlays.addAll(items); }
    public void setOverlays(List<OverlayItem> items) { overlays.clear(); overlays.addAll(items); }
    public List<OverlayItem> getOverlays() { return overlays; }

    /** Even output size and a constant frame rate, which the players of the share targets want. */
    public void setDefaultOptions() { defaultOptions = true; }

    /**
     * gif: the input is a still or animated grid image, looped for the duration, without sound.
     * Otherwise the grid video goes straight to the output with its clips' sound and the music mixed in.
     */
    public String[] buildPreviewCommand(boolean gif) {
        if (!gif) return buildGridCommand(outputPath, true);
        // -stream_loop -1 repeats the image without end, and -t cuts the output to the duration.
        List<String> c = new ArrayList<>(Arrays.asList("-y", "-stream_loop", "-1", "-i", inputPath, "-t", seconds(duration)));
        // trunc(iw/2)*2 rounds each side down to an even number: 1081 x 721 becomes 1080 x 720.
        if (defaultOptions) c.addAll(Arrays.asList("-r", "25", "-vf", "scale=trunc(iw/2)*2:trunc(ih/2)*2"));
        c.addAll(Arrays.asList(VIDEO_CODEC));
        c.add("-an");
        c.add(outputPath);
        return c.toArray(new String[0]);
    }

    /** Clips played one after another: the grid video alone to the intermediate video path. */
    public String[] buildExportCommand() {
        // Without an intermediate video path, the full grid command with sound goes straight to
        // the output.
        if (TextUtils.isEmpty(videoOutputPath)) return buildGridCommand(outputPath, true);
        return buildGridCommand(videoOutputPath, false);
    }

    /** The clips' sound one after another into the intermediate audio path. */
    public String[] buildAudioConcatCommand() {
        List<String> c = new ArrayList<>(Arrays.asList("-y"));
        StringBuilder f = new StringBuilder();
        int n = 0, last = -1;
        // A silent clip is padded with silence only when a clip with sound follows it.
        for (int i = 0; i < clips.size(); i++) if (clips.get(i).hasAudio) last = i;
        for (VideoClip clip : clips.subList(0, last + 1)) {
            // -f lavfi makes the next -i a generated silence source, cut by -t to the clip's
            // length.
            if (!clip.hasAudio) c.addAll(Arrays.asList("-f", "lavfi", "-t", seconds(clip.duration)));
            c.add("-i");
            c.add(clip.hasAudio ? clip.path : "anullsrc=r=44100:cl=stereo");
            f.append('[').append(n++).append(":a]");
        }
        // With no sound at all, one endless silent source is the only input, and the -t below
        // bounds it.
        if (n == 0) {
            c.addAll(Arrays.asList("-f", "lavfi", "-i", "anullsrc=r=44100:cl=stereo"));
        } else {
            c.add("-filter_complex");
            c.add(f + "concat=n=" + n + ":v=0:a=1[a]");
            c.add("-map");
            c.add("[a]");
        }
        c.addAll(Arrays.asList("-t", seconds(duration)));
        c.addAll(Arrays.asList(AUDIO_CODEC));
        c.add(audioOutputPath);
        return c.toArray(new String[0]);
    }

    /** The intermediate video with the concatenated sound and the music, into the output path. */
    public String[] buildMuxCommand() {
        // Input 0 is the intermediate video and input 1 its joined sound; the music, when given,
        // is input 2.
        List<String> c = new ArrayList<>(Arrays.asList("-y", "-i", videoOutputPath, "-i", audioOutputPath));
        boolean music = !TextUtils.isEmpty(extraAudioPath);
        if (music) {
            // duration=first keeps the mix as long as the joined sound, so the music does not
            // lengthen it.
            c.addAll(Arrays.asList("-i", extraAudioPath, "-filter_complex",
                    "[1:a][2:a]amix=inputs=2:duration=first:dropout_transition=0[a]", "-map", "0:v", "-map", "[a]"));
        } else {
            c.addAll(Arrays.asList("-map", "0:v", "-map", "1:a"));
        }
        // The video stream is copied rather than encoded again, since the export step already
        // encoded it with libx264.
        c.addAll(Arrays.asList("-c:v", "copy"));
        c.addAll(Arrays.asList(AUDIO_CODEC));
        c.addAll(Arrays.asList("-t", seconds(duration), outputPath));
        return c.toArray(new String[0]);
    }

    public String[] buildTrimVideoCommand(String input, String start, String durationSec, String output) {
        // -ss before -i seeks in the input, so start is measured in the source file; both streams
        // are re-encoded.
        List<String> c = new ArrayList<>(Arrays.asList("-y", "-ss", start, "-i", input, "-t", durationSec));
        c.addAll(Arrays.asList(VIDEO_CODEC));
        c.addAll(Arrays.asList(AUDIO_CODEC));
        c.add(output);
        return c.toArray(new String[0]);
    }

    public String[] buildTrimAudioCommand(String start, String input, String output, String durationSec) {
        // -vn drops the picture and the sound is copied as it is, so the output container must
        // accept the input's audio codec.
        return new String[]{"-y", "-ss", start, "-i", input, "-t", durationSec, "-vn", "-c:a", "copy", output};
    }

    /**
     * The edited video with the music from musicStartSec on; keepOriginal mixes the video's own
     * sound under the music, otherwise the music replaces it.
     */
    public String[] buildAudioMixCommand(String video, String audio, float musicStartSec, String output, boolean keepOriginal) {
        // -ss sits before the second -i, so it shifts only the music: with musicStartSec 12.5, the
        // mix begins at the music's 12.500 s mark.
        List<String> c = new ArrayList<>(Arrays.asList("-y", "-i", video, "-ss", seconds(musicStartSec), "-i", audio));
        if (keepOriginal) {
            c.addAll(Arrays.asList("-filter_complex", "[0:a][1:a]amix=inputs=2:duration=first:dropout_transition=0[a]", "-map", "0:v", "-map", "[a]"));
        } else {
            c.addAll(Arrays.asList("-map", "0:v", "-map", "1:a"));
        }
        c.addAll(Arrays.asList("-c:v", "copy"));
        c.addAll(Arrays.asList(AUDIO_CODEC));
        // With a duration of 0 or less, no -t is added and the output length is left to ffmpeg.
        if (duration > 0) c.addAll(Arrays.asList("-t", seconds(duration)));
        c.add(output);
        return c.toArray(new String[0]);
    }

    /** The grid video; withSound mixes the clips that have sound and the music. */
    private String[] buildGridCommand(String output, boolean withSound) {
        // The checks run in order: a cell on the first clip wins, even when overlays exist, and
        // the GIF layout needs no clips at all.
        if (!clips.isEmpty() && clips.get(0).cell != null) return buildCellsCommand(output, withSound);
        if (clips.isEmpty() && !overlays.isEmpty()) return buildGifsCommand(output);
        List<String> c = new ArrayList<>(Arrays.asList("-y", "-i", inputPath));
        StringBuilder f = new StringBuilder();
        int n = 0;
        if (withSound) {
            for (VideoClip clip : clips) {
                if (clip.hasAudio) {
                    c.add("-i");
                    c.add(clip.path);
                    // Input 0 is the grid, so sound inputs are numbered from 1. Two clips with
                    // sound plus music make [1:a][2:a][3:a] and n = 3.
                    f.append('[').append(++n).append(":a]");
                }
            }
            if (!TextUtils.isEmpty(extraAudioPath)) {
                c.add("-i");
                c.add(extraAudioPath);
                f.append('[').append(++n).append(":a]");
            }
        }
        c.addAll(Arrays.asList("-map", "0:v"));
        // One sound input is mapped as it is; two or more go through amix with duration=longest,
        // and -t then cuts the result to the duration.
        if (n == 1) {
            c.addAll(Arrays.asList("-map", "1:a"));
        } else if (n > 1) {
            c.addAll(Arrays.asList("-filter_complex", f + "amix=inputs=" + n + ":duration=longest:dropout_transition=0[a]", "-map", "[a]"));
        }
        c.addAll(Arrays.asList(VIDEO_CODEC));
        if (n > 0) c.addAll(Arrays.asList(AUDIO_CODEC));
        else c.add("-an");
        c.addAll(Arrays.asList("-t", seconds(duration), output));
        return c.toArray(new String[0]);
    }

    /**
     * The input is the grid picture with its clip cells left clear: on a black ground each clip,
     * trimmed and scaled to cover its cell (or, not fit, to show whole in it), plays under the picture; without sound (the clips
     * played one after another) each starts when the one before ends.
     */
    private String[] buildCellsCommand(String output, boolean withSound) {
        // -loop 1 repeats the still grid picture as a video stream for the duration.
        List<String> c = new ArrayList<>(Arrays.asList("-y", "-loop", "1", "-t", seconds(duration), "-i", inputPath));
        // The picture is split: [fg] is laid on top at the end, and [bg] is filled black to form
        // the ground [v0] that the clips are overlaid onto.
        StringBuilder f = new StringBuilder("[0:v]split[fg][bg];[bg]drawbox=c=black:t=fill[v0]"), a = new StringBuilder();
        int n = 0, sounds = 0;
        float start = 0;
        for (VideoClip clip : clips) {
            // Input seeking applies the clip's trim start. Clip i becomes input i, since input 0
            // is the picture.
            c.addAll(Arrays.asList("-ss", seconds(clip.startTimeMs / 1000f), "-t", seconds(clip.duration), "-i", clip.path));
            int w = clip.cell.width(), h = clip.cell.height();
            // pad rounds an odd side down to even (yuv420p): the clip scaled whole keeps even sides to fit in it.
            String size = clip.fit ? "increase,crop=" + w + ":" + h : "decrease:force_divisible_by=2,pad=" + w + ":" + h + ":-1:-1";
            StringBuilder turn = new StringBuilder();
            // Each step of 90 in rotation adds one transpose=1, a 90-degree clockwise turn, so 180
            // gives two.
            for (int r = 0; r < clip.rotation; r += 90) turn.append("transpose=1,");
            // setpts moves the clip to begin at start seconds. Each overlay builds on the previous
            // label: clip n turns [v(n-1)] into [vn] at its cell's top-left corner.
            f.append(String.format(Locale.US, ";[%d:v]%sscale=%d:%d:force_original_aspect_ratio=%s,setpts=PTS-STARTPTS+%s/TB[c%d];[v%d][c%d]overlay=%d:%d[v%d]",
                    ++n, turn, w, h, size, seconds(start), n, n - 1, n, clip.cell.left, clip.cell.top, n));
            // Without sound, clips of 3 s and 2 s start at 0.000 and 3.000; with sound, every clip
            // starts at 0.
            if (!withSound) start += clip.duration;
            if (withSound && clip.hasAudio) {
                a.append('[').append(n).append(":a]");
                sounds++;
            }
        }
        if (withSound && !TextUtils.isEmpty(extraAudioPath)) {
            c.addAll(Arrays.asList("-i", extraAudioPath));
            // The music's input index follows the last clip, so with three clips it is [4:a].
            a.append('[').append(++n).append(":a]");
            sounds++;
        }
        // The last clip label is v plus the clip count; the picture goes over it so that its clear
        // cells show the clips.
        f.append(";[v").append(clips.size()).append("][fg]overlay[v]");
        if (sounds > 0) f.append(';').append(a).append("amix=inputs=").append(sounds).append(":duration=longest:dropout_transition=0[a]");
        c.addAll(Arrays.asList("-filter_complex", f.toString(), "-map", "[v]"));
        if (sounds > 0) c.addAll(Arrays.asList("-map", "[a]"));
        c.addAll(Arrays.asList(VIDEO_CODEC));
        if (sounds > 0) c.addAll(Arrays.asList(AUDIO_CODEC));
        else c.add("-an");
        c.addAll(Arrays.asList("-t", seconds(duration), output));
        return c.toArray(new String[0]);
    }

    /**
     * The slideshow: each photo, fitted into a width x height frame, shows for clipMs, one after
     * another; with an xfade transition each but the last runs on by its length so the total stays
     * photos x clipMs. The music, from musicStartSec on, plays under it.
     */
    public String[] buildSlideshowCommand(List<String> photos, int clipMs, int width, int height, String transition,
                                          String music, float musicStartSec, String output) {
        // The fade is half a clip, at most 0.5 s: 2000 ms gives 0.5 and 600 ms gives 0.3. With no
        // transition it is 0.
        float clip = clipMs / 1000f, fade = transition == null ? 0 : Math.min(0.5f, clip / 2);
        List<String> c = new ArrayList<>(Arrays.asList("-y"));
        StringBuilder f = new StringBuilder();
        for (int i = 0; i < photos.size(); i++) {
            // With a fade of 0.5 and clips of 2 s, three photos last 2.5, 2.5 and 2.0 s.
            c.addAll(Arrays.asList("-loop", "1", "-t", seconds(i < photos.size() - 1 ? clip + fade : clip), "-i", photos.get(i)));
            // Each photo is fitted and padded centred into the frame, with square pixels, 25 fps
            // and yuv420p, since xfade and concat need inputs that match in these.
            f.append(String.format(Locale.US, "[%d:v]scale=%d:%d:force_original_aspect_ratio=decrease,pad=%d:%d:-1:-1,setsar=1,fps=25,format=yuv420p[p%d];",
                    i, width, height, width, height, i));
        }
        String last = "[p0]";
        for (int i = 1; i < photos.size() && transition != null; i++) {
            // Offsets of i * clip chain the fades: for the three photos above they are 2.000 and
            // 4.000, and the output ends at 4.0 + 2.0 = 6 s.
            f.append(String.format(Locale.US, "%s[p%d]xfade=transition=%s:duration=%s:offset=%s[x%d];",
                    last, i, transition, seconds(fade), seconds(i * clip), i));
            last = "[x" + i + "]";
        }
        if (transition == null) {
            for (int i = 0; i < photos.size(); i++) f.append("[p").append(i).append(']');
            f.append("concat=n=").append(photos.size()).append(":v=1:a=0[v]");
        } else {
            // null only relabels the final chained stream as [v]; with one photo that stream is
            // [p0].
            f.append(last).append("null[v]");
        }
        if (!TextUtils.isEmpty(music)) c.addAll(Arrays.asList("-ss", seconds(musicStartSec), "-i", music));
        c.addAll(Arrays.asList("-filter_complex", f.toString(), "-map", "[v]"));
        // The photos take inputs 0 to size - 1, so the music is input size.
        if (!TextUtils.isEmpty(music)) c.addAll(Arrays.asList("-map", photos.size() + ":a"));
        c.addAll(Arrays.asList(VIDEO_CODEC));
        if (!TextUtils.isEmpty(music)) c.addAll(Arrays.asList(AUDIO_CODEC));
        else c.add("-an");
        c.addAll(Arrays.asList("-t", seconds(photos.size() * clip), output));
        return c.toArray(new String[0]);
    }

    /** The input is the grid picture: looped for the duration, with each GIF overlay (looped too) scaled to its place on it; without sound. */
    private String[] buildGifsCommand(String output) {
        // GIF inputs follow the picture; each is repeated endlessly by -stream_loop -1 and cut by
        // the final -t.
        List<String> c = new ArrayList<>(Arrays.asList("-y", "-loop", "1", "-t", seconds(duration), "-i", inputPath));
        StringBuilder f = new StringBuilder("[0:v]null[v0]");
        int n = 0;
        for (OverlayItem gif : overlays) {
            c.addAll(Arrays.asList("-stream_loop", "-1", "-i", gif.path));
            // Each GIF is scaled to its item's width and height and overlaid at x, y onto the
            // previous label; the last label [vn] is the one mapped.
            f.append(String.format(Locale.US, ";[%d:v]scale=%d:%d[g%d];[v%d][g%d]overlay=%d:%d[v%d]",
                    ++n, gif.width, gif.height, n, n - 1, n, gif.x, gif.y, n));
        }
        c.addAll(Arrays.asList("-filter_complex", f.toString(), "-map", "[v" + n + "]"));
        c.addAll(Arrays.asList(VIDEO_CODEC));
        c.addAll(Arrays.asList("-an", "-t", seconds(duration), output));
        return c.toArray(new String[0]);
    }

    private static String seconds(float s) {
        // Locale.US keeps a dot as the decimal sign that ffmpeg expects, so 2.5 becomes 2.500
        // whatever the device locale.
        return String.format(Locale.US, "%.3f", s);
    }
}
