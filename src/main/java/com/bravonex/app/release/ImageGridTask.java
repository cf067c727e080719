/*
 * Renders the grid editor's current layout to a bitmap at export resolution. onSaveStart sizes the
 * output from the editor container's layout width and height and the inherited maxImageSize. It
 * then sets up a GridRenderTask with background, masks and padding, and hands it to saveWork on a
 * new thread. onSaveError repeats the setup for a retry at the size it is given: it picks a
 * reduced ImageContainer scale from sampleStep, renders editorState.items with orientation 1 and
 * calls saveImage on a new thread. Both methods read the ImageContainer singleton at call time and
 * keep no copy of their own.
 */
package com.bravonex.app.release;

import android.app.Activity;
import android.view.ViewGroup;

import com.bravonex.app.common.GridInfoManager;
import com.bravonex.app.common.GridItemRepository;

public class ImageGridTask extends ReleaseBaseActivity {
    /**
     * Supplies the container whose layout params give the on-screen grid size, and the shape index
     * used in the padding test; onSaveError also releases its resources and renders its items.
     */
    private BackgroundEditor editorState;

    public ImageGridTask(Activity activity, EditImage[] effects,
                         PhotoHandler progressHandler, PhotoView photoView,
                         BackgroundEditor editorState, DoodleView doodleSettings) {
        this.activity = activity;
        this.effects = effects;
        this.uiHandler = progressHandler;
        this.photoView = photoView;
        this.editorState = editorState;
        this.doodleData = doodleSettings;
    }
    /**
     * Derives the output size and the matching scale, configures the renderer from ImageContainer,
     * then returns while the save continues on a background thread.
     */
    @Override
    public void onSaveStart() {
        ViewGroup.LayoutParams layoutParams = editorState.container.getLayoutParams();
        int width = layoutParams.width;
        int height = layoutParams.height;
        float scale = 1;

        int finalSaveWidth;
        int finalSaveHeight;
        // A scale above 1 fixes the height at maxImageSize; otherwise the width is fixed. Example:
        // width 1000, height 1500, maxImageSize 2560 in the else branch gives scale 2.56 and 2560 x
        // 3840.
        if (ImageContainer.getInstance().getScale() > 1) {
            scale = (float) this.maxImageSize / (float) height;
            finalSaveWidth = (int) ((float) width * scale);
            finalSaveHeight = this.maxImageSize;
            // The 4096 cap applies only when maxImageSize is exactly 2560; any other limit is used
            // without a cap.
            if (this.maxImageSize == 2560 && finalSaveWidth > 4096) {
                finalSaveWidth = 4096;
                // scale is recomputed from the cap so the border and item scale still match the
                // clamped size.
                scale = (float) finalSaveWidth / (float) width;
                finalSaveHeight = (int) ((float) height * scale);
                // maxImageSize is overwritten with the clamped side, so any later check against
                // 2560 on this object no longer matches.
                this.maxImageSize = finalSaveHeight;
            }
        } else {
            finalSaveWidth = this.maxImageSize;
            scale = (float) this.maxImageSize / (float) width;
            finalSaveHeight = (int) ((float) height * scale);
            // Example: width 1000, height 2000 gives 2560 x 5120, clamped to 4096 with scale 2.048,
            // giving 2048 x 4096.
            if (this.maxImageSize == 2560 && finalSaveHeight > 4096) {
                finalSaveHeight = 4096;
                scale = (float) finalSaveHeight / (float) height;
                finalSaveWidth = (int) ((float) width * scale);
                // In the example above maxImageSize becomes 2048.
                this.maxImageSize = finalSaveWidth;
            }
        }

        uiHandler.updateProgress(8, 1);
        // The renderer gets the final pixel size, and scale passes on the same ratio that produced
        // that size.
        final GridRenderTask renderer = new GridRenderTask(this.activity, finalSaveWidth, finalSaveHeight, effects, getOrientation(), uiHandler, photoView, doodleData);
        renderer.setBackground(ImageContainer.getInstance().isNoBg(), ImageContainer.getInstance().getBgType(), ImageContainer.getInstance().getBgPath(), null);

        renderer.setScale(scale);
        renderer.setWatermarkEnabled(isProVersion());
        // Only grid mode 4 hands the container's mask images to the renderer.
        if (ImageContainer.getInstance().getGridMode() == 4) {
            renderer.setMaskImages(ImageContainer.getInstance().getMaskImages());
        }

        if (!ImageContainer.getInstance().isNoBg()) {
            renderer.setBackgroundStyle(
                    ImageContainer.getInstance().getBgShapeIndex(),
                    ImageContainer.getInstance().getBgColor(),
                    ImageContainer.getInstance().getBgPattenIndex0(),
                    ImageContainer.getInstance().getBgPattenIndex1());
        }
        float temp = 0.0f;
        // Padding is a share of one output side: the width when the container scale is below 1,
        // otherwise the height, so a scale of exactly 1 uses the height.
        if (ImageContainer.getInstance().getScale() < 1.0f) {
            temp = finalSaveWidth;
        } else {
            temp = finalSaveHeight;
        }
        float border = ImageContainer.getInstance().getOuter_space();
        // Example: outer space 5 on a 2560 side gives 128 px with no shape; with a shape it is
        // (0.05 + 0.009583333) x 2560, about 152.5 px. The larger form is used only when a shape
        // is set, a background is drawn and either spacing is non-zero.
        if (editorState.shapeIndex != 0 && !ImageContainer.getInstance().isNoBg() &&
                (border != 0 || ImageContainer.getInstance().getInner_space() != 0)) {
            border = border / 100 + 0.009583333f;
            renderer.setPadding(border * temp, border * temp, scale);
        } else {
            renderer.setPadding(border / 100 * temp, border / 100 * temp, scale);
        }

        // The custom mask flag needs both a layout package that GridItemRepository does not report
        // as built in and grid mode 4.
        if (!GridItemRepository.isBuiltIn(ImageContainer.getInstance().getLayoutPackageIndex()) &&
                ImageContainer.getInstance().getGridMode() == 4) {
            renderer.setUseMask(true);
        }
        uiHandler.updateProgress(21, 1);
        // renderer is final so the anonymous Runnable can capture it; onSaveStart returns before
        // saveWork finishes.
        new Thread(new Runnable() {
            public void run() {
                saveWork(renderer);
            }
        }).start();
    }

    /**
     * Retry path that renders at the size passed in, after releasing the editor's resources and
     * asking the EditorActivity to prepare the retry.
     */
    @Override
    public void onSaveError(final int maxImageSize) {
        // The parameter hides the maxImageSize field, so the sizes below use the value passed in
        // and not the field.
        layoutIndex = maxImageSize;
        sendSaveMessage(5);
        editorState.onReleaseResources();
        ((EditorActivity) activity).prepareSaveRetry();
        ViewGroup.LayoutParams layoutParams = editorState.container.getLayoutParams();
        int width = layoutParams.width;
        int height = layoutParams.height;
        // Cases 0 to 5 all set a scale of 1 or below, so the check after the switch takes the
        // width-fixed branch; any other sampleStep leaves the previous scale in place.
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
        int index = ImageContainer.getInstance().getBgShapeIndex();
        int bgColor = ImageContainer.getInstance().getBgColor();
        int index0 = ImageContainer.getInstance().getBgPattenIndex0();
        int index1 = ImageContainer.getInstance().getBgPattenIndex1();
        int saveHeight;
        int saveWidth;
        float scale;
        if (ImageContainer.getInstance().getScale() > 1) {
            scale = (float) maxImageSize / (float) layoutParams.height;
            saveWidth = (int) ((float) layoutParams.width * scale);
            saveHeight = maxImageSize;
        } else {
            // Example: 2048 with a 1000 x 1500 container gives scale 2.048 and 2048 x 3072; no
            // 4096 cap applies on this path.
            scale = (float) maxImageSize / (float) layoutParams.width;
            saveHeight = (int) ((float) layoutParams.height * scale);
            saveWidth = maxImageSize;
        }
        sendSaveMessage(8);
        final GridRenderTask renderer = new GridRenderTask(this.activity, saveWidth, saveHeight,
                editorState.items, 1, uiHandler, photoView, doodleData);
        renderer.setBackground(isNoBg, ImageContainer.getInstance().getBgType(), ImageContainer.getInstance().getBgPath(), null);

        renderer.setScale(scale);
        if (!isNoBg) {
            renderer.setBackgroundStyle(index, bgColor, index0, index1);
        }
        float temp = 0.0f;
        if (ImageContainer.getInstance().getScale() < 1.0f) {
            temp = saveWidth;
        } else {
            temp = saveHeight;
        }
        float border = ImageContainer.getInstance().getOuter_space();
        // Unlike onSaveStart, this test ignores the spacing values and adds 0.0115; the no-shape
        // branch divides scale by 0.975, so 2.048 becomes about 2.1005.
        if (index != 0 && !isNoBg) {
            border = border / 100 + 0.0115f;
            renderer.setPadding(border * temp, border * temp, scale);
        } else {
            renderer.setPadding(border / 100 * temp, border / 100 * temp, scale / 0.975f);
        }
        sendSaveMessage(21);
        new Thread(new Runnable() {
            public void run() {
                saveImage(renderer, maxImageSize);
            }
        }).start();
    }
}
