/*
 * Callers set the content and then place the window with setGravityFlags.
 */
package com.bravonex.baselib.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.view.WindowManager;

/** A plain dialog without a title whose window spans the screen's width and sits where setGravityFlags puts it. */
public class BaseDialog extends Dialog {
    public BaseDialog(Context context) {
        super(context);
        // The title feature must be dropped before any content is set, which is why this happens
        // in the constructor.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    public void setGravityFlags(int gravity) {
        Window window = getWindow();
        if (window == null) return;
        window.setGravity(gravity);
        // Set together with the gravity, so the dialog spans the screen's width and wraps its
        // height.
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
    }
}
