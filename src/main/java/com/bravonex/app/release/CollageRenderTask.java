/*
 * Renders the collage shown in the host's container to a full-size image on a background thread.
 * onSaveStart takes the output size and scale from the container's layout params, maxImageSize and
 * the shared ImageContainer state, then configures a GridRenderTask with background, masks and
 * padding and hands it to saveWork. onSaveError resets the container scale from sampleStep,
 * rebuilds a task at a given pixel size and hands it to saveImage. Both report progress steps
 * before the thread starts.
 */
package com.bravonex.app.release;

import android.app.Activity;
import android.view.ViewGroup;

public class CollageRenderTask extends ReleaseBaseActivity {

    private BackgroundEditor host;

    public CollageRenderTask(Activity activity, EditImage[] effects, PhotoHandler uiHandler, PhotoView photoView, BackgroundEditor host, DoodleView doodleData) {
        this.activity = activity;
        this.effects = effects;
        this.uiHandler = uiHandler;
        this.photoView = photoView;
        this.host = host;
        this.doodleData = doodleData;
    }

    @Override
    public void onSaveStart() {
        ViewGroup.LayoutParams lp = host.container.getLayoutParams();
        int bmpWidth = lp.width;
        int bmpHeight = lp.height;
        float scale;
        int scaleSize;
        int bitmapWidth;
        // A container scale above 1 fits the height to maxImageSize and scales the width;
        // otherwise the width is fitted. Example: a 600 x 900 container with maxImageSize 2560
        // gives scale 2560/900 = 2.84 and a width of 1706.
        if (ImageContainer.getInstance().getScale() > 1.0f) {
            scale = (float) maxImageSize / (float) bmpHeight;
            scaleSize = maxImageSize;
            bitmapWidth = (int) ((float) bmpWidth * scale);
            // at 2560 the longer side is capped to 4096
            if (maxImageSize == 2560) {
                // Example: a 2000 x 1000 container at 2560 would come out 5120 wide. Scale
                // therefore becomes 4096/2000 = 2.048 and the height 2048, and that height is
                // written back into the maxImageSize field.
                if (bitmapWidth > 4096) {
                    scale = (float) 4096 / (float) bmpWidth;
                    maxImageSize = (int) ((float) bmpHeight * scale);
                    scaleSize = maxImageSize;
                    bitmapWidth = 4096;
                }
            }
        } else {
            bitmapWidth = maxImageSize;
            scale = (float) maxImageSize / (float) bmpWidth;
            scaleSize = (int) ((float) bmpHeight * scale);
            if (maxImageSize == 2560) {
                // This mirrors the height-fitted cap. A 1000 x 2000 container at 2560 would come
                // out 5120 tall, so the height becomes 4096 and the width 2048, which is also
                // stored in maxImageSize.
                if (scaleSize > 4096) {
                    scale = (float) 4096 / (float) bmpHeight;
                    maxImageSize = (int) ((float) bmpWidth * scale);
                    scaleSize = 4096;
                    bitmapWidth = maxImageSize;
                }
            }
        }
        uiHandler.sendProgress(8, 1);
        final GridRenderTask task = new GridRenderTask(activity, bitmapWidth, scaleSize, effects,
                getOrientation(), uiHandler, photoView, doodleData);
        task.setBackground(ImageContainer.getInstance().isNoBg(),
                ImageContainer.getInstance().getBgType(),
                ImageContainer.getInstance().getBgPath(),
                ImageContainer.getInstance().getBgTypeList());
        task.setScale(scale);
        task.setAutoCrop(false);
        // Mask images are passed when the container does not support layouts, or when it does and
        // the grid mode is 4.
        if (!ImageContainer.getInstance().isSupportLayout()) {
            task.setMaskImages(ImageContainer.getInstance().getMaskImages());
        } else if (ImageContainer.getInstance().getGridMode() == 4) {
            task.setMaskImages(ImageContainer.getInstance().getMaskImages());
        }
        if (!ImageContainer.getInstance().isNoBg())
            task.setBackgroundStyle(ImageContainer.getInstance().getBgShapeIndex(),
                    ImageContainer.getInstance().getBgColor(),
                    ImageContainer.getInstance().getBgPattenIndex0(),
                    ImageContainer.getInstance().getBgPattenIndex1());
        // Padding is a percentage of the fitted side. With an outer space of 5 and a 2048-pixel
        // side, each padding value is 102.4 pixels.
        int max = (ImageContainer.getInstance().getScale() < 1.f) ? bitmapWidth : scaleSize;
        float x_y = max * (ImageContainer.getInstance().getOuter_space() / 100.f);
        task.setPadding(x_y, x_y, scale);
        uiHandler.sendProgress(21, 1);
        (new Thread(new Runnable() {
            public void run() {
                saveWork(task);
            }
        })).start();
    }

    @Override
    public void onSaveError(final int targetScale) {
        // targetScale is a pixel length for the fitted side, not a factor. It is also stored in
        // layoutIndex.
        layoutIndex = targetScale;
        sendSaveMessage(5);
        // Resources are released and the activity is prepared for a retry before any sizing. The
        // cast requires activity to be an EditorActivity.
        host.onReleaseResources();
        ((EditorActivity) activity).prepareSaveRetry();
        ViewGroup.LayoutParams lp = host.container.getLayoutParams();
        int bitmapWidth = lp.width;
        int bitmapHeight = lp.height;

        // sampleStep values 0 to 5 pick a container scale that shrinks from 1 down to 9/16. Any
        // other value keeps the current scale.
        switch (sampleStep) {
            case 0:
                ImageContainer.getInstance().setScale(1.0f);
                break;
            case 1:
                ImageContainer.getInstance().setScale(3.f / 4.f);
                break;
            case 2:
                ImageContainer.getInstance().setScale(5.f / 7.f);
                break;
            case 3:
                ImageContainer.getInstance().setScale(2.f / 3.f);
                break;
            case 4:
                ImageContainer.getInstance().setScale(3.f / 5.f);
                break;
            case 5:
                ImageContainer.getInstance().setScale(9.f / 16.f);
                break;
        }

        boolean noBg = ImageContainer.getInstance().isNoBg();
        int bgShapeIndex = ImageContainer.getInstance().getBgShapeIndex();
        int bgColor = ImageContainer.getInstance().getBgColor();
        int bgStyle0 = ImageContainer.getInstance().getBgPattenIndex0();
        int bgStyle1 = ImageContainer.getInstance().getBgPattenIndex1();

        float scale = 1.f;
        // Example: a container scale of 3/4 with an 800 x 1200 container and targetScale 1600
        // takes the width branch, giving scale 2 and an output of 1600 x 2400.
        if (ImageContainer.getInstance().getScale() > 1.f) {
            scale = (float) targetScale / lp.height;
            bitmapWidth = (int) ((float) lp.width * scale);
            bitmapHeight = targetScale;
        } else {
            scale = (float) targetScale / lp.width;
            bitmapHeight = (int) ((float) lp.height * scale);
            bitmapWidth = targetScale;
        }
        sendSaveMessage(8);
        // Unlike onSaveStart, this task is built from host.items with orientation 1 and gets no
        // mask images and no auto-crop setting.
        final GridRenderTask task = new GridRenderTask(activity, bitmapWidth, bitmapHeight, host.items, 1, uiHandler, photoView, doodleData);

        task.setBackground(noBg, ImageContainer.getInstance().getBgType(),
                ImageContainer.getInstance().getBgPath(),
                ImageContainer.getInstance().getBgTypeList());
        task.setScale(scale);

        if (!noBg)
            task.setBackgroundStyle(bgShapeIndex, bgColor, bgStyle0, bgStyle1);
        int max = (ImageContainer.getInstance().getScale() < 1.f) ? bitmapWidth : bitmapHeight;
        // Shaped backgrounds (bgShapeIndex not 0) add half of 2.3 percent to the margin: 0.0115 times
        // the fitted side.
        float x_y = max * (ImageContainer.getInstance().getOuter_space() / 100.f + ((bgShapeIndex != 0 && !noBg) ? 0.023f / 2.f : 0.f));
        task.setPadding(x_y, x_y, scale);

        sendSaveMessage(21);
        (new Thread(new Runnable() {
            public void run() {
                saveImage(task, targetScale);
            }
        })).start();

    }
}
