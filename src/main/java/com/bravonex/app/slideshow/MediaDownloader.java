/*
 * Streams a URL into a local file on an io thread with OkHttp and Okio and reports progress as
 * percent integers through a Flowable. download starts at once, and downloadDelayed waits the
 * given number of seconds before starting. The two writer methods have the same body. Any existing
 * file at the path is deleted first, failures arrive through onError, and a finished copy emits
 * 100 and then completes.
 */
package com.bravonex.app.slideshow;

import com.bravonex.baselib.http.HttpClientProvider;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class MediaDownloader {

    /**
     * DROP backpressure discards progress values the subscriber hasn't requested instead of
     * buffering them.
     */
    public Flowable<Integer> download(String url, String filePath) {
        return Flowable.<Integer>create(e -> writeFile(url, filePath, e), BackpressureStrategy.DROP)
                .subscribeOn(Schedulers.io());
    }

    private static void writeFile(String url, String filePath, FlowableEmitter<Integer> e) throws Exception {
        OkHttpClient okHttpClient = HttpClientProvider.getInstance().getClient();
        Request request = new Request.Builder().url(url).build();

        File f = new File(filePath);
        if (f.exists()) {
            f.delete();
        }

        Response response = null;
        try {
            response = okHttpClient.newCall(request).execute();
            // A non-success HTTP status becomes an IOException and reaches the subscriber through
            // the catch as onError.
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code());
            }

            ResponseBody body = response.body();
            if (body == null) {
                return;
            }
            long totalBytes = body.contentLength();

            BufferedSource source = body.source();
            BufferedSink sink = Okio.buffer(Okio.sink(f));

            long hasRead = 0;
            long bytesRead = -1;
            int preProgress = 0;
            // copy in 2048-byte chunks and report the progress in percent
            while ((bytesRead = source.read(sink.buffer(), 2048)) != -1) {
                sink.emitCompleteSegments();
                hasRead += bytesRead;
                // The value emitted is the previous chunk's percent, and only when it changed or
                // is still 0, and only if it is a multiple of 5 or at most 5. For example, chunks
                // giving 0, 2, 7, 10, 12 emit 0, 0, 2, then 10 when 12 arrives; 7 is skipped.
                final int progress = (int) ((hasRead * 100) / totalBytes);
                if (preProgress == 0 || preProgress != progress) {
                    if (preProgress % 5 == 0 || preProgress >= 0 && preProgress <= 5) {
                        e.onNext(preProgress);
                    }
                }
                preProgress = progress;
            }
            sink.writeAll(source);
            // The flush writes any bytes still buffered in the sink before both streams are
            // closed.
            sink.flush();
            sink.close();
            source.close();

            // 100 is always emitted after the copy, whatever percent was last reported.
            e.onNext(100);
        } catch (Exception ex) {
            // The return after onError keeps onComplete from following an error.
            e.onError(ex);
            return;
        } finally {
            // The response is closed on every path, and a failure while closing it is ignored.
            if (response != null) {
                try {
                    response.close();
                } catch (Exception e2) {
                }
            }
        }

        e.onComplete();
    }

    /**
     * The delay timer runs on the io scheduler before subscribing; after that the behaviour is the
     * same as download.
     */
    public Flowable<Integer> downloadDelayed(String url, String filePath, int delaySeconds) {
        return Flowable.<Integer>create(e -> writeFileAsync(url, filePath, e), BackpressureStrategy.DROP)
                .delaySubscription(delaySeconds, TimeUnit.SECONDS, Schedulers.io())
                .subscribeOn(Schedulers.io());
    }

    private static void writeFileAsync(String url, String filePath, FlowableEmitter<Integer> e) throws Exception {
        OkHttpClient okHttpClient = HttpClientProvider.getInstance().getClient();
        Request request = new Request.Builder().url(url).build();

        File f = new File(filePath);
        if (f.exists()) {
            f.delete();
        }

        Response response = null;
        try {
            response = okHttpClient.newCall(request).execute();
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code());
            }

            ResponseBody body = response.body();
            if (body == null) {
                return;
            }
            long totalBytes = body.contentLength();

            BufferedSource source = body.source();
            BufferedSink sink = Okio.buffer(Okio.sink(f));

            long hasRead = 0;
            long bytesRead = -1;
            int preProgress = 0;
            // Same chunked copy and progress rule as writeFile: the previous percent is emitted
            // when it changed or is 0, if it is a multiple of 5 or at most 5.
            while ((bytesRead = source.read(sink.buffer(), 2048)) != -1) {
                sink.emitCompleteSegments();
                hasRead += bytesRead;
                final int progress = (int) ((hasRead * 100) / totalBytes);
                if (preProgress == 0 || preProgress != progress) {
                    if (preProgress % 5 == 0 || preProgress >= 0 && preProgress <= 5) {
                        e.onNext(preProgress);
                    }
                }
                preProgress = progress;
            }
            sink.writeAll(source);
            sink.flush();
            sink.close();
            source.close();

            e.onNext(100);
        } catch (Exception ex) {
            e.onError(ex);
            return;
        } finally {
            if (response != null) {
                try {
                    response.close();
                } catch (Exception e2) {
                }
            }
        }

        e.onComplete();
    }
}
