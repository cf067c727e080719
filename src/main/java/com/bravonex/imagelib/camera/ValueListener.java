package com.bravonex.imagelib.camera;

/**
 * Receives two independent integer value changes.
 */
public interface ValueListener {
    void onFirstValueChanged(int value);

    void onSecondValueChanged(int value);
}
