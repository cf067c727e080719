package com.bravonex.app.sns;

/** Result of an account-server call: the parsed result, or the server's error code (1 for a thrown error). */
public interface SnsCallback<T> {
    void onResult(T result);

    void onFailure(int code, Exception e);
}
