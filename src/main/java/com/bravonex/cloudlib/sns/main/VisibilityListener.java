/*
 * Host-side callback told whether the current main page is visible.
 */
package com.bravonex.cloudlib.sns.main;

public interface VisibilityListener {
    void onVisibilityChanged(boolean visible);
}
