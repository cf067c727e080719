/*
 * Saves a grid built from one freshly created EditImage instead of the editor's images.
 * onSaveStart sizes the output from the display metrics and passes the renderer to saveWork on a
 * new thread. onSaveError sizes from the editor container's layout params, renders
 * editorState.items and calls saveImage with the size it receives. Both take background color,
 * pattern indexes and the no-background flag from the ImageContainer singleton, and both pass
 * shape index 0 and zero padding.
 */
package com.bravonex.app.release;

import android.app.Activity;
import android.view.ViewGroup;

/**
 * Grid save for a single blank EditImage sized from the display: width is 0.5625 of the screen
 * height, with no border or background shape.
 */
public class SimpleGridTask extends ReleaseBaseActivity {
    /**
     * Used only by onSaveError, for its container size, its items and the resource release.
     */
    private BackgroundEditor editorState;

    /**
     * effects is always a new one-element array, so onSaveStart renders only this blank image
     * whatever the editor holds.
     */
    public SimpleGridTask(Activity activity, PhotoHandler progressHandler, PhotoView photoView, BackgroundEditor editorState) {
        this.activity = activity;
        this.effects = new EditImage[]{new EditImage()};
        this.uiHandler = progressHandler;
        this.photoView = photoView;
        this.editorState = editorState;
    }
    /**
     * Computes the output size from the display height and its 0.5625 share, then starts saveWork
     * on a background thread.
     */
    @Override
    public void onSaveStart() {
        int height = this.activity.getResources().getDisplayMetrics().heightPixels;
        int width = this.activity.getResources().getDisplayMetrics().widthPixels;
        // Example: a display height of 1920 gives a base width of 1080.
        int mHeight = (int) ((float) height * 0.5625f);
        int finalSaveWidth;
        int finalSaveHeight;
        float scale;
        // Example in the else branch: maxImageSize 2560 and height 1920 give scale 2.37 and 2560 x
        // 4551, clamped to 4096 with scale 2.133, giving 2304 x 4096.
        if (ImageContainer.getInstance().getScale() > 1) {
            // Example: maxImageSize 2560 and height 1920 give scale 1.333 and 1440 x 2560, which
            // is under the cap.
            scale = (float) maxImageSize / (float) height;
            finalSaveWidth = (int) ((float) mHeight * scale);
            finalSaveHeight = maxImageSize;
            if (maxImageSize == 2560 && finalSaveWidth > 4096) {
                finalSaveWidth = 4096;
                scale = (float) finalSaveWidth / (float) mHeight;
                finalSaveHeight = (int) ((float) height * scale);
                // maxImageSize is overwritten with the clamped side, so a later check against 2560
                // on this object no longer matches.
                maxImageSize = finalSaveHeight;
            }
        } else {
            finalSaveWidth = maxImageSize;
            scale = (float) maxImageSize / (float) mHeight;
            finalSaveHeight = (int) ((float) height * scale);
            if (maxImageSize == 2560 && finalSaveHeight > 4096) {
                finalSaveHeight = 4096;
                scale = (float) finalSaveHeight / (float) height;
                finalSaveWidth = (int) ((float) mHeight * scale);
                // In the example above maxImageSize becomes 2304.
                maxImageSize = finalSaveWidth;
            }
        }
        uiHandler.updateProgress(8, 1);
        // This renderer is built without doodle data, unlike the one in ImageGridTask.
        final GridRenderTask renderer = new GridRenderTask(this.activity, finalSaveWidth, finalSaveHeight, effects, getOrientation(), uiHandler, photoView);
        renderer.setBackground(ImageContainer.getInstance().isNoBg(), ImageContainer.getInstance().getBgType(), ImageContainer.getInstance().getBgPath(), null);
        renderer.setScale(scale);
        renderer.setWatermarkEnabled(isProVersion());
        if (!ImageContainer.getInstance().isNoBg()) {
            // Shape index 0 is passed whatever shape the container holds.
            renderer.setBackgroundStyle(
                    0,
                    ImageContainer.getInstance().getBgColor(),
                    ImageContainer.getInstance().getBgPattenIndex0(),
                    ImageContainer.getInstance().getBgPattenIndex1());
        }
        // Padding is zero on both axes, but scale is still passed so the renderer gets the output
        // ratio.
        renderer.setPadding(0.0f, 0.0f, scale);
        uiHandler.updateProgress(21, 1);
        new Thread(new Runnable() {
            public void run() {
                saveWork(renderer);
            }
        }).start();
    }

    /**
     * Retry path at the size passed in, after releasing the editor's resources and asking the
     * EditorActivity to prepare the retry.
     */
    @Override
    public void onSaveError(final int maxImageSize) {
        layoutIndex = maxImageSize;
        sendSaveMessage(5);
        editorState.onReleaseResources();
        ((EditorActivity) activity).prepareSaveRetry();
        // Here the size comes from the editor container and not the display, and the rendered
        // items are editorState.items rather than the blank image.
        ViewGroup.LayoutParams layoutParams = editorState.container.getLayoutParams();
        int width = layoutParams.width;
        int height = layoutParams.height;
        // Cases 0 to 5 set a scale of 1 or below, so the check after the switch takes the
        // width-fixed branch; other sampleStep values leave the scale unchanged.
        switch (sampleStep) {
            case 0:
                ImageContainer.getInstance().setScale(1);
                break;
            case 1:
                ImageContainer.getInstance().setScale(0.75f);
                break;
            case 2:
                ImageContainer.getInstance().setScale(0.71428573f);
                break;
            case 3:
                ImageContainer.getInstance().setScale(0.6666667f);
                break;
            case 4:
                ImageContainer.getInstance().setScale(0.6f);
                break;
            case 5:
                ImageContainer.getInstance().setScale(0.5625f);
                break;
        };
        boolean isNoBg = ImageContainer.getInstance().isNoBg();
        int bgColor = ImageContainer.getInstance().getBgColor();
        int index0 = ImageContainer.getInstance().getBgPattenIndex0();
        int index1 = ImageContainer.getInstance().getBgPattenIndex1();
        int saveHeight;
        int saveWidth;
        float scale;
        // Example: 2048 with a 1000 x 1500 container gives scale 2.048 and 2048 x 3072, with no
        // 4096 cap on this path.
        if (ImageContainer.getInstance().getScale() > 1) {
            scale = (float) maxImageSize / (float) layoutParams.height;
            saveWidth = (int) ((float) layoutParams.width * scale);
            saveHeight = maxImageSize;
        } else {
            scale = (float) maxImageSize / (float) layoutParams.width;
            saveHeight = (int) ((float) layoutParams.height * scale);
            saveWidth = maxImageSize;
        }
        sendSaveMessage(8);
        final GridRenderTask renderer = new GridRenderTask(this.activity, saveWidth, saveHeight,
                editorState.items, 1, uiHandler, photoView);
        renderer.setBackground(isNoBg, ImageContainer.getInstance().getBgType(), ImageContainer.getInstance().getBgPath(), null);
        renderer.setScale(scale);
        if (!isNoBg) {
            renderer.setBackgroundStyle(
                    0,
                    bgColor,
                    index0,
                    index1);
        }
        renderer.setPadding(0.0f, 0.0f, scale);
        sendSaveMessage(21);
        new Thread(new Runnable() {
            public void run() {
                saveImage(renderer, maxImageSize);
            }
        }).start();
    }
}
