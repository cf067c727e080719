/*
 * Single-method callback through which a dialog host reports cancellation.
 */
package com.bravonex.app.videoedit.activity;

public interface MainProcessCallback {
    void onCancelled();
}
