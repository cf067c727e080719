package com.bravonex.ffmpeg;

import android.text.TextUtils;

import com.bravonex.amf.NativeFFmpeg;
import com.bravonex.baselib.DisposableObserverBase;
import com.bravonex.baselib.util.AppLog;

import io.a.b.b_2;
import io.a.o;
import io.a.p;
import io.a.q;

import java.util.concurrent.TimeUnit;

/**
 * Runs native FFmpeg and turns its log output into progress events.
 */
public class FFmpegRunner {

    private NativeFFmpeg nativeRunner;
    private b_2 disposable;

    public FFmpegRunner(){
        nativeRunner = new NativeFFmpeg();
    }

    public void execute(final String[] commands, DisposableObserverBase<String> observer, int timeoutInSecond){
        // An earlier run started from this same instance is disposed before the next begins.
        if (disposable != null && !disposable.isDisposed()){
            disposable.dispose();
        }
        disposable = o.a((q<String>) emitter ->
                FFmpegRunner.this.runCommand(commands, emitter))
                .b(io.a.h.a_2.b())
                .a(io.a.a.b.a_2.a())
                .g(timeoutInSecond, TimeUnit.SECONDS)
                .c(observer);
    }

    private void runCommand(final String[] commands, p emitter) throws Exception{
        // reported when FFmpeg did not return a result
        int result = -1000;
        try {
            // Only lines starting with "frame=" or "size=" are forwarded as progress. "Audio
            // encoding failed" raises an error while the native run continues.
            result = nativeRunner.run(commands.length, commands, new NativeFFmpeg.FFmpegLogListener() {
                @Override
                public void onLog(String line) {
                    if(!TextUtils.isEmpty(line) && (line.startsWith("frame=")
                            || line.startsWith("size="))){
                        emitter.a(line);
                    }else if (!TextUtils.isEmpty(line) && line.startsWith("Audio encoding failed")){
                        emitter.a(new Exception("Audio encoding failed"));
                    }

                }
            });
        } catch (Exception e) {
            // Logged, not rethrown. The result stays -1000, so the finally block reports a
            // failure.
            AppLog.error("[execute] Error running FFmpeg", e);
        } finally {
            // Only exit code 0 completes. Any other code, for example -1000, becomes the error
            // "ffmpeg result: -1000".
            if (result == 0) {
                emitter.a();
            } else {
                emitter.a(new RuntimeException("ffmpeg result: " + result));
            }
        }

    }
}
