/*
 * Downloads url over HttpURLConnection into savePath + ".tmp" and moves it to savePath only after
 * the whole body has arrived. It then unzips it with ResourceFileUtils when asked and reports to
 * the listener. Progress is sent only when the whole percent changes. Cancelling sets a volatile
 * flag that the copy loop checks after each read, and from then on neither success nor failure is
 * reported. The flag never resets, so a retry builds a new object with the copy constructor.
 */
package com.bravonex.baselib.network;

import android.text.TextUtils;

import com.bravonex.baselib.resources.ResourceFileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads url to savePath on the thread that runs it, then unpacks the archive into decompressPath
 * when one is given. The listener hears progress in percent, and success with the final path.
 */
public class DownloadCallbacks implements Runnable {

    public interface DownloadListener {
        /**
         * The default success and failure methods forward to onComplete and onFailed, so an
         * implementer may override either pair; only onProgress must be written.
         */
        default void onSuccess(String path) {
            onComplete(path);
        }

        default void onFailure(int downloadedBytes, Exception e) {
            onFailed(downloadedBytes, e);
        }

        default void onComplete(String path) {
        }

        default void onFailed(int errorCode, Exception e) {
        }

        void onProgress(int percent);
    }

    private final String url;
    private final String savePath;
    private final String decompressPath;
    private final DownloadListener listener;
    private int connectTimeout = 15000;
    private int readTimeout = 15000;
    /**
     * cancel() writes this on any thread and the download loop reads it, hence volatile.
     */
    private volatile boolean cancelled;

    public DownloadCallbacks(String url, String savePath, String decompressPath, DownloadListener listener) {
        this.url = url;
        this.savePath = savePath;
        this.decompressPath = decompressPath;
        this.listener = listener;
    }

    /** A fresh download of the same file for the same listener, e.g. for a retry. */
    public DownloadCallbacks(DownloadCallbacks other) {
        // The timeouts are copied but the cancelled flag is not, so the copy starts as a live
        // download.
        this(other.url, other.savePath, other.decompressPath, other.listener);
        connectTimeout = other.connectTimeout;
        readTimeout = other.readTimeout;
    }

    public void setConnectTimeout(int millis) {
        connectTimeout = millis;
    }

    public void setReadTimeout(int millis) {
        readTimeout = millis;
    }

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void run() {
        int downloaded = 0;
        File target = new File(savePath);
        // Bytes go to the .tmp file first, so savePath never holds a partial download.
        File part = new File(savePath + ".tmp");
        HttpURLConnection connection = null;
        try {
            File dir = target.getParentFile();
            if (dir != null && !dir.exists() && !dir.mkdirs()) {
                throw new IOException("cannot create " + dir);
            }
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(readTimeout);
            int code = connection.getResponseCode();
            // Any status outside 200-299, such as 304 or 404, fails before a single byte is
            // written.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code);
            }
            // This is -1 when the server sends no length; percent then stays 0 and is reported
            // once.
            long total = connection.getContentLengthLong();
            int lastPercent = -1;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    if (cancelled) {
                        throw new IOException("cancelled");
                    }
                    out.write(buffer, 0, n);
                    downloaded += n;
                    // Multiplying in long keeps the product from overflowing. For example, 4096 of
                    // 8192 bytes gives 50.
                    int percent = total > 0 ? (int) (downloaded * 100L / total) : 0;
                    if (percent != lastPercent && listener != null) {
                        lastPercent = percent;
                        listener.onProgress(percent);
                    }
                }
            }
            // The old file is removed first, then the finished .tmp takes its name; if either step
            // fails it counts as a write error.
            if ((target.exists() && !target.delete()) || !part.renameTo(target)) {
                throw new IOException("cannot write " + target);
            }
            String result = savePath;
            // Unpacking is skipped when decompressPath is empty or equals savePath. When it runs,
            // the listener gets the unpack directory instead of the archive path.
            if (!TextUtils.isEmpty(decompressPath) && !decompressPath.equals(savePath)) {
                if (!ResourceFileUtils.unzip(savePath, decompressPath)) {
                    throw new IOException("cannot unpack " + savePath);
                }
                result = decompressPath;
            }
            if (!cancelled && listener != null) {
                listener.onSuccess(result);
            }
        } catch (Exception e) {
            // Every failure, including cancellation, removes the partial .tmp. An archive already
            // moved to savePath stays when only the unpacking failed.
            part.delete();
            if (!cancelled && listener != null) {
                listener.onFailure(downloaded, e);
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
