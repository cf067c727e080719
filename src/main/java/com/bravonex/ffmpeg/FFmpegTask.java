/*
 * Tracks one running command through a volatile flag that starts true. watch wraps the caller's
 * observer so that completion or an error clears the flag. cancel clears it and also cancels the
 * client, if one was set.
 */
package com.bravonex.ffmpeg;

import com.bravonex.baselib.DisposableObserverBase;

/** One command running in AMFService; finished once its observer got completion or an error. */
public class FFmpegTask implements FfmpegTask {
    private AMFServiceClient client;
    private volatile boolean running = true;

    /**
     * The wrapper passes every call straight on, clearing running first so the observer already
     * sees the task as finished.
     */
    DisposableObserverBase<String> watch(final DisposableObserverBase<String> observer) {
        return new DisposableObserverBase<String>() {
            @Override
            public void onStart() {
                observer.onStart();
            }

            @Override
            public void onNext(String s) {
                observer.onNext(s);
            }

            @Override
            public void onError(Throwable e) {
                running = false;
                observer.onError(e);
            }

            @Override
            public void onComplete() {
                running = false;
                observer.onComplete();
            }
        };
    }

    void setClient(AMFServiceClient client) {
        this.client = client;
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public void cancel() {
        running = false;
        if (client != null) client.cancel();
    }
}
