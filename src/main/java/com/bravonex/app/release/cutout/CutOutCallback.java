/*
 * Lets the cut-out view toggle its host's undo, redo and checkerboard controls.
 */
package com.bravonex.app.release.cutout;

public interface CutOutCallback {
    void setUndoEnabled(boolean enabled);

    void setRedoEnabled(boolean enabled);

    void setCheckerboardVisible(boolean visible);
}
