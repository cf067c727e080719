/*
 * Records its construction time and passes it to the three-argument onSuccess and onError, which
 * do nothing unless overridden; subclasses must implement onProgress.
 */
package com.bravonex.baselib.resources;

public abstract class ResourceCallback<T> implements ResourceCallback2<T> {

    private long creationTime;

    public ResourceCallback() {
        creationTime = System.currentTimeMillis();
    }

    @Override
    public void onSuccess(T resource) {
        onSuccess(resource, creationTime);
    }
    @Override
    public void onError(int code, Exception exception) {
        onError(code, exception, creationTime);
    }
    @Override
    public void onFinish() {}
    public void onError(int code, Exception e, long creationTime) { }
    public void onSuccess(T resource, long creationTime) { }

    public abstract void onProgress(int progress);
}
