/*
 * Stand-in for com.bravonex.amf.NativeFFmpeg, the JNI entry of the app's own FFmpeg build (libamf.so,
 * not served). It hands the same argv to the ffmpeg program (Debian's package, /usr/bin/ffmpeg) and
 * passes each log line, progress lines included, to the listener; the result is ffmpeg's exit code.
 */
package com.bravonex.amf;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NativeFFmpeg {

    public interface FFmpegLogListener {
        void onLog(String line);
    }

    static String program() {
        String p = System.getenv("FFMPEG");
        return p != null ? p : "ffmpeg";
    }

    public int run(int argc, String[] argv, FFmpegLogListener listener) throws Exception {
        List<String> cmd = new ArrayList<>();
        cmd.add(program());
        cmd.add("-nostdin");
        cmd.addAll(Arrays.asList(argv).subList(1, argc));
        Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        try (InputStream in = process.getInputStream()) {
            StringBuilder line = new StringBuilder();
            int c;
            while ((c = in.read()) != -1) {
                if (c == '\n' || c == '\r') {
                    if (line.length() > 0 && listener != null) listener.onLog(line.toString());
                    line.setLength(0);
                } else {
                    line.append((char) c);
                }
            }
            if (line.length() > 0 && listener != null) listener.onLog(line.toString());
        }
        return process.waitFor();
    }
}
