/*
 * Renders the current grid to a file sized from the on-screen container, then stores that file
 * again as a camera picture and retries at smaller sizes when memory runs out. onSaveStart works
 * out the output width and height from the container's layout size, the ImageContainer scale and
 * maxImageSize. It then configures a GridRenderTask with background, padding and mask settings
 * read from ImageContainer and hands it to saveWork on a new thread. handleSaveSuccess re-saves
 * the rendered file through SelfieCamSaver, trying its side lengths in turn. onSaveError rebuilds
 * a task at the size given by sampleSize and runs saveImage on a new thread.
 */
package com.bravonex.app.release;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.net.Uri;
import android.text.TextUtils;

import com.bravonex.app.common.GridInfoManager;
import com.bravonex.app.common.GridItemRepository;
import com.bravonex.app.filter.selfiecam.SelfieCamImageShowActivity;
import com.bravonex.app.filter.selfiecam.SelfieCamSaver;
import com.bravonex.baselib.util.AppLog;
import com.bravonex.imagelib.ImageLibConfig;
import com.bravonex.imagelib.bitmap.BitmapIo;
import com.bravonex.imagelib.bitmap.BitmapUtils;

import java.util.Calendar;

public class CameraSaveTask extends ReleaseBaseActivity{

    /**
     * Editor whose container layout size sets the output proportions and whose shapeIndex changes
     * the inset; it is also told to release resources before a retry.
     */
    private BackgroundEditor editorHost;

    /**
     * Stores the collaborators in the inherited fields the render task reads; no work starts until
     * onSaveStart is called.
     */
    public CameraSaveTask(Activity a, final EditImage[] items, PhotoHandler handler, PhotoView photoview,
                          BackgroundEditor _container, DoodleView _doodle) {
        activity = a;
        effects = items;
        uiHandler = handler;
        photoView = photoview;
        editorHost = _container;
        doodleData = _doodle;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onSaveStart() {
        // Only the ratio of these two values matters, because both output sides are scaled by the
        // same factor.
        int w = editorHost.container.getLayoutParams().width;
        int h = editorHost.container.getLayoutParams().height;
        float factor;
        int ow, oh;
        // A scale above 1 pins the height to maxImageSize, otherwise the width. Example: a 500x750
        // container at scale 1 with maxImageSize 2000 gives factor 2000/500 = 4, ow 2000 and oh
        // 3000.
        if (ImageContainer.getInstance().getScale() > 1.0f) {
            factor = maxImageSize / (float)h;
            ow = (int)(factor * (float)w);
            oh = maxImageSize;
            
            // When maxImageSize is 2560 the free side is capped at 4096 and the pinned side is
            // rescaled. Example: 500x200 gives factor 2560/200 = 12.8 and ow 6400, so factor
            // becomes 4096/500 = 8.192, ow 4096 and oh (int)1638.4 = 1638. maxImageSize is then
            // overwritten with 1638, so later calls no longer see 2560.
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
            
            // Mirror of the height cap for the width-pinned branch; here maxImageSize is
            // overwritten with the new width.
            if (maxImageSize == 2560 && oh > 4096){
                factor = 4096f / (float)h;
                oh = 4096;
                ow = (int)(factor * (float)w);
                maxImageSize = ow;
            }
        }

        uiHandler.sendProgress(8, 1);
        // The first render uses the constructor's effect items and getOrientation(), and writes
        // into ImageLibConfig's storage directory.
        final GridRenderTask task = new GridRenderTask(activity, ow, oh, effects, getOrientation(), uiHandler, photoView, doodleData);
        task.setOutputDirectory(ImageLibConfig.FileStorage.getDirectory());
        task.setBackground(ImageContainer.getInstance().isNoBg(), ImageContainer.getInstance().getBgType(),
                ImageContainer.getInstance().getBgPath(), null);
        task.setScale(factor);
        task.setWatermarkEnabled(false);
        // Grid mode 4 is the only mode that passes mask images; together with a layout package
        // that is not built in, it also turns on setUseMask below.
        if (ImageContainer.getInstance().getGridMode() == 4)
            task.setMaskImages(ImageContainer.getInstance().getMaskImages());
        // Shape, color and pattern indices are only applied when a background is drawn.
        if(!ImageContainer.getInstance().isNoBg()){
            task.setBackgroundStyle(ImageContainer.getInstance().getBgShapeIndex(),ImageContainer.getInstance().getBgColor(),
                    ImageContainer.getInstance().getBgPattenIndex0(),ImageContainer.getInstance().getBgPattenIndex1());
        }
        // The inset is measured against ow when the scale is below 1 and against oh otherwise, so
        // a scale of exactly 1 uses oh.
        float temp = ImageContainer.getInstance().getScale() < 1.0f ? ow : oh;
        float inset = ImageContainer.getInstance().getOuter_space();
        // Outer space is a percentage. With a non-zero shape and a background, a fixed 0.009583333
        // is added unless both outer and inner space are zero. Example: outer 5 with temp 3000
        // gives (0.05 + 0.009583333) * 3000 ≈ 178.75 px.
        if (editorHost.shapeIndex != 0 && !ImageContainer.getInstance().isNoBg()) {
            if (inset != 0 || ImageContainer.getInstance().getInner_space() != 0)
                inset = inset / 100f + 0.009583333f;
            else
                inset = inset / 100f;
        }
        else
        inset = inset / 100f;
        inset = inset * temp;

        // The same inset goes to both padding arguments, together with the factor that setScale
        // received.
        task.setPadding(inset, inset, factor);
        
        if(!GridItemRepository.isBuiltIn(ImageContainer.getInstance().getLayoutPackageIndex())&&ImageContainer.getInstance().getGridMode() == 4)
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
    protected void handleSaveSuccess(GridRenderTask.RenderStatus rs) {

        // Copies the rendered file into the camera save location, with the source id taken from
        // SelfieCamImageShowActivity.
        Uri uri = savePicture(rs.path, SelfieCamImageShowActivity.getSaveSource());

        // A null Uri or one with an empty path counts as failure. Otherwise the parent receives
        // the original status code with the saved path in place of the render path.
        if (uri == null || TextUtils.isEmpty(uri.getPath()))
            handleSaveFailure(null);
        else
            super.handleSaveSuccess(new GridRenderTask.RenderStatus(rs.code, uri.getPath()));
    }

    /** Saves the camera picture at path into the photo folder, at the largest save size that fits in memory; null when it fails. */
    public Uri savePicture(String path, int source) {
        // Auto-save is on; the saver's side lengths, PNG flag and save directory drive
        // saveWithFallback, which starts at index 0.
        SelfieCamSaver saver = new SelfieCamSaver(activity, source, path, DeviceInfo.getDeviceName(activity), false);
        saver.setAutoSave(true);
        return saveWithFallback(saver, 0);
    }

    /**
     * Tries sideLengths[sideIndex] and, on OutOfMemoryError, recurses with the next index, so the
     * depth is bounded by the number of side lengths. Example: lengths {4096, 3072} fail at 4096,
     * try 3072, and if that fails too, index 2 returns null.
     */
    private Uri saveWithFallback(SelfieCamSaver saver, int sideIndex) {
        Uri uri = null;
        Bitmap bmp = null;
        final Integer[] sideLengths = saver.getSideLengths();
        final boolean isPng = saver.isPng();
        if (sideLengths.length == 0 || sideIndex >= sideLengths.length)
            return null;

        final String directory = saver.getSaveDirectory();
        // The millisecond timestamp keeps file names apart between saves; the extension follows
        // the saver's PNG flag.
        final String fileName = "PhotoGrid_Plus_" + Calendar.getInstance().getTimeInMillis() + (isPng ? ".png" : ".jpg");
        try
        {
            bmp = saver.loadBitmap(sideLengths[sideIndex]);
            // A null bitmap is turned into OutOfMemoryError so that it takes the same smaller-size
            // path as a real allocation failure.
            if (bmp == null)
                throw new OutOfMemoryError("load src bitmap failed!");

            System.nanoTime();
            // The Uri returned by saveBitmap is the method's result; the compression format
            // matches the extension chosen above.
            uri = isPng ? BitmapIo.saveBitmap(activity, bmp, directory, fileName, CompressFormat.PNG) : BitmapIo.saveBitmap(activity, bmp,
                                                                                                                           directory, fileName,
                                                                                                                           CompressFormat.JPEG);
        }
        catch (OutOfMemoryError e) {
            // if out of memory, try one level smaller size
            BitmapUtils.recycleBitmap(bmp);
            System.gc();

            AppLog.error("[saveForCameraSingleEdit] Meet OOM, side length=" + sideLengths[sideIndex]);
            e.printStackTrace();

            // The recursive result becomes this call's result; the finally block below still runs
            // after the recursion returns.
            uri = saveWithFallback(saver, sideIndex + 1);
        }
        catch (Exception e) {
            // Any other exception is only logged and leaves uri null, with no retry at a smaller
            // size.
            AppLog.error("[saveForCameraSingleEdit] Fail to save image: " + e.getMessage(), e);
        }
        finally
        {
            // Runs on every exit path, including after a successful write, so the decoded bitmap
            // is never kept.
            BitmapUtils.recycleBitmap(bmp);
            System.gc();
        }
        return uri;
    }

    @Override
    public void onSaveError(int sampleSize) {
        // sampleSize is kept in layoutIndex and also becomes the length of the pinned output side
        // below.
        layoutIndex = sampleSize;
        sendSaveMessage(5);
        // Resources are released and the activity prepares a retry before anything is rendered
        // again; the cast requires activity to be an EditorActivity.
        editorHost.onReleaseResources();
        ((EditorActivity)activity).prepareSaveRetry();

        int w = editorHost.container.getLayoutParams().width;
        int h = editorHost.container.getLayoutParams().height;

        // sampleStep, not sampleSize, chooses the container scale, and values outside 0 to 5 leave
        // the scale unchanged. Each of the six scales is at most 1, so after any of these cases
        // the width-pinned branch below is taken.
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
        // Same pinning as onSaveStart, but sized by sampleSize and without the 4096 cap. Example:
        // a 500x750 container at scale 0.75 with sampleSize 1000 gives factor 2, ow 1000 and oh
        // 1500.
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
        // The retry always uses orientation 1 and editorHost.items, and sets no output directory,
        // watermark or masks.
        final GridRenderTask task = new GridRenderTask(activity, ow, oh, editorHost.items, 1, uiHandler, photoView, doodleData);
        task.setBackground(mNoBg, ImageContainer.getInstance().getBgType(), ImageContainer.getInstance().getBgPath(), null);
        task.setScale(factor);
        if(!mNoBg){
            task.setBackgroundStyle(mBgShapeIndex,mBgColor,mBgPattenIndex0,mBgPattenIndex1);
        }
        float temp = ImageContainer.getInstance().getScale() < 1.0f ? ow : oh;
        float inset = ImageContainer.getInstance().getOuter_space();
        // Here 0.0115 is added whenever a shape and a background are set, whatever the spacing
        // values. In the other branch factor is divided by 0.975 (about 1.026 times larger) after
        // setScale already received the old value, so only setPadding gets the enlarged factor.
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
}
