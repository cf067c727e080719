/*
 * ExportRenderer implements it: isReady becomes true only once its output framebuffer exists, and
 * paused frames are still drawn.
 */
package com.bravonex.app.release.media.videorender;

import android.opengl.GLSurfaceView;

/** A GL renderer driven off screen by EglRenderer: it can be paused, says when it can draw, and frees its GL objects. */
public interface ShareSessionState extends GLSurfaceView.Renderer {
    boolean isReady();

    void setPaused(boolean paused);

    void release();
}
