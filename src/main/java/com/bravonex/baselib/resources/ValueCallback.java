/*
 * Single-method callback that receives one result value of type T.
 */
package com.bravonex.baselib.resources;

public interface ValueCallback<T> {
    void onResult(T result);
}
