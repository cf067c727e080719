/*
 * Drives saving of a photo grid from an editor activity: it renders output through GridRenderTask,
 * stores a draft and text-item statistics, and reports each outcome as numbered messages to a UI
 * handler (uiHandler) and a work handler (workHandler). workHandler is built with this instance as
 * its listener, so the on* callbacks below receive what the save paths post to it. Before saving,
 * startProcessing runs a size probe with FitSizeChecker over sample steps 0 to 5; onSuccess
 * continues that probe and finishProcessing ends it. The fields shared across these steps are
 * maxImageSize, oomRetryCount, sampleStep, scale and photoView.lock, and both save paths clear the
 * lock when they finish.
 */
package com.bravonex.app.release;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.bravonex.app.common.AlertHelper;
import com.bravonex.app.common.AppConfig;
import com.bravonex.app.common.CommonDialogs;
import com.bravonex.app.common.ErrorHelper;
import com.bravonex.app.common.MultiTouchTracker;
import com.bravonex.app.common.GridItemRepository;
import com.bravonex.app.grids.GridItemInfo;
import com.bravonex.app.release.draft.Draft;
import com.bravonex.app.release.draft.cat.Background;
import com.bravonex.app.release.draft.cat.Blur;
import com.bravonex.app.release.draft.cat.Border;
import com.bravonex.app.release.draft.cat.Doodle;
import com.bravonex.app.release.draft.cat.Layouts;
import com.bravonex.app.release.draft.cat.Music;
import com.bravonex.app.release.draft.cat.Ratio;
import com.bravonex.app.release.text.ImageTextItem;
import com.bravonex.app.release.text.TextModeConstants;
import com.bravonex.baselib.filelog.StoragePaths;
import com.bravonex.baselib.gridlog.TextEvent;
import com.bravonex.baselib.prefs.AppPreferences;
import com.bravonex.baselib.resources.ResourceLockUtils;
import com.bravonex.baselib.util.AppLog;
import com.bravonex.baselib.util.CrashlyticsUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses must supply onSaveStart and onSaveError, which the reset callback and the size probe
 * call.
 */
public abstract class ReleaseBaseActivity implements WeakMessageHandler.Listener {
    /**
     * Counts OutOfMemoryError retries made by handleSaveThrowable; resetRetryState logs this count
     * and sets it back to 0.
     */
    protected int oomRetryCount;
    /**
     * Size limit that handleSaveThrowable lowers one tier after each OutOfMemoryError before it
     * asks for a retry.
     */
    public int maxImageSize;
    /**
     * Holds the maxImageSize value seen at the first OOM retry, so the log written by
     * resetRetryState can report the size the save started from.
     */
    protected int originalWidth;
    // save work
    protected String savedFile;
    protected String tempPath;
    public boolean busy = false;
    /**
     * Set from the render result's path by handleSaveSuccess.
     */
    protected String outputPath;

    Listener listener;

    public Activity activity;
    public PhotoHandler uiHandler;
    /**
     * Created with this instance as its listener, so its callbacks arrive in the on* methods of
     * this class.
     */
    protected WeakMessageHandler workHandler = new WeakMessageHandler(this);
    /**
     * When true, saveWork passes it to the render task, and saveDraft deletes the draft file right
     * after writing it.
     */
    protected boolean tempSave;
    protected int layoutIndex;
    public PhotoView photoView;
    public DoodleView doodleData;
    public EditImage[] effects;
    /**
     * Set to 147 or 148 by saveImage before it posts an error to the UI handler.
     */
    protected int errorCode;

    @Override
    public void onReset() {
        // A reset starts the subclass's save flow again.
        onSaveStart();
    }

    @Override
    public void onFinish() {
        // Each error callback first posts message 15 to the UI handler and then shows a dialog; in
        // the next two callbacks msg.obj must hold a String for the cast to work.
        uiHandler.sendEmptyMessage(15);
        ErrorHelper.showDefaultError(this.activity);
    }

    @Override
    public void onProgress(Message msg) {
        uiHandler.sendEmptyMessage(15);
        ErrorHelper.showErrorMessage(activity, (String) msg.obj);
    }

    @Override
    public void onError2(Message msg) {
        uiHandler.sendEmptyMessage(15);
        ErrorHelper.showWarningMessage(activity, (String) msg.obj);
    }

    public abstract void onSaveStart();

    @Override
    public void onSuccess(Message msg) {
        // msg.obj must be a non-null Boolean, or unboxing fails; arg1 names the grid, and arg2
        // equal to 1 selects markSaved rather than markFailed.
        boolean bSuccess = (Boolean) msg.obj;
        int grid = msg.arg1;
        if (msg.arg2 == 1) {
            fitChecker.markSaved(activity, grid, sampleStep, bSuccess);

        } else {
            fitChecker.markFailed(activity, grid, sampleStep, bSuccess);

        }
        //check previous size in fitCheck

        if (fitChecker.hasFitSize) {
            finishProcessing();//already have fit size
        } else {
            int step = sampleStep;
            int errorCode = 0;
            // On success the probe walks down from the current step to 0; otherwise it walks up to
            // 5. It stops at the first nonzero code, and only the first check passes init as true.
            // Example: sampleStep 3 and success, where steps 3 and 2 return 0 and step 1 returns
            // 4, gives step 1 and onSaveError(4).
            if (bSuccess) {
                boolean init = true;

                for (int ii = sampleStep; ii >= 0; ii--) {
                    errorCode = fitChecker.check(activity, grid, ii, init, true);

                    init = false;

                    step = ii;
                    if (errorCode != 0) {
                        break;
                    }
                }

            } else {
                boolean init = true;
                for (int ii = sampleStep; ii <= 5; ii++) {
                    errorCode = fitChecker.check(activity, grid, ii, init, true);
                    init = false;
                    step = ii;
                    if (errorCode != 0) {

                        break;
                    }
                }

            }
            Log.e("test width", errorCode + "");
            // Stores the last step checked, so the next callback resumes the walk from there.
            sampleStep = step;
            if (errorCode != 0) {

                onSaveError(errorCode);
            } else {

                finishProcessing();
            }
        }
    }

    public abstract void onSaveError(int errorCode);

    @Override
    public void onDefault(Message msg) {
        // A null check is needed because finishProcessing discards the checker.
        if (fitChecker != null) {
            fitChecker.update(msg.arg1, layoutIndex, sampleStep);
        }
    }

    @Override
    public void onCancel(Message msg) {
        uiHandler.sendEmptyMessage(15);
        // Dialog 800 calls onSaveErrorConfirmed only when the host is an EditorActivity; the
        // dialog is dismissed in every case.
        CommonDialogs.show(activity, 800, (dialog, which) -> {
            if (activity instanceof EditorActivity) {
                ((EditorActivity) activity).onSaveErrorConfirmed();
            }
            dialog.dismiss();
        });
    }

    public void setMaxImageSize(int size) {
        maxImageSize = size;
    }

    public String getOutputPath() {
        return outputPath;
    }

    public void scanMediaFile(Context context, String path) {
        // The scan broadcast is skipped when resMode is 9, but message 5 is posted in every case.
        if (AppConfig.resMode != 9) {
            context.sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE",
                    Uri.fromFile(new File(path))));
        }
        uiHandler.sendEmptyMessage(5);
    }

    public boolean checkStorage() {
        // When hasFreeSpace(activity, 15) fails, message 702 is posted to the work handler and the
        // caller gets false.
        if (!BitmapPool.hasFreeSpace(activity, 15)) {
            workHandler.sendEmptyMessage(702);
            return false;
        }
        return true;
    }

    public int getOrientation() {
        // Returns 1 for portrait and 2 otherwise.
        return DeviceInfo.isPortrait(activity) ? 1 : 2;
    }

    public boolean isProVersion() {
        // Pro status is read from the watermark-enabled preference.
        return AppPreferences.getInstance().isWatermarkEnable();
    }

    public void deleteFile(String file) {
        try {
            // A null path is ignored, and errors during the delete are printed and not rethrown.
            if (file != null) {
                File f = new File(file);
                if (f.exists())
                    f.delete();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void recordRecentFile(final String path) {
        // On API levels up to ECLAIR the path is not recorded.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ECLAIR) {
            return;
        }
        MultiTouchTracker.getInstance().record(path);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Created lazily in startProcessing and set to null again in finishProcessing.
     */
    FitSizeChecker fitChecker = null;
    /**
     * Lies in 0..5 while the probe runs; finishProcessing sets it to 6, outside that range.
     */
    int sampleStep = 0;
    float scale = 1.0f;

    public void startProcessing() {
        // Returns at once after finishProcessing has stored the size-checked flag, so the probe
        // does not run again.
        if (DeviceInfo.isSizeChecked(activity)) {
            return;
        }
        if (fitChecker == null) {
            fitChecker = new FitSizeChecker(activity);
        }
        clearTempFiles();
        fitChecker.reset();
        int errorCode = 0;

        // Vertical devices probe from step 5 down to 0, others from 0 up to 5; unlike onSuccess,
        // every check here passes init as false.
        boolean isVertical = DeviceInfo.isVertical(activity);
        sampleStep = isVertical ? 5 : 0;
        // The scale is captured here so finishProcessing can restore it after the probe has run.
        scale = ImageContainer.getInstance().getScale();
        if (isVertical) {
            for (int ii = 5; ii >= 0; ii--) {
                errorCode = fitChecker.check(activity, 0, ii, false, true);

                sampleStep = ii;
                if (errorCode != 0) {

                    break;
                }
            }
        } else {
            for (int ii = 0; ii <= 5; ii++) {
                errorCode = fitChecker.check(activity, 0, ii, false, true);

                sampleStep = ii;
                if (errorCode != 0) {

                    break;
                }
            }
        }

        // The loop leaves errorCode at 0 only when every step passed, and only then does
        // processing finish normally.
        if (errorCode != 0) {

            onSaveError(errorCode);
        } else {

            finishProcessing();
        }
    }

    protected void finishProcessing() {
        sampleStep = 6;//disabling checking
        fitChecker.hasFitSize = false;

        // Restores the scale that was current when the probe started.
        ImageContainer.getInstance().setScale(scale);

        fitChecker.release();
        if (fitChecker != null) {
            fitChecker = null;
        }
        ((EditorActivity) activity).sizeChecked = true;
        uiHandler.sendEmptyMessage(2);
        DeviceInfo.setSizeChecked(activity);
        clearTempFiles();
    }

    private void clearTempFiles() {
        // Deletes only the regular files directly inside the temp directory and keeps
        // subdirectories; nothing happens if the directory is missing or not writable.
        String path = PathUtil.getTempDir(activity);
        File fDir = new File(path);
        if (fDir.exists() && fDir.canWrite() && fDir.isDirectory()) {
            File[] files = fDir.listFiles();
            if (files != null) {
                for (File f : files) {
                    if (f != null && f.isFile()) {
                        f.delete();
                    }
                }
            }
        }
    }

    public void sendSaveMessage(int what) {
        // The what code is fixed at 0, and the caller's value travels in arg1.
        Message msg = Message.obtain();
        msg.what = 0;
        msg.arg1 = what;
        workHandler.sendMessage(msg);
    }

    public int pickMaxSizeForFile(String path) {
        // Reads only the image bounds and maps the width to a tier: 2048 or more gives 2560, 1660
        // to 2047 gives 2048, 1080 to 1659 gives 1660, 720 to 1079 gives 1080, and anything
        // smaller, or an unreadable file whose outWidth is -1, gives 720. Example: a width of 1200
        // yields 1660.
        int result = 720;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int width = options.outWidth;
        if (width >= 2560 || (width >= 2048 && width < 2560)) {
            result = 2560;
        } else if (width >= 1660 && width < 2048) {
            result = 2048;
        } else if (width >= 1080 && width < 1660) {
            result = 1660;
        } else if (width >= 720 && width < 1080) {
            result = 1080;
        }
        return result;
    }

    @Deprecated
    protected void saveWork(GridRenderTask task) {

        // The render runs with the temp-save flag. On success, watermark items and text statistics
        // are saved inside their own try blocks, so a failure there cannot stop handleSaveResult.
        // Any Throwable from the render goes to handleSaveThrowable.
        try {
            GridRenderTask.RenderStatus result = task.execute(false, isTempSave());
            if (result != null && result.isSuccess() && photoView != null) {
                try {
                    BaseItemUtils.saveWatermarkDataItems(photoView.getWaterMarkItems());
                } catch (Exception ex) {

                }
                try {
                    ImageContainer.getInstance().checkHistoryTextItem(photoView.getTextItems());
                    ImageContainer
                            .getInstance().checkStyleTextItem
                            (photoView.getTextItems());
                    // The text items are copied into a new list that holds both TextItem and
                    // ImageTextItem entries.
                    List items = new ArrayList<>();
                    if (photoView.getTextItems() != null) {
                        items.addAll(photoView.getTextItems());
                    }

                    for (int i = 0; i < items.size(); i++) {
                        if (items.get(i) instanceof TextItem) {
                            TextItem textItem = (TextItem) items.get(i);
                            // Reported for each item whose source is not 2. A slider value of 0
                            // maps to 2, 100 maps to 1, and any other value maps to 3.
                            if (textItem.source == 1 || textItem.source != 2) {
                                byte sliderValue = 2;
                                if (textItem.sliderValue != 0) {
                                    sliderValue = 3;
                                    if (textItem.sliderValue == 100) {
                                        sliderValue = 1;
                                    }
                                }
                                new TextEvent((byte) 7, (byte) 3, sliderValue,
                                        (byte) 0).report();
                            }

                            // Mode 4 text items report event 15, and mode 5 image-text items
                            // report event 16.
                            if (textItem.getMode() == TextModeConstants
                                    .Companion.getMode4()) {
                                new TextEvent((byte) 15, (byte) 3,
                                        (byte) 0, (byte) 0)
                                        .report();


                            }

                        } else if (items.get(i) instanceof ImageTextItem) {
                            ImageTextItem textItem = (ImageTextItem) items.get(i);
                            if (textItem.getMode() == TextModeConstants
                                    .Companion.getMode5()) {
                                new TextEvent((byte) 16, (byte) 3, (byte) 0, (byte) 0)
                                        .report();

                            }
                        }

                    }
                    BaseItemUtils.saveTextItemAttribs(items);
                } catch (Exception ex) {

                }
            }
            handleSaveResult(result);
        } catch (Throwable e) {
            handleSaveThrowable(e);
        } finally {
            // The view is unlocked even when the save throws.
            if (photoView != null) {
                photoView.lock = false;
            }
        }
    }

    protected void saveDraft(String path, List<GridImage> gridBitmaps) {
        // Drafts are written only for resMode 0, 5 or 20, never in batch mode, and never when
        // there are no images, which is logged instead.
        if (AppConfig.resMode != 0
                && AppConfig.resMode != 5
                && AppConfig.resMode != 20)
            return;

        if (ImageContainer.getInstance().isBatchProcessingMode()) {
            return;
        }

        if (ImageContainer.getInstance().getImages() == null) {
            CrashlyticsUtils.logException(new Throwable(
                    "saveDraft is called but ImageContainer.getInstance().getImages()" +
                            " is null"));
            return;
        }

        SharedPreferences prefs = activity.getSharedPreferences("Draft", Activity.MODE_PRIVATE);
        // On the first run, as recorded in the "Draft" preferences, the flag is cleared and the
        // whole draft directory is deleted.
        boolean initCase = prefs.getBoolean("init_case", true);
        if (initCase) {
            prefs.edit().putBoolean("init_case", false).apply();

            deleteRecursive(new File(StoragePaths.getDraftDirPath()));
        }

        Draft.Builder builder = new Draft.Builder();

        String curLayoutName = ImageContainer.getInstance().getLayoutPackageIndex();
        GridItemInfo curLayoutInfo =
                GridItemRepository.getGridGroup(0,
                        ImageContainer.getInstance().getImages().length).findItem(curLayoutName);
        boolean isFreeLayout = false;
        // A layout counts as free if it is built in or its resource is free; Layouts receives the
        // opposite value as its locked flag.
        if (GridItemRepository.isBuiltIn(curLayoutName) || ResourceLockUtils.isFreeResource(curLayoutInfo.getResourceInfo())) {
            isFreeLayout = true;
        }
        // The placeholder name is replaced by the default item's package id for the current video
        // or photo mode and image count, and is kept if no default item is found.
        if ("DEFAULT_LAYOUT_PKG".equals(curLayoutName)) {
            GridItemInfo gridItemInfo = GridItemRepository.getDefaultItem(ImageContainer.getInstance()
                    .isVideoGridMode() ? 1 : 0,
                    ImageContainer.getInstance().getImagesCount());
            if (gridItemInfo != null) {
                curLayoutName = gridItemInfo.getPackageId();
            }
        }

        // Collects a snapshot of ImageContainer, doodleData and photoView into a Draft and writes
        // it to the given path; doodleData and photoView must be non-null here.
        builder.resMode(AppConfig.resMode)
                .isVideoGridSequentialPlay(ImageContainer.getInstance().getVideoGridSequentialPlay())
                .images(ImageContainer.getInstance().getImages())
                .border(new Border(ImageContainer.getInstance().getInner_space(),
                        ImageContainer.getInstance().getOuter_space(),
                        ImageContainer.getInstance().getCorner_radious(),
                        ImageContainer.getInstance().getPattenIndex()))
                .doodle(new Doodle(doodleData.doodleList))
                .layout(new Layouts(curLayoutName, buildLayoutItems(gridBitmaps), !isFreeLayout))
                .background(new Background(
                        0,
                        ImageContainer.getInstance().getBgShapeIndex(),
                        ImageContainer.getInstance().getBgColor(),
                        ImageContainer.getInstance().getBgPattenIndex0(),
                        ImageContainer.getInstance().getBgPattenIndex1(),
                        ImageContainer.getInstance().getBgPath(),
                        ImageContainer.getInstance().getBgType(),
                        ImageContainer.getInstance().isPaidBg()
                ))
                .ratio(new Ratio(ImageContainer.getInstance().getScale(),
                        ImageContainer.getInstance().isFreeFull(),
                        ImageContainer.getInstance().getProportion(),
                        ImageContainer.getInstance().getProportionMode(),
                        ImageContainer.getInstance().getCustomRatio(),
                        ImageContainer.getInstance().getGridMode()
                ))
                .blur(new Blur(
                        ImageContainer.getInstance().getBlurProgress(),
                        ImageContainer.getInstance().getBgType()))
                .assets(photoView.getMvitems())
                .filter(ImageContainer.getInstance().getGlobalFilterData())
                .music(new Music(ImageContainer.getInstance().getVideoMusicPath(),
                        ImageContainer.getInstance().getVideoMusicInfo(),
                        ImageContainer.getInstance().getVideoMusicStartTime(),
                        ImageContainer.getInstance().getVideoMusicOff()))
                .build().save(path);

        // For a temp save the draft file is deleted right after it is written, and the media
        // scanner is told only if the delete succeeded.
        if (isTempSave()) {
            File draftTemp = new File(path);
            if (draftTemp.delete()) {
                MediaScannerConnection.scanFile(activity, new String[] {path}, null, null);
            }
        }
    }

    private List<GridShape> buildLayoutItems(List<GridImage> bounds) {
        // Returns null for a null or empty list; otherwise it returns each image's gridConfig in
        // list order.
        List<GridShape> shapes = null;
        if (bounds != null && bounds.size() > 0) {
            shapes = new ArrayList<GridShape>();
            for (GridImage image : bounds) {
                shapes.add(image.gridConfig);
            }
        }
        return shapes;
    }

    protected void handleSaveResult(GridRenderTask.RenderStatus result) {
        // A null result is handled as a failure, and the retry state is reset after each outcome.
        if (result != null && result.isSuccess()) {
            handleSaveSuccess(result);
        } else if (result != null) {
            handleSaveFailure(result);
        } else {
            handleSaveFailure(null);
        }
        resetRetryState();
    }

    protected void handleSaveSuccess(GridRenderTask.RenderStatus result) {
        outputPath = result.path;
        // An empty path skips both the draft and the media scan.
        if (!TextUtils.isEmpty(outputPath)) {
            saveDraft(outputPath, photoView.getGridBitmapList());
            scanMediaFile(activity, outputPath);
        }
    }

    protected void handleSaveFailure(GridRenderTask.RenderStatus result) {
        // Code 1 posts 700 with the path, code 2 posts 701 with the path and code 3 posts 800, all
        // to the work handler. Any other code, or a null result, sends error 145 to the UI
        // handler.
        if (result != null && result.code == 1) {
            Message msg = Message.obtain();
            msg.what = 700;
            msg.obj = result.path;
            workHandler.sendMessage(msg);
        } else if (result != null && result.code == 2) {
            Message msg = Message.obtain();
            msg.what = 701;
            msg.obj = result.path;
            workHandler.sendMessage(msg);
        } else if (result != null && result.code == 3) {
            Message msg = Message.obtain();
            msg.what = 800;
            workHandler.sendMessage(msg);
        } else {
            Message msg = Message.obtain();
            msg.what = PhotoHandler.MSG_ERROR;
            msg.arg1 = 145;
            uiHandler.sendMessage(msg);
        }
    }

    protected void handleSaveThrowable(Throwable t) {
        AppLog.error("handleSaveThrowable " + t.toString());
        // Each OOM lowers maxImageSize one tier and posts message 1 to retry: 2560 goes to 2048,
        // then 1920, 1080, 1024, 720, 540, 480 and 320. At 320, or at any size not on this ladder
        // such as 1200, error 146 is sent and the retry state is reset.
        if (t instanceof OutOfMemoryError) {
            if (oomRetryCount == 0) {
                originalWidth = maxImageSize;
            }
            oomRetryCount++;

            System.gc();
            System.gc();

            // step down to the next smaller size and retry
            if (maxImageSize == 480) {
                maxImageSize = 320;
                workHandler.sendEmptyMessage(1);
            } else if (maxImageSize == 540) {
                maxImageSize = 480;
                workHandler.sendEmptyMessage(1);
            } else if (maxImageSize == 720) {
                maxImageSize = 540;
                workHandler.sendEmptyMessage(1);
            } else if (maxImageSize == 1024) {
                maxImageSize = 720;
                workHandler.sendEmptyMessage(1);
            } else if (maxImageSize == 1080) {
                maxImageSize = 1024;
                workHandler.sendEmptyMessage(1);
            } else if (maxImageSize == 1660) {
                maxImageSize = 1080;
                workHandler.sendEmptyMessage(1);
            } else if (maxImageSize == 1920) {
                maxImageSize = 1080;
                workHandler.sendEmptyMessage(1);
            } else if (maxImageSize == 2048) {
                maxImageSize = 1920;
                workHandler.sendEmptyMessage(1);
            } else if (maxImageSize > 2048) {
                maxImageSize = 2048;
                workHandler.sendEmptyMessage(1);
            } else {
                uiHandler.sendError(146);
                resetRetryState();
            }
        } else {
            t.printStackTrace();
            String message = t.getMessage();
            // Concatenating with an empty string lets a null message be checked. Text containing
            // "No space" posts 702; anything else posts 700 and files a failure report.
            if (("" + message).contains("No space")) {
                workHandler.sendEmptyMessage(702);
            } else {
                workHandler.sendEmptyMessage(700);
                AlertHelper.reportFailure(activity, workHandler, t, "GridActivity" + "/" + 2);
            }
        }
    }

    protected void resetRetryState() {
        // Logs only when at least one OOM retry happened, then clears both counters.
        if (oomRetryCount != 0) {
            CrashlyticsUtils.logException(new Throwable("OOM retry count = " + oomRetryCount + ", image " +
                    "original width = " + originalWidth));
            oomRetryCount = 0;
            originalWidth = 0;
        }
    }

    protected void saveImage(GridRenderTask task, int type) {
        // The orientation is read before rendering, so every outcome message, including the one
        // after an OOM, can carry it in obj.
        boolean isVertical = DeviceInfo.isVertical(activity);
        try {
            // A successful render with a path posts sendSaveMessage(95) and then message 8 with
            // arg2 equal to 1. Success with an empty path sends error 147, a null result sends
            // error 148, and any failure code or an OOM posts message 8 with arg2 equal to 0; arg1
            // always carries the type.
            GridRenderTask.RenderStatus result = task.execute(true, false);

            if (result != null) {

                if (result.isSuccess()) {
                    savedFile = result.path;
                    if (savedFile == null || savedFile.equals("")) {
                        errorCode = 147;
                        Message msg = Message.obtain();
                        msg.what = PhotoHandler.MSG_ERROR;
                        msg.arg1 = errorCode;
                        uiHandler.sendMessage(msg);
                    } else {
                        sendSaveMessage(95);
                        Message msg = Message.obtain();
                        msg.what = 8;
                        msg.arg1 = type;
                        msg.arg2 = 1;
                        msg.obj = isVertical;
                        workHandler.sendMessage(msg);
                    }
                } else if (result.code == 1) {
                    Message msg2 = Message.obtain();
                    msg2.what = 8;
                    msg2.arg1 = type;
                    msg2.arg2 = 0;
                    msg2.obj = isVertical;
                    workHandler.sendMessage(msg2);
                } else {
                    Message msg2 = Message.obtain();
                    msg2.what = 8;
                    msg2.arg1 = type;
                    msg2.arg2 = 0;
                    msg2.obj = isVertical;
                    workHandler.sendMessage(msg2);
                }
            } else {
                errorCode = 148;
                Message msg = Message.obtain();
                msg.what = PhotoHandler.MSG_ERROR;
                msg.arg1 = errorCode;
                uiHandler.sendMessage(msg);
            }
        } catch (OutOfMemoryError ex) {

            ex.printStackTrace();
            System.gc();
            System.gc();

            Message msg2 = Message.obtain();
            msg2.what = 8;
            msg2.arg1 = type;
            msg2.arg2 = 0;
            msg2.obj = isVertical;
            workHandler.sendMessage(msg2);
        } finally {
            if (photoView != null) {
                photoView.lock = false;
            }
        }
    }

    public boolean isTempSave() {
        return tempSave;
    }

    public void setTempSave(boolean tempSave) {
        this.tempSave = tempSave;
    }

    /**
     * Children are deleted depth-first before their directory, since a directory can only be
     * deleted once it is empty; the return value reflects only the outermost delete.
     */
    private boolean deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                deleteRecursive(child);
            }
        }
        return fileOrDirectory.delete();
    }

    /**
     * Empty interface whose instance setListener stores in the listener field.
     */
    public interface Listener {
    }

    /**
     * Does nothing here; subclasses may override it.
     */
    public void onResume() {
    }


}
