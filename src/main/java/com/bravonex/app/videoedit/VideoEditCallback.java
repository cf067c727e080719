/*
 * Generic callback interface declaring one no-argument completion method, onDone.
 */
package com.bravonex.app.videoedit;

public interface VideoEditCallback<T> {
    void onDone();
}
