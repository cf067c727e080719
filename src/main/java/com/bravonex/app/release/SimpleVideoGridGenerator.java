/*
 * Renders a grid to a still image without video output, since the constructor passes false for
 * videoMode to the parent. onSaveStart works out the output size from the grid container's layout
 * size and maxImageSize. It configures a GridRenderTask from settings held in the ImageContainer
 * singleton and reports progress through uiHandler. It then hands the task to saveWork on a new
 * thread. getOrientation is read while building the task, so a GIF first effect changes the
 * orientation value the task receives.
 */
package com.bravonex.app.release;

import android.app.Activity;
import android.view.ViewGroup;

import com.bravonex.app.common.GridItemRepository;

public class SimpleVideoGridGenerator extends VideoGridGenerator {
    public SimpleVideoGridGenerator(Activity activity,
                                    EditImage[] effects,
                                    PhotoHandler uiHandler,
                                    PhotoView photoView,
                                    BackgroundEditor gridState,
                                    DoodleView doodleData) {
        // The activity is cast to EditorActivity, so any other Activity subclass fails here with a
        // ClassCastException.
        super((EditorActivity) activity, effects, uiHandler, photoView, gridState, doodleData, false);
    }

    @Override
    public int getOrientation() {
        // A first effect that is a GIF gives orientation 3. A null or empty effects array falls
        // through to the parent rule.
        if (effects != null && effects.length > 0 && effects[0].isGif()) {
            return 3;
        }

        return super.getOrientation();
    }

    @Override
    public void onSaveStart() {
        ViewGroup.LayoutParams gridParam = gridState.container.getLayoutParams();
        int gridWidth = gridParam.width;
        int gridHeight = gridParam.height;
        float scale;
        int saveW, saveH;

        // Worked example for the non-clamped case: a 600x900 container with maxImageSize 2560 and
        // a stored scale above 1 fixes the height. That gives scale 2560/900 ≈ 2.844, saveW 1706
        // and saveH 2560.
        if (ImageContainer.getInstance().getScale() > 1) {
            scale = (float) maxImageSize / (float) gridHeight;
            saveW = (int) (gridWidth * scale);
            saveH = maxImageSize;
            // The 4096 clamp also overwrites the maxImageSize field, so the reduced value persists
            // after this call.
            if (maxImageSize == 2560 && saveW > 4096) {
                scale = (float) 4096 / gridWidth;
                maxImageSize = (int) (gridHeight * scale);
                saveH = maxImageSize;
                saveW = 4096;
            }
        } else {
            saveW = maxImageSize;
            scale = (float) maxImageSize / (float) gridWidth;
            saveH = (int) (gridHeight * scale);
            if (maxImageSize == 2560 && saveH > 4096) {
                scale = (float) 4096 / gridHeight;
                maxImageSize = (int) (gridWidth * scale);
                saveW = maxImageSize;
                saveH = 4096;
            }
        }

        uiHandler.setProgress(8, 1);

        final GridRenderTask task =
                new GridRenderTask(activity, saveW, saveH, effects, getOrientation(),
                        uiHandler, photoView, doodleData);

        task.setBackground(ImageContainer.getInstance().isNoBg(),
                ImageContainer.getInstance().getBgType(),
                ImageContainer.getInstance().getBgPath(), null);
        task.setScale(scale);
        task.setWatermarkEnabled(isProVersion());

        if (ImageContainer.getInstance().getGridMode() == 4) {
            task.setMaskImages(ImageContainer.getInstance().getMaskImages());
        }

        if (!ImageContainer.getInstance().isNoBg()) {
            task.setBackgroundStyle(ImageContainer.getInstance().getBgShapeIndex(),
                    ImageContainer.getInstance().getBgColor(),
                    ImageContainer.getInstance().getBgPattenIndex0(),
                    ImageContainer.getInstance().getBgPattenIndex1());
        }

        int isSoomingOut=0;
        if (ImageContainer.getInstance().getScale() < 1)
            isSoomingOut=-1;
        else if	(ImageContainer.getInstance().getScale() == 1)
            isSoomingOut=0;
        else if	(ImageContainer.getInstance().getScale() > 1)
            isSoomingOut=1;

        // Padding comes straight from the stored up and down spaces, not from the outer-space
        // percentage the parent computes.
        task.setPadding(ImageContainer.getInstance().getUp_space(),
                ImageContainer.getInstance().getDown_space(), scale);

        if (!GridItemRepository.isBuiltIn(ImageContainer.getInstance().getLayoutPackageIndex())
                && ImageContainer.getInstance().getGridMode() == 4) {
            task.setUseMask(true);
        }

        uiHandler.setProgress(21, 1);

        // Rendering runs off the calling thread, so onSaveStart returns before saveWork finishes.
        new Thread(new Runnable() {
            @Override
            public void run() {
                saveWork(task);
            }
        }).start();
    }

}
