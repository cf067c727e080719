/*
 * Runs one FFmpeg command array through the native runner on an RxJava io thread and delivers the
 * results to the given observer on the Android main thread. Log lines starting with "frame=" or
 * "size=" become onNext items; a line starting with "Audio encoding failed", or a non-zero native
 * result, becomes onError; a result of 0 completes. A timeout in seconds bounds the wait between
 * events.
 */
package com.bravonex.ffmpeg;

import android.text.TextUtils;

import com.bravonex.amf.NativeFFmpeg;
import com.bravonex.baselib.DisposableObserverBase;
import com.bravonex.baselib.util.AppLog;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

public class FFmpegRunner {

    private NativeFFmpeg nativeRunner;
    private Disposable disposable;

    public FFmpegRunner(){
        nativeRunner = new NativeFFmpeg();
    }

    public void execute(final String[] commands, DisposableObserverBase<String> observer, int timeoutInSecond){
        // Calling execute again on the same runner disposes the previous subscription before
        // starting the new one.
        if (disposable != null && !disposable.isDisposed()){
            disposable.dispose();
        }
        // timeout counts from subscription and restarts at every item, so with 30 seconds a run
        // lasts as long as progress lines arrive less than 30 seconds apart.
        disposable = Observable.create((ObservableOnSubscribe<String>) emitter ->
                FFmpegRunner.this.runCommand(commands, emitter))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .timeout(timeoutInSecond, TimeUnit.SECONDS)
                .subscribeWith(observer);
    }

    private void runCommand(final String[] commands, ObservableEmitter<String> emitter) throws Exception{
        // reported when FFmpeg did not return a result
        int result = -1000;
        try {
            // The result is compared with 0 only after run returns, and the listener gets each log
            // line while the command runs.
            result = nativeRunner.run(commands.length, commands, new NativeFFmpeg.FFmpegLogListener() {
                @Override
                public void onLog(String line) {
                    if(!TextUtils.isEmpty(line) && (line.startsWith("frame=")
                            || line.startsWith("size="))){
                        emitter.onNext(line);
                    }else if (!TextUtils.isEmpty(line) && line.startsWith("Audio encoding failed")
                            && !emitter.isDisposed()){
                        // The disposed check keeps a second error from being emitted; once an
                        // error is out, the emitter ignores further items and the finally block
                        // emits nothing more.
                        emitter.onError(new Exception("Audio encoding failed"));
                    }

                }
            });
        } catch (Exception e) {
            // The exception is only logged; result keeps its initial value, so the finally block
            // reports "ffmpeg result: -1000".
            AppLog.error("[execute] Error running FFmpeg", e);
        } finally {
            if (result == 0) {
                emitter.onComplete();
            } else if (!emitter.isDisposed()) {
                emitter.onError(new RuntimeException("ffmpeg result: " + result));
            }
        }

    }
}
