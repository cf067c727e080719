/*
 * Exports the grid editor's content as an image and, when the render returns no per-item results,
 * encodes that image with the photo view's overlay items into an MP4 through an FFmpeg task.
 * onSaveStart sizes the output like a still save, rescales each image's batch size in batch mode
 * and makes both sides even when the view holds GIF content, then calls saveWork on a new thread.
 * handleSaveSuccess either forwards a multi-result render to uiHandler or calls generateVideoGrid.
 * generateVideoGrid picks an output file, sets the duration from the overlays and maps FFmpeg
 * progress lines onto the 10 to 100 progress range. videoTask and subscription hold the running
 * encode for callers.
 */
package com.bravonex.app.release;

import android.app.Activity;
import android.os.Environment;
import android.os.Message;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.bravonex.app.R;
import com.bravonex.app.common.GridInfoManager;
import com.bravonex.app.common.GridItemRepository;
import com.bravonex.baselib.DisposableObserverBase;
import com.bravonex.baselib.file.FileUtils;
import com.bravonex.baselib.util.AppLog;
import com.bravonex.ffmpeg.FFmpegManager;
import com.bravonex.ffmpeg.FFmpegTask;
import com.bravonex.ffmpeg.FfmpegCommandBuilder;
import com.bravonex.ffmpeg.OverlayItem;
import io.reactivex.disposables.Disposable;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

public class VideoGridTask extends BaseGridTask {
    /**
     * Supplies the container size, shape index and items used by both save paths.
     */
    protected EditorState editorState;

    /**
     * Set only when generateVideoGrid creates an encode; stays null until then and after
     * clearVideoTask.
     */
    private FFmpegTask videoTask;
    /**
     * Filled in by the encode observer's onSubscribe and handed out by getSubscription.
     */
    private Disposable subscription;

    public VideoGridTask(
            Activity activity,
            GridImage[] effects,
            ProgressHandler progressHandler,
            PhotoView photoView,
            EditorState editorState,
            RenderSettings doodleSettings) {
        this.activity = activity;
        this.effects = effects;
        this.uiHandler = progressHandler;
        this.photoView = photoView;
        this.editorState = editorState;
        this.doodleData = doodleSettings;
    }

    /**
     * Does anything only in grid mode 2. It rescales each image's batch size in place by the same
     * rule as the main output: the height becomes maxImageSize when the container scale is above
     * 1, otherwise the width does, with the 4096 cap only when maxImageSize is 2560. Example:
     * batch 1200 x 1600 with scale 1 and maxImageSize 2560 becomes 2560 x 3413. The values are
     * written back, so after a call the batch size is the export size.
     */
    private void adjustBatchSizes() {
        if (ImageContainer.getInstance().getGridMode() == 2) {
            GridImage[] images = ImageContainer.getInstance().getImages();
            if (images != null) {
                for (GridImage gridImage : images) {
                    int batchWidth = gridImage.getBatchWidth();
                    int batchHeight = gridImage.getBatchHeight();
                    float scale = ImageContainer.getInstance().getScale();

                    if (scale > 1) {
                        float f = (float) this.maxImageSize / (float) batchHeight;
                        int saveWidth = (int) ((float) batchWidth * f);
                        int saveHeight = this.maxImageSize;
                        if (this.maxImageSize == 2560 && saveWidth > 4096) {
                            saveWidth = 4096;
                            f = (float) saveWidth / (float) batchWidth;
                            saveHeight = (int) ((float) batchHeight * f);
                            // The cap only changes this image's size; the shared maxImageSize
                            // stays as it is for the images after this one.
                        }
                        gridImage.setBatchWidth(saveWidth);
                        gridImage.setBatchHeight(saveHeight);
                    } else {
                        int finalSaveWidth = this.maxImageSize;
                        float f = (float) this.maxImageSize / (float) batchWidth;
                        int finalSaveHeight = (int) ((float) batchHeight * f);
                        if (this.maxImageSize == 2560 && finalSaveHeight > 4096) {
                            finalSaveHeight = 4096;
                            f = (float) finalSaveHeight / (float) batchHeight;
                            finalSaveWidth = (int) ((float) batchWidth * f);
                        }
                        gridImage.setBatchWidth(finalSaveWidth);
                        gridImage.setBatchHeight(finalSaveHeight);
                    }
                }
            }
        }
    }

    /**
     * Returns 10 when StickerCounter finds items among the photo view's decoration items,
     * otherwise the inherited value; onSaveStart uses it unless cut-out mode forces 1.
     */
    @Override
    public int getOrientation() {
        if (photoView != null && StickerCounter.Companion.hasItems(photoView.getDeconItems())) {
            return 10;
        }
        return super.getOrientation();
    }

    /**
     * Sizes the output, adjusts batch and GIF dimensions, configures the renderer from
     * ImageContainer and starts saveWork on a background thread.
     */
    @Override
    public void onSaveStart() {
        ViewGroup.LayoutParams layoutParams = editorState.container.getLayoutParams();
        int width = layoutParams.width;
        int height = layoutParams.height;
        int finalSaveWidth;
        int finalSaveHeight;
        float f;
        if (ImageContainer.getInstance().getScale() > 1) {
            f = (float) this.maxImageSize / (float) height;
            finalSaveWidth = (int) ((float) width * f);
            finalSaveHeight = this.maxImageSize;
            if (this.maxImageSize == 2560 && finalSaveWidth > 4096) {
                finalSaveWidth = 4096;
                f = (float) finalSaveWidth / (float) width;
                finalSaveHeight = (int) ((float) height * f);
                // maxImageSize is overwritten with the clamped side, and adjustBatchSizes below
                // reads this new value.
                this.maxImageSize = finalSaveHeight;
            }
        } else {
            finalSaveWidth = this.maxImageSize;
            f = (float) this.maxImageSize / (float) width;
            finalSaveHeight = (int) ((float) height * f);
            if (this.maxImageSize == 2560 && finalSaveHeight > 4096) {
                finalSaveHeight = 4096;
                f= (float) finalSaveHeight / (float) height;
                finalSaveWidth = (int) ((float) width * f);
                this.maxImageSize = finalSaveWidth;
            }
        }
        // process batch mode image size
        if (ImageContainer.getInstance().isBatchProcessingMode()) {
            // This runs after the main size is set, so if a clamp rewrote maxImageSize the batch
            // sizes use that value and their own 2560 check does not match.
            adjustBatchSizes();
        }
        if (photoView != null && photoView.hasGifContent()) { // make sure size can be divisible by 2
            // Example: 2049 becomes 2050 and stays 2050, while 2048 becomes 2049 and goes back to
            // 2048, so odd sides round up by one and even sides are kept. f is not updated for the
            // extra pixel.
            finalSaveWidth++;
            finalSaveWidth = (finalSaveWidth / 2) * 2;
            finalSaveHeight++;
            finalSaveHeight = (finalSaveHeight / 2) * 2;
        }
        uiHandler.updateProgress(8, 1);

        // Cut-out mode always renders with orientation 1.
        int i = ImageContainer.getInstance().isCutOut() ? 1 : getOrientation();

        final GridRenderer renderer = new GridRenderer(this.activity, finalSaveWidth, finalSaveHeight, effects, i, uiHandler, this.photoView, doodleData);

        // b adds cut-out mode to the no-background flag used for setBackground and the style call,
        // while the padding test below checks isNoBg alone.
        boolean b = ImageContainer.getInstance().isCutOut() || ImageContainer.getInstance().isNoBg();
        renderer.setBackground(b, ImageContainer.getInstance().getBgType(), ImageContainer.getInstance().getBgPath(), null);

        renderer.setScale(f);
        renderer.setProVersion(isProVersion());
        if (ImageContainer.getInstance().getGridMode() == 4) {
            renderer.setMaskImages(ImageContainer.getInstance().getMaskImages());
        }

        if (!b) {
            renderer.setBackgroundStyle(
                    ImageContainer.getInstance().getBgShapeIndex(),
                    ImageContainer.getInstance().getBgColor(),
                    ImageContainer.getInstance().getBgPattenIndex0(),
                    ImageContainer.getInstance().getBgPattenIndex1());
        }
        float temp = 0.0f;
        // Padding is a share of the output width when the container scale is below 1, otherwise of
        // the height.
        if (ImageContainer.getInstance().getScale() < 1.0f) {
            temp = finalSaveWidth;
        } else {
            temp = finalSaveHeight;
        }
        float border = ImageContainer.getInstance().getOuter_space();
        // Example: outer space 5 on a 2560 side gives 128 px with no shape, or about 152.5 px with
        // a shape, a background and non-zero spacing.
        if (editorState.shapeIndex != 0 && !ImageContainer.getInstance().isNoBg() &&
                (border != 0 || ImageContainer.getInstance().getInner_space() != 0)) {
            border = border / 100 + 0.009583333f;
            renderer.setBorder(border * temp, border * temp, f);
        } else {
            renderer.setBorder(border / 100 * temp, border / 100 * temp, f);
        }

        // The custom mask needs both a layout package that is not built in and grid mode 4.
        if (!GridItemRepository.isBuiltIn(ImageContainer.getInstance().getLayoutPackageIndex()) &&
                ImageContainer.getInstance().getGridMode() == 4) {
            renderer.setCustomMask(true);
        }
        uiHandler.updateProgress(21, 1);
        // renderer is final so the Runnable can capture it; the method returns while saveWork
        // runs.
        new Thread(new Runnable() {
            public void run() {
                saveWork(renderer);
            }
        }).start();
    }

    /**
     * layoutIndex serves as the target side in pixels: it is stored in the field, then divided by
     * the container's layout height or width to get scale.
     */
    @Override
    public void onSaveError(final int layoutIndex) {
        this.layoutIndex = layoutIndex;
        sendSaveMessage(5);
        editorState.onReleaseResources();
        ((EditorActivity) activity).prepareResave();
        ViewGroup.LayoutParams layoutParams = editorState.container.getLayoutParams();
        int width = layoutParams.width;
        int height = layoutParams.height;
        // Cases 0 to 5 set a scale of 1 or below, so sizing then fixes the width; other sampleStep
        // values keep the previous scale.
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
            scale = (float) layoutIndex / (float) layoutParams.height;
            saveWidth = (int) ((float) layoutParams.width * scale);
            saveHeight = layoutIndex;
        } else {
            scale = (float) layoutIndex / (float) layoutParams.width;
            saveHeight = (int) ((float) layoutParams.height * scale);
            saveWidth = layoutIndex;
        }
        sendSaveMessage(8);
        // The retry renders editorState.items with orientation 1 and skips the GIF rounding, batch
        // rescaling and mask settings used by onSaveStart.
        final GridRenderer renderer = new GridRenderer(this.activity, saveWidth, saveHeight,
                editorState.items, 1, uiHandler, photoView, doodleData);
        renderer.setBackground(isNoBg, ImageContainer.getInstance().getBgType(), ImageContainer.getInstance().getBgPath(), null);

        renderer.setScale(scale);
        if (!isNoBg) {
            renderer.setBackgroundStyle(
                    index,
                    bgColor,
                    index0,
                    index1);
        }
        float temp = 0.0f;
        if (ImageContainer.getInstance().getScale() < 1.0f) {
            temp = saveWidth;
        } else {
            temp = saveHeight;
        }
        float border = ImageContainer.getInstance().getOuter_space();
        // This test ignores the spacing values and adds 0.0115; without a shape, scale is divided
        // by 0.975, so 2.048 becomes about 2.1005.
        if (index != 0 && !isNoBg) {
            border = border / 100 + 0.0115f;
            renderer.setBorder(border * temp, border * temp, scale);
        } else {
            renderer.setBorder(border / 100 * temp, border / 100 * temp, scale / 0.975f);
        }
        sendSaveMessage(21);
        new Thread(new Runnable() {
            public void run() {
                saveImage(renderer, layoutIndex);
            }
        }).start();
    }

    /**
     * Handles a finished still render and decides whether an MP4 encode follows it.
     */
    @Override
    protected void handleSaveSuccess(final GridRenderer.RenderResult obj) {
        outputPath = obj.path;
        // A non-empty results list goes to uiHandler as message 28 carrying the whole result, and
        // no video is made. Otherwise a non-empty path starts the encode from the rendered image.
        // With no results and an empty path nothing is sent.
        if (obj.results != null && obj.results.size() > 0) {
            String path = obj.path;
            Message msg = Message.obtain();
            msg.what = 28;
            msg.obj = obj;
            uiHandler.sendMessage(msg);
        } else if (!TextUtils.isEmpty(outputPath)) {
            generateVideoGrid(outputPath, photoView.getGridBitmapList());
            // This scans the rendered still; the MP4 gets its own scan in onComplete, which also
            // sets outputPath to the MP4 path.
            scanMediaFile(activity, outputPath);
        }
    }

    /**
     * Delegates with an empty bgm string.
     */
    public FFmpegTask generateVideoGrid(String inputFilePath, ArrayList<OverlayItem> data) {
        return generateVideoGrid(inputFilePath, "", data);
    }

    /**
     * Returns the task from the last encode started, or null.
     */
    public FFmpegTask getVideoTask() {
        return videoTask;
    }

    /**
     * Only drops the reference; nothing here stops the encode.
     */
    public void clearVideoTask() {
        videoTask = null;
    }

    /**
     * Null until the encode observer has been subscribed.
     */
    public Disposable getSubscription() {
        return subscription;
    }

    // parses the "time=" value of an ffmpeg progress line as minutes * 60 + seconds
    private float parseTime(String[] timeArray) {
        float seconds = 0;
        // Expects exactly three parts from splitting a token such as time=00:01:05.50 on ':'. Part
        // 0 still holds the time= prefix and is not parsed, so this gives 1 x 60 + 5.5 = 65.5. Any
        // other length gives 0.
        if (timeArray != null && timeArray.length == 3) {
            float minutes = 0;
            try {
                minutes = Float.parseFloat(timeArray[1]);
                seconds = Float.parseFloat(timeArray[2]);
            } catch (NumberFormatException e){
                // If the minutes part fails, seconds stays 0 and the result is 0; if only the
                // seconds part fails, the result is minutes x 60.
                AppLog.error("[generateVideoGrid] Failed to parse ffmpeg result: " + e.getMessage(), e);
            }
            return minutes * 60 + seconds;
        }
        return 0;
    }

    /**
     * Returns the path of a newly created .mp4 file named with the current time in milliseconds,
     * or null when no file could be created.
     */
    private String getVideoGridSavePath() {
        String outputFilePath = null;
        Calendar calendar = Calendar.getInstance();
        String str = PathUtil.getSavePath(activity);
        // When the stored directory is missing and cannot be made, falls back to a folder named
        // after the app under external storage and stores it as the new save path. If that folder
        // cannot be made either, returns null.
        if (!FileUtils.exists(str) && !FileUtils.mkdirs(str)) {
            str = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + activity.getString(R.string.app_name);
            if (!FileUtils.exists(str)) {
                if (FileUtils.mkdirs(str)) {
                    PathUtil.setSavePath(activity, str);
                } else {
                    AppLog.error("[getVideoGridSavePath] failed to create video grid: " + str);
                    return null;
                }
            } else {
                PathUtil.setSavePath(activity, str);
            }
        }
        
        str = str + File.separator + "PhotoGrid_Plus_" + calendar.getTimeInMillis() + ".mp4";
        outputFilePath = FileUtils.createFile(str);
        // If creating the file fails, tries once more in the fallback folder with the same
        // timestamp, and stores that folder as the save path only on success.
        if (outputFilePath == null) {
            String dir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + activity.getString(R.string.app_name);
            str = dir + File.separator + "PhotoGrid_Plus_" + calendar.getTimeInMillis() + ".mp4";
            outputFilePath = FileUtils.createFile(str);
            if (outputFilePath == null) {
                AppLog.error("[getVideoGridSavePath] failed to create video grid: " + str);
                return null;
            } else {
                PathUtil.setSavePath(activity, dir);
            }
        }

        return outputFilePath;
    }

    /**
     * Builds an FFmpeg command that reads videoGridPath, writes to a new file from
     * getVideoGridSavePath and applies data as overlays. It starts the command through
     * FFmpegManager and keeps the task in videoTask. The observer reports progress, sends errors
     * to handleSaveFailure and scans the finished file.
     */
    public FFmpegTask generateVideoGrid(String videoGridPath, String bgm, ArrayList<OverlayItem> data) {
        final String filePath = getVideoGridSavePath();
        FfmpegCommandBuilder cmdBuilder = new FfmpegCommandBuilder();
        // Failure is reported and no encode is started.
        if (TextUtils.isEmpty(filePath)) {
            handleSaveFailure(new GridRenderer.RenderResult(2, ""));
            return null;
        }

        long videoTime = 0;
        // The duration is the longest overlay durationMs. Example: overlays of 2500 and 4200 ms
        // give 4200 ms, or 4.2 s; if every overlay is under 3000 ms, the duration is 3 s.
        for (int i=0;i<data.size();i++) {
            OverlayItem item = data.get(i);
            videoTime = Math.max(videoTime, item.durationMs);
        }
        // min setting is 3s, 3000 millisecond
        videoTime = Math.max(videoTime, 3000L);

        cmdBuilder.setInput(videoGridPath);
        cmdBuilder.setOutput(filePath);

        final float videoTimeInSeconds = (float)videoTime / 1000.0f;
        cmdBuilder.setDuration(videoTimeInSeconds);
        cmdBuilder.setDefaultOptions();
        if (data != null) {
            cmdBuilder.setOverlays(data);
        }

        videoTask = FFmpegManager.getInstance().createGifVideo(cmdBuilder, new DisposableObserverBase() {
            @Override
            public void onSubscribe(Disposable d) {
                // Keeps the Disposable so getSubscription can return it.
                subscription = d;
            }

            @Override
            public void onNext(Object o) {
                parseProgress((String) o);
            }

            // Uses only the first token that starts with time=. Progress is time / duration x 90 +
            // 10, so the encode covers 10 to 100; 2.1 s of 4.2 s gives 55. Lines without such a
            // token leave the progress unchanged.
            public void parseProgress(String s) {
                if (!TextUtils.isEmpty(s)) {
                    String[] items = s.split(" ");
                    for (String one :items) {
                        if (one.startsWith("time=")) {
                            String[] timeStr = one.split(":");
                            float time = parseTime(timeStr);
                            int progress = (int)((time/videoTimeInSeconds*90))+10;
                            uiHandler.updateProgress(progress, 1);
                            break;
                        }
                    }
                }
            }

            @Override
            public void onError(Throwable e) {
                GridRenderer.RenderResult result = null;
                // Only an error whose message is exactly Audio encoding failed gets result code 3;
                // every other error, including a null one, passes null to handleSaveFailure.
                if (e != null && "Audio encoding failed".equals(e.getMessage())) {
                    result = new GridRenderer.RenderResult(3, "");
                }
                handleSaveFailure(result);
            }

            @Override
            public void onComplete() {
                // outputPath now points at the MP4 rather than the rendered still set in
                // handleSaveSuccess.
                outputPath = filePath;
                if (!TextUtils.isEmpty(outputPath)) {
                    scanMediaFile(activity, outputPath);
                }
            }
        }, false, 30);
        return videoTask;
    }
}
