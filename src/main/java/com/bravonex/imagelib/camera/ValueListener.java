/*
 * Receives integer scroll-state values from a grid and from a pager.
 */
package com.bravonex.imagelib.camera;

public interface ValueListener {
    void onGridScrollStateChanged(int value);

    void onPagerScrollStateChanged(int value);
}
