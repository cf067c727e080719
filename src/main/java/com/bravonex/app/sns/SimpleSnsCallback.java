package com.bravonex.app.sns;

/** SnsCallback whose callers override only what they need. */
public class SimpleSnsCallback<T> implements SnsCallback<T> {
    @Override
    public void onResult(T result) {
    }

    @Override
    public void onFailure(int code, Exception e) {
    }
}
