/*
 * Copies a boolean result stream into the manager's state field: 1 for true, 2 for false or any
 * error, with completion leaving it unchanged.
 */
package com.bravonex.ffmpeg;

import io.reactivex.observers.DisposableObserver;

class FFmpegStateObserver extends DisposableObserver<Boolean>{

    /**
     * Must be assigned before the first event arrives, since both onNext and onError dereference
     * it.
     */
    FFmpegManager manager ;
    @Override
    public void onNext(Boolean aBoolean) {
        handleResult(aBoolean);
    }

    public void handleResult(Boolean result){
        manager.state = result?1:2;
    }

    @Override
    public void onError(Throwable e) {
        manager.state = 2;
    }

    @Override
    public void onComplete() {

    }
}
