package com.bravonex.ffmpeg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.bravonex.baselib.DisposableObserverBase;
import com.bravonex.videolib.util.VideoLimits;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class FFmpegEngineTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    static String run(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new Scanner(p.getInputStream()).useDelimiter("\\A").next();
        assertEquals(out, 0, p.waitFor());
        return out.trim();
    }

    static float duration(File f) throws Exception {
        return Float.parseFloat(run("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", f.getPath()));
    }

    class Result extends DisposableObserverBase<String> {
        final List<String> progress = new ArrayList<>();
        boolean done;
        Throwable error;

        @Override public void onNext(String s) { progress.add(s); }
        @Override public void onError(Throwable e) { error = e; done = true; }
        @Override public void onComplete() { done = true; }

        void await() throws InterruptedException {
            for (int i = 0; i < 600 && !done; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            assertTrue("ffmpeg did not finish", done);
        }
    }

    @Before
    public void bindEngine() {
        Application app = RuntimeEnvironment.getApplication();
        AMFService service = Robolectric.buildService(AMFService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AMFService.class), service.onBind(null));
    }

    @Test
    public void trimThroughTheServiceGivesAShorterClip() throws Exception {
        File in = tmp.newFile("clip.mp4"), out = new File(tmp.getRoot(), "cut.mp4");
        run("ffmpeg", "-y", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=25", "-f", "lavfi", "-i", "sine=frequency=440",
                "-t", "3", "-pix_fmt", "yuv420p", "-c:a", "aac", in.getPath());
        String[] cmd = new FfmpegCommandBuilder().buildTrimVideoCommand(in.getPath(), VideoLimits.formatTime(500), "1.5", out.getPath());
        Result r = new Result();
        assertNotNull(FFmpegManager.getInstance().runCommandWithTimeout(cmd, r, 1));
        r.await();
        assertNull(r.error);
        assertTrue(r.progress.get(0).startsWith("frame="));
        assertEquals(1.5f, duration(out), 0.1f);
    }

    @Test
    public void aFailedRunReportsTheExitCode() throws Exception {
        Result r = new Result();
        FFmpegManager.getInstance().runCommandDefault(new String[]{"-i", new File(tmp.getRoot(), "none.mp4").getPath(), "x.mp4"}, r);
        r.await();
        assertEquals("ffmpeg result: 1", r.error.getMessage());
    }

    /** A run that prints no progress for 3 s, given a 1 s timeout, ends in a timeout error. */
    @Test
    public void theCallersTimeoutReachesTheService() throws Exception {
        Result r = new Result();
        new FFmpegManager2(RuntimeEnvironment.getApplication()).run(
                new String[]{"-re", "-f", "lavfi", "-i", "anullsrc", "-t", "3", "-nostats", "-f", "null", "-"}, r, 1);
        r.await();
        assertTrue(String.valueOf(r.error), String.valueOf(r.error).contains("did not signal an event for 1 seconds"));
    }

    @Test
    public void aStillGridImageBecomesAnEvenSizedMp4OfItsDuration() throws Exception {
        File png = new File(tmp.getRoot(), "grid.png"), out = new File(tmp.getRoot(), "grid.mp4");
        run("ffmpeg", "-y", "-f", "lavfi", "-i", "color=c=red:s=101x75", "-frames:v", "1", png.getPath());
        FfmpegCommandBuilder b = new FfmpegCommandBuilder();
        b.setInput(png.getPath());
        b.setOutput(out.getPath());
        b.setDuration(3f);
        b.setDefaultOptions();
        Result r = new Result();
        FFmpegManager.getInstance().createGifVideo(b, r, true, 1);
        r.await();
        assertNull(r.error);
        assertEquals(3f, duration(out), 0.1f);
        assertEquals("100,74,25/1", run("ffprobe", "-v", "error", "-select_streams", "v", "-show_entries",
                "stream=width,height,r_frame_rate", "-of", "csv=p=0", out.getPath()));
    }
}
