/*
 * Sizes a GL surface to fit the camera preview inside its container while keeping the preview's
 * aspect ratio.
 */
package com.bravonex.imagelib.camera;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class CameraGLSurfaceView extends GLSurfaceView {
    public CameraGLSurfaceView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    /**
     * The container height comes before its width in the parameters. Returns true only when the
     * computed size differs from the current one and new layout params were applied.
     */
    public boolean updateLayoutSize(int cameraPreviewWidth, int cameraPreviewHeight, boolean isSelfiePortrait, int cameraContainerHeight, int cameraContainerWidth) {
        int surfaceHeight;
        int surfaceWidth;

        float imageSizeW;
        float imageSizeH;

        // Outside selfie portrait, the preview's width and height are swapped, so the frame is
        // treated as turned a quarter turn.
        if (isSelfiePortrait) {
            imageSizeW = cameraPreviewWidth;
            imageSizeH = cameraPreviewHeight;
        } else {
            imageSizeW = cameraPreviewHeight;
            imageSizeH = cameraPreviewWidth;
        }

        float scaleW = cameraContainerWidth / imageSizeW;
        float scaleH = cameraContainerHeight / imageSizeH;
        // The smaller scale lets both sides fit. A 720x1280 image in a 1080-wide, 1800-high
        // container gives scaleW 1.5 and scaleH 1.40625, so the surface becomes 1012x1800.
        float scale = scaleW < scaleH ? scaleW : scaleH;

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) this.getLayoutParams();
        surfaceHeight = (int) (imageSizeH * scale);
        surfaceWidth = (int) (imageSizeW * scale);

        boolean layoutChanged = false;
        // Compares against the laid-out size, not the params, so the result reflects what is on
        // screen now.
        if (surfaceWidth != getWidth() || surfaceHeight != getHeight()) {
            layoutParams.height = surfaceHeight;
            layoutParams.width = surfaceWidth;
            setLayoutParams(layoutParams);
            layoutChanged = true;
        }
        return layoutChanged;
    }
}
