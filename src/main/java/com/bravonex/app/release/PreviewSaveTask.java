/*
 * Renders the grid for a preview, draws a grid overlay onto the result and stores it under one
 * fixed file name in a preview folder. onSaveStart sizes the output like the other save tasks,
 * rounds both sides up to even numbers when the photo view has GIF content, and in batch mode
 * first rewrites each image's batch size. handleSaveSuccess then decodes the render, draws on it
 * through JingGridDrawer, writes the preview and deletes the render. getOrientation returns 10
 * when GIF stickers are present, and the first render passes that value on unless cut-out mode
 * forces 1. onSaveError retries at a given size on a new thread.
 */
package com.bravonex.app.release;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.text.TextUtils;

import com.bravonex.app.common.GridInfoManager;
import com.bravonex.app.common.GridItemRepository;
import com.bravonex.app.common.util.PathUtils;
import com.bravonex.app.release.grid.JingGridDrawer;
import com.bravonex.baselib.util.AppLog;

import java.io.File;

@SuppressWarnings("deprecation")
public class PreviewSaveTask extends ReleaseBaseActivity {

    /**
     * Editor whose container layout sets the output proportions and whose shapeIndex changes the
     * inset; it is protected, so it is visible to subclasses and the package.
     */
    protected BackgroundEditor editorHost;

    public PreviewSaveTask(Activity a, final EditImage[] items, PhotoHandler handler, PhotoView photoview,
                           BackgroundEditor _container, DoodleView _doodle) {
        activity = a;
        effects = items;
        uiHandler = handler;
        photoView = photoview;
        editorHost = _container;
        doodleData = _doodle;
    }

    @Override
    public int getOrientation() {
        // Any GIF sticker among the photo view's deco items switches the orientation to 10; with
        // no photo view, or with no GIF stickers counted, the parent's value is used.
        if (((photoView != null) && (StickerCounter.StickerCounterCompanion.countGifStickers(photoView.getDeconItems()) != 0))) {
            return 10;
        }
        return super.getOrientation();
    }

    @Override
    public void onSaveStart() {
        int w = editorHost.container.getLayoutParams().width;
        int h = editorHost.container.getLayoutParams().height;

        float factor;
        int ow, oh;
        // Same sizing as the other save tasks: a scale above 1 pins oh to maxImageSize, otherwise
        // ow is pinned. When maxImageSize is 2560 the free side is capped at 4096, and
        // maxImageSize is overwritten with the rescaled side.
        if (ImageContainer.getInstance().getScale() > 1.0f) {
            factor = maxImageSize / (float)h;
            ow = (int)(factor * (float)w);
            oh = maxImageSize;
            
            if (maxImageSize == 2560 && ow > 4096){
                factor = 4096f / (float)w;
                ow = 4096;
                oh = (int)(factor * (float)h);
                maxImageSize = oh;
            }
        }
        else {
            factor = maxImageSize / (float)w;
            oh = (int)(factor * (float)h);
            ow = maxImageSize;
            
            if (maxImageSize == 2560 && oh > 4096){
                factor = 4096f / (float)h;
                oh = 4096;
                ow = (int)(factor * (float)w);
                maxImageSize = ow;
            }
        }
        
        // Runs after the sizing above, so when the cap has fired, clearTempFiles starts from the
        // already overwritten maxImageSize.
        if (ImageContainer.getInstance().isBatchProcessingMode()){
            clearTempFiles();
        }
        
        // Each side is rounded up to the next even number: 1637 becomes 1638, and 1638 stays 1638.
        if (photoView != null && photoView.hasGifContent()){
            ow++;
            ow=ow/2*2;
            oh++;
            oh=oh/2*2;
        }

        uiHandler.sendProgress(8, 1);
        // Cut-out mode forces orientation 1 in place of getOrientation().
        final GridRenderTask task = new GridRenderTask(activity, ow, oh, effects,
                                                       ImageContainer.getInstance().isCutOut() ? 1 : getOrientation(),
                                                       uiHandler, photoView, doodleData);

        // Cut-out is handled like no background, so neither the background nor its style is
        // applied.
        boolean bgFlag = ImageContainer.getInstance().isCutOut() || ImageContainer.getInstance().isNoBg();
        task.setBackground(bgFlag, ImageContainer.getInstance().getBgType(),
                ImageContainer.getInstance().getBgPath(), null);
        task.setScale(factor);
        // The watermark flag is whatever isProVersion() returns.
        task.setWatermarkEnabled(isProVersion());
        if (ImageContainer.getInstance().getGridMode() == 4)
            task.setMaskImages(ImageContainer.getInstance().getMaskImages());
        if(!bgFlag){
            task.setBackgroundStyle(ImageContainer.getInstance().getBgShapeIndex(),ImageContainer.getInstance().getBgColor(),
                    ImageContainer.getInstance().getBgPattenIndex0(),ImageContainer.getInstance().getBgPattenIndex1());
        }

        // Unlike bgFlag, the inset check reads isNoBg alone, so in cut-out mode with a non-zero
        // shape the 0.009583333 addition can still apply. Example: outer 0 and inner 0 always give
        // an inset of 0.
        float temp = ImageContainer.getInstance().getScale() < 1.0f ? ow : oh;
        float inset = ImageContainer.getInstance().getOuter_space();
        if (editorHost.shapeIndex != 0 && !ImageContainer.getInstance().isNoBg()) {
            if (inset != 0 || ImageContainer.getInstance().getInner_space() != 0)
                inset = inset / 100f + 0.009583333f;
            else
                inset = inset / 100f;
        }
        else
            inset = inset / 100f;
        inset = inset * temp;

        task.setPadding(inset, inset, factor);

        // Grid mode 4 with a layout package that is not built in turns on mask use.
        if (!GridItemRepository.isBuiltIn(ImageContainer.getInstance().getLayoutPackageIndex()) && ImageContainer.getInstance().getGridMode() == 4)
            task.setUseMask(true);

        uiHandler.sendProgress(21, 1);

        // start working
        new Thread(new Runnable() {

            @Override
            public void run() {
                // Rendering runs on a new thread, so onSaveStart returns before the file exists.
                saveWork(task);
            }
        }).start();
    };

    @Override
    public void onSaveError(int sampleSize) {
        // sampleSize is kept in layoutIndex and also becomes the pinned side length below.
        layoutIndex = sampleSize;
        sendSaveMessage(5);
        // Resources are released and the activity prepares a retry first; the cast requires
        // activity to be an EditorActivity.
        editorHost.onReleaseResources();
        ((EditorActivity)activity).prepareSaveRetry();

        int w = editorHost.container.getLayoutParams().width;
        int h = editorHost.container.getLayoutParams().height;

        // sampleStep chooses the container scale, and values outside 0 to 5 leave it unchanged;
        // each listed scale is at most 1, so the width-pinned branch follows.
        switch (sampleStep) {
            case 0:
                ImageContainer.getInstance().setScale(1.0f);
                break;
            case 1:
                ImageContainer.getInstance().setScale(3f / 4f);
                break;
            case 2:
                ImageContainer.getInstance().setScale(5f / 7f);
                break;
            case 3:
                ImageContainer.getInstance().setScale(2f / 3f);
                break;
            case 4:
                ImageContainer.getInstance().setScale(0.6f);
                break;
            case 5:
                ImageContainer.getInstance().setScale(9f / 16f);
                break;
        }

        final boolean mNoBg = ImageContainer.getInstance().isNoBg();
        final int mBgShapeIndex = ImageContainer.getInstance().getBgShapeIndex();
        final int mBgColor = ImageContainer.getInstance().getBgColor();
        final int mBgPattenIndex0 = ImageContainer.getInstance().getBgPattenIndex0();
        final int mBgPattenIndex1 = ImageContainer.getInstance().getBgPattenIndex1();

        int ow = 0;
        int oh = 0;
        float factor;
        // No 4096 cap and no even-number rounding on this path. Example: a 500x750 container at
        // scale 0.75 with sampleSize 1000 gives factor 2, ow 1000 and oh 1500.
        if (ImageContainer.getInstance().getScale() > 1.0f) {
            factor = sampleSize / (float)h;
            ow = (int)(factor * (float)w);
            oh = sampleSize;
        }
        else {
            factor = sampleSize / (float)w;
            ow = sampleSize;
            oh = (int)(factor * (float)h);
        }

        sendSaveMessage(8);
        // The retry uses orientation 1, editorHost.items and the plain isNoBg flag, so cut-out
        // mode and the watermark are not applied here.
        final GridRenderTask task = new GridRenderTask(activity, ow, oh, editorHost.items, 1,
                uiHandler, photoView, doodleData);
        task.setBackground(mNoBg, ImageContainer.getInstance().getBgType(), ImageContainer.getInstance().getBgPath(), null);
        task.setScale(factor);
        if(!mNoBg){
            task.setBackgroundStyle(mBgShapeIndex,mBgColor,mBgPattenIndex0,mBgPattenIndex1);
        }

        float temp = ImageContainer.getInstance().getScale() < 1.0f ? ow : oh;
        float inset = ImageContainer.getInstance().getOuter_space();
        // Here 0.0115 is added whenever a shape and a background are set. In the other branch
        // factor is divided by 0.975 after setScale already received it, so only setPadding sees
        // the larger value.
        if (mBgShapeIndex != 0 && !mNoBg) {
            inset = inset / 100f + 0.0115f;
        }
        else {
            inset = inset / 100f;
            factor = factor / 0.975f;
        }

        inset = inset * temp;

        task.setPadding(inset, inset, factor);

        sendSaveMessage(21);

        // start working
        new Thread(new Runnable() {

            @Override
            public void run() {
                // saveImage receives sampleSize along with the task.
                saveImage(task, sampleSize);
            }
        }).start();
    }

    /**
     * In grid mode 2 only, writes an output size into each image's batch width and height, using
     * the same rules as onSaveStart but starting from that image's own batch size. When the 2560
     * cap fires, maxImageSize is overwritten, so later images in the loop and later sizing start
     * from the new value.
     */
    private void clearTempFiles(){
    	if (ImageContainer.getInstance().getGridMode()== 2 ){
    		EditImage images[]=ImageContainer.getInstance().getImages();
    		// A null image array skips the loop; an empty one does nothing.
    		if (images!=null){
		    	for (EditImage image: images){
		    		int w = image.getBatchWidth();
		            int h = image.getBatchHeight();
		
		            float factor;
		            int ow, oh;
		            if (ImageContainer.getInstance().getScale() > 1.0f) {
		                factor = maxImageSize / (float)h;
		                ow = (int)(factor * (float)w);
		                oh = maxImageSize;
		                
		                if (maxImageSize == 2560 && ow > 4096){
		                    factor = 4096f / (float)w;
		                    ow = 4096;
		                    oh = (int)(factor * (float)h);
		                    maxImageSize = oh;
		                } 
		            }
		            else {
		                factor = maxImageSize / (float)w;
		                oh = (int)(factor * (float)h);
		                ow = maxImageSize;
		                
		                if (maxImageSize == 2560 && oh > 4096){
		                    factor = 4096f / (float)h;
		                    oh = 4096;
		                    ow = (int)(factor * (float)w);
		                    maxImageSize = ow;
		                } 
		            }
		            // Batch sizes are replaced in place, so a second call sizes from the already
		            // scaled values.
		            image.setBatchWidth(ow);
		            image.setBatchHeight(oh);
		    	} 
		    }
    	}
    }

    @Override
    protected void handleSaveSuccess(GridRenderTask.RenderStatus rs) {
        // prepareGrid receives the render status before the preview folder and path are set up.
        JingGridDrawer.prepareGrid(activity, rs);

        // The render's extension is reused both for the preview name and for choosing the
        // compression format.
        String fileExt = PathUtils.getExtension(rs.path);

        String previewDir = JingGridDrawer.getPreviewDir(activity);
        // mkdir creates only the last folder level and returns false when the folder already
        // exists; that case is not treated as an error.
        if (new File(previewDir).mkdir()) {
            AppLog.verbose("Create preview dir: " + previewDir);
        }

        String previewPath = buildPreviewPath(previewDir, fileExt);
        // Any previous preview at the fixed name is removed first, and a failed delete is ignored.
        if (new File(previewPath).delete()) {
            AppLog.verbose("Delete old preview photo: " + previewPath);
        }

        // outputPath is empty when writing fails; the render file is deleted whether or not the
        // preview was written.
        outputPath = savePreviewBitmap(rs.path, previewPath, fileExt);
        if (new File(rs.path).delete()) {
            AppLog.verbose("Delete original photo: " + rs.path);
        }

        // Message 5 is sent only after a successful write; on failure no message is sent from
        // here.
        if (!TextUtils.isEmpty(outputPath))
            uiHandler.sendEmptyMessage(5);
    }

    /**
     * Decodes the render as a mutable bitmap so a Canvas can draw on it, draws the grid over the
     * full bitmap size, and writes it to fileName, which holds the full preview path. Returns that
     * path on success or an empty string otherwise.
     */
    private String savePreviewBitmap(String srcPath, String fileName, String fileExt) {
        String savePath = "";

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inMutable = true;
        
        Bitmap bmp = BitmapFactory.decodeFile(srcPath, options);
        Canvas cv = new Canvas(bmp);
        JingGridDrawer.drawGrid(cv, null, bmp.getWidth(), bmp.getHeight(), false);

        CompressFormat format = CompressFormat.JPEG;
        // Only the exact lowercase extension png selects PNG; anything else, including PNG in
        // capitals, is written as JPEG.
        if ("png".equals(fileExt))
            format = CompressFormat.PNG;
        
        if (JingGridDrawer.writeBitmap(bmp, format, fileName)) {
            savePath = fileName;
            AppLog.verbose("Save preview to " + fileName);
        }

        return savePath;
    }

    /**
     * Always builds the same name, so each preview replaces the one before it. Example: extension
     * jpg gives the folder, a separator and jing_grid_preview.jpg.
     */
    private String buildPreviewPath(String storagePath, String extension) {
        return storagePath + File.separator + "jing_grid_preview." + extension;
    }
}
