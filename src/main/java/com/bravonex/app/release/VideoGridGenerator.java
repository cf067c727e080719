/*
 * Saves a grid either as a rendered image or as an ffmpeg-built video. onSaveStart sizes a
 * GridRenderTask from the grid container and from settings in the ImageContainer singleton, then
 * runs saveWork on a new thread. onSaveError rebuilds the task at a given size and retries through
 * saveImage. For video, createVideo optionally trims the chosen music before generateVideoGrid
 * combines the attached clips and overlays. In sequential play, completion chains on to
 * encodeAudio and then encodeAudioWithProgress. Each stage stores its job in videoTask and its
 * Disposable in subscription, so both follow the most recent stage, and progress is mapped into
 * bands on uiHandler.
 */
package com.bravonex.app.release;

import android.os.Environment;
import android.os.Message;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.bravonex.app.R;
import com.bravonex.app.common.GridItemRepository;
import com.bravonex.app.common.util.PathUtils;
import com.bravonex.app.videogrid.VideoGridUtils;
import com.bravonex.baselib.DisposableObserverBase;
import com.bravonex.baselib.filelog.FileHelper;
import com.bravonex.baselib.util.AppLog;
import com.bravonex.ffmpeg.FFmpegManager;
import com.bravonex.ffmpeg.FfmpegCommandBuilder;
import com.bravonex.ffmpeg.FfmpegJob;
import com.bravonex.ffmpeg.OverlayItem;
import com.bravonex.imagelib.ImageLibConfig;
import com.bravonex.videolib.util.VideoLimits;

import io.reactivex.disposables.Disposable;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class VideoGridGenerator extends ReleaseBaseActivity {
    /**
     * Supplies the container whose layout width and height drive every output size computed here.
     */
    protected BackgroundEditor gridState;

    /**
     * When true, output dimensions are forced even and getOrientation returns 10.
     */
    private boolean videoMode;
    /**
     * Holds the ffmpeg job of the current stage. It is replaced as trim, grid and audio stages
     * chain, and it is nulled by clearVideoTask.
     */
    private FfmpegJob videoTask;
    /**
     * Set in every observer's onSubscribe, so it refers to the stage that subscribed last.
     */
    private Disposable subscription;
    /**
     * Read once in the constructor, so later changes in ImageContainer do not affect this
     * instance.
     */
    private boolean sequentialPlay;
    /**
     * False until onSaveStart checks a template, and exposed through isPremiumSave.
     */
    private boolean flagReady = false;

    public VideoGridGenerator(EditorActivity activity,
            EditImage[] effects,
            PhotoHandler uiHandler,
            PhotoView photoView,
            BackgroundEditor gridState,
            DoodleView doodleData,
            boolean videoMode) {
        this.activity = activity;
        this.effects = effects;
        this.uiHandler = uiHandler;
        this.photoView = photoView;
        this.gridState = gridState;
        this.doodleData = doodleData;
        this.videoMode = videoMode;
        this.sequentialPlay = ImageContainer.getInstance().getVideoGridSequentialPlay();
    }

    @Override
    public void onSaveStart() {
        ViewGroup.LayoutParams gridParam = gridState.container.getLayoutParams();
        int gridWidth = gridParam.width;
        int gridHeight = gridParam.height;
        float scale;
        int saveW, saveH;

        // A stored scale above 1 fixes the height at maxImageSize and scales the width. Otherwise
        // the width is fixed. Example for the else branch: a 1000x2000 container with maxImageSize
        // 2560 gives scale 2.56 and saveH 5120, which exceeds 4096. The clamp then sets scale
        // 2.048, saveW 2048 and saveH 4096.
        if (ImageContainer.getInstance().getScale() > 1) {
            scale = (float) maxImageSize / (float) gridHeight;
            saveW = (int) (gridWidth * scale);
            saveH = maxImageSize;
            if (maxImageSize == 2560 && saveW > 4096) {
                scale = (float) 4096 / gridWidth;
                // maxImageSize is overwritten here as well, so the field keeps the clamped value.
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

        if (!videoMode && photoView != null && !photoView.hasGifContent()) uiHandler.setProgress(8, 1);

        // The template check runs only when gridState is a TemplateGridTask holding a template.
        // Its result is what isPremiumSave later returns.
        if (gridState instanceof TemplateGridTask && ((TemplateGridTask) gridState).templateGrid !=
                null) {
            flagReady = ((TemplateGridTask) gridState).checkTemplate(((TemplateGridTask) gridState).templateGrid);
        }

        // Video output always uses 2. A still image uses 1 in landscape and 2 otherwise.
        int output = videoMode
                ? 2
                : (DeviceInfo.isLandscape(activity) ? 1 : 2);

        if (photoView != null && photoView.hasGifContent()) {
            // Round up to even dimensions.
            saveW++;
            // Incrementing and then halving rounds an odd size up and leaves an even one
            // unchanged: 1707 becomes 1708 and 1706 stays 1706.
            saveW = saveW / 2 * 2;
            saveH++;
            saveH = saveH / 2 * 2;
        }

        final GridRenderTask task =
                new GridRenderTask(activity, evenSize(saveW), evenSize(saveH), effects, output,
                        uiHandler, photoView, doodleData);

        task.setBackground(ImageContainer.getInstance().isNoBg(),
                ImageContainer.getInstance().getBgType(),
                ImageContainer.getInstance().getBgPath(), null);
        task.setScale(scale);
        task.setWatermarkEnabled(isProVersion());
        task.setVideoMode(videoMode);

        if (ImageContainer.getInstance().getGridMode() == 4) {
            task.setMaskImages(ImageContainer.getInstance().getMaskImages());
        }

        if (!ImageContainer.getInstance().isNoBg()) {
            task.setBackgroundStyle(ImageContainer.getInstance().getBgShapeIndex(),
                    ImageContainer.getInstance().getBgColor(),
                    ImageContainer.getInstance().getBgPattenIndex0(),
                    ImageContainer.getInstance().getBgPattenIndex1());
        }

        // The padding base is the width when the stored scale is below 1, and the height
        // otherwise.
        float space;
        if (ImageContainer.getInstance().getScale() < 1) {
            space = saveW;
        } else space = saveH;

        float outSpace = ImageContainer.getInstance().getOuter_space();

        if (gridState.shapeIndex != 0 && !ImageContainer.getInstance().isNoBg() &&
                (outSpace != 0 || ImageContainer.getInstance().getInner_space() != 0)) {
            // With a background shape and a nonzero outer or inner space, a fixed fraction is
            // added on top of the percentage.
            outSpace = outSpace / 100.0f + 0.00479166666666666666666666666667f;
        } else {
            outSpace /= 100.0f;
        }

        // Example without the added fraction: an outer space of 5 on a 2560 base gives 0.05 × 2560
        // = 128 pixels of padding on both edges.
        outSpace *= space;

        task.setPadding(outSpace, outSpace, scale);

        if (!GridItemRepository.isBuiltIn(ImageContainer.getInstance().getLayoutPackageIndex())
                && ImageContainer.getInstance().getGridMode() == 4) {
            task.setUseMask(true);
        }

        // Still renders without GIF content report 21. Video or GIF saves report 2, leaving room
        // for the later ffmpeg bands.
        if (!videoMode && photoView != null && !photoView.hasGifContent()) {
            uiHandler.setProgress(21, 1);
        } else uiHandler.setProgress(2, 1);

        new Thread(new Runnable() {
            @Override
            public void run() {
                saveWork(task);
            }
        }).start();
    }

    /**
     * Example: in video mode 1707 becomes 1708. A size of 0, or any size outside video mode, is
     * returned unchanged.
     */
    private int evenSize(int size) {
        if (videoMode && size != 0 && (size % 2 != 0)) size++;
        return size;
    }

    @Override
    public void onSaveError(int size) {
        // The retry size is kept in layoutIndex before the grid's resources are released and the
        // activity prepares the retry.
        layoutIndex = size;
        sendSaveMessage(5);
        gridState.onReleaseResources();
        ((EditorActivity) activity).prepareSaveRetry();

        ViewGroup.LayoutParams gridParam = gridState.container.getLayoutParams();
        int gridWidth = gridParam.width;
        int gridHeight = gridParam.height;
        float scale = 1.0f;

        // sampleStep picks a fixed scale between 1.0 and 9/16 and stores it in ImageContainer. Any
        // other step leaves the stored scale as it is. Every value set here is at most 1.
        switch (sampleStep) {
            case 0:
                scale = 1.0f;
                ImageContainer.getInstance().setScale(scale);
                break;
            case 1:
                scale = 0.75f;
                ImageContainer.getInstance().setScale(scale);
                break;
            case 2:
                scale = 5.0f / 7.0f;
                ImageContainer.getInstance().setScale(scale);
                break;
            case 3:
                scale = 2.0f / 3.0f;
                ImageContainer.getInstance().setScale(scale);
                break;
            case 4:
                scale = 0.6f;
                ImageContainer.getInstance().setScale(scale);
                break;
            case 5:
                scale = 9.0f / 16.0f;
                ImageContainer.getInstance().setScale(scale);
                break;
            default:
                break;
        }

        boolean noBg = ImageContainer.getInstance().isNoBg();
        int shape = ImageContainer.getInstance().getBgShapeIndex();
        int color = ImageContainer.getInstance().getBgColor();
        int pattern0 = ImageContainer.getInstance().getBgPattenIndex0();
        int pattern1 = ImageContainer.getInstance().getBgPattenIndex1();

        int saveW, saveH;

        if (ImageContainer.getInstance().getScale() > 1) {
            // The output size is now derived from the retry size instead of maxImageSize, for
            // example size 1200 on a 600-wide container gives scale 2.0, saveW 1200 and saveH
            // twice the container height.
            scale = (float) size / (float) gridParam.height;
            saveW = (int) (gridWidth * scale);
            saveH = size;
        } else {
            scale = (float) size / (float) gridParam.width;
            saveW = size;
            saveH = (int) (gridHeight * scale);
        }

        sendSaveMessage(8);

        final GridRenderTask task =
                new GridRenderTask(activity, saveW, saveH, gridState.items, 1,
                        uiHandler, photoView, doodleData);

        task.setBackground(noBg, ImageContainer.getInstance().getBgType(),
                ImageContainer.getInstance().getBgPath(), null);
        task.setScale(scale);

        if (!noBg) task.setBackgroundStyle(shape, color, pattern0, pattern1);

        float space;
        if (ImageContainer.getInstance().getScale() < 1) {
            space = saveW;
        } else space = saveH;

        float outSpace = ImageContainer.getInstance().getOuter_space();
        // Unlike onSaveStart, the shape case here adds a different fixed fraction and ignores the
        // inner space.
        if (shape != 0 && !noBg) {
            outSpace = outSpace / 100.0f + 0.00575f;
            outSpace *= space;
        } else {
            outSpace /= 100.0f;
            outSpace *= space;
            // Dividing by 0.975 enlarges the scale slightly: 1.0 becomes about 1.0256.
            scale /= (1 - 2.5f / 100.0f);
        }

        task.setPadding(outSpace, outSpace, scale);

        sendSaveMessage(21);

        new Thread(new Runnable() {
            @Override
            public void run() {
                // saveImage receives the retry size, and it runs on its own thread like the first
                // attempt.
                saveImage(task, size);
            }
        }).start();
    }

    @Override
    public int getOrientation() {
        // Still output without GIF content uses 1 for landscape and 2 otherwise. Video mode, or a
        // photoView with GIF content, gives 10.
        if (!videoMode && (photoView == null || !photoView.hasGifContent())) {
            return DeviceInfo.isLandscape(activity) ? 1 : 2;
        } else return 10;
    }

    @Override
    protected void handleSaveSuccess(GridRenderTask.RenderStatus status) {
        String filename = status.path;
        boolean isGifAttached = false;
        // Any effect carrying an attachment marks the result as needing GIF handling. The loop
        // stops at the first one found.
        for (EditImage image : effects) {
            if (image.hasAttachment()) {
                isGifAttached = true;
                break;
            }
        }

        boolean handleGifFile = isGifAttached;
        if (photoView != null && photoView.hasGifContent()) {
            handleGifFile = true;
        }

        // GIF results outside a temporary save go to uiHandler as message 28 carrying the status,
        // and outputPath is not set here.
        if (handleGifFile && !tempSave) {
            Message msg = Message.obtain();
            msg.what = 28;
            msg.obj = status;

            uiHandler.sendMessage(msg);
        } else {
            outputPath = filename;
            // An empty path skips both the draft and the media scan.
            if (!TextUtils.isEmpty(outputPath)) {
                // The draft is saved only when photoView is available.
                if (photoView != null) saveDraft(filename, photoView.getGridBitmapList());
                scanMediaFile(activity, outputPath);
            }
        }
    }

    public FfmpegJob createVideo(String videoGridPath, ArrayList<OverlayItem> overlays) {
        // If music is selected,
        // trim the audio first.
        if (ImageContainer.getInstance().getVideoMusicPath() != null) {
            return trimMusic(videoGridPath, overlays);
        } else {
            // An empty audio path makes generateVideoGrid add no extra audio track.
            return generateVideoGrid(videoGridPath, "", overlays);
        }
    }

    public FfmpegJob getVideoTask() {
        // Returns whichever stage is current: the trim job, the grid job or an audio job.
        return this.videoTask;
    }

    public void clearVideoTask() {
        this.videoTask = null;
    }

    public Disposable getSubscription() {
        return subscription;
    }

    public FfmpegJob trimMusic(final String path, final ArrayList<OverlayItem> overlays) {
        String musicPath = ImageContainer.getInstance().getVideoMusicPath();
        final String audioOutputPath;
        String extension = PathUtils.getExtension(musicPath);
        String start = VideoLimits.formatTime(ImageContainer.getInstance().getVideoMusicStartTime());

        float totalDuration;
        // Sequential play trims the music to the summed clip length. Otherwise it uses the longest
        // clip.
        totalDuration= (sequentialPlay) ? VideoGridUtils.getTotalVideoDuration() :
                VideoGridUtils.getMaxVideoDuration();

        String tempDir = PathUtil.getTempDir(activity);
        new File(tempDir).mkdirs();
        // The file name is stamped with the current millisecond and keeps the music file's
        // extension so the trimmed copy has the same format.
        audioOutputPath = tempDir + "/PhotoGrid_Plus_" + System.currentTimeMillis() + "." + extension;


        String[] ffmpegCommand = new FfmpegCommandBuilder().buildTrimAudioCommand(start, musicPath, audioOutputPath, String.valueOf(totalDuration));

        videoTask = FFmpegManager.getInstance()
                .runCommandDefault(ffmpegCommand, new DisposableObserverBase() {
                    @Override
                    public void onNext(Object o) {
                        parseProgress((String) o);
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        // Kept so callers can reach the running trim through getSubscription.
                        VideoGridGenerator.this.subscription = d;
                    }

                    public void parseProgress(String s) {
                    }

                    @Override
                    public void onError(Throwable e) {
                        AppLog.error("[trim] onError() called with: e = [" + e.getMessage() +
                                "]", e);
                        // A failed trim releases ffmpeg, starts no grid job and reports the
                        // failure to handleSaveFailure.
                        FFmpegManager.getInstance().release();
                        handleSaveFailure((GridRenderTask.RenderStatus) null);
                    }

                    @Override
                    public void onComplete() {
                        File audioFile = new File(audioOutputPath);
                        String newMusicPath;

                        // If the trim produced no file, the grid is built with an empty audio
                        // path, which adds no extra audio.
                        if (audioFile.exists()) {
                            newMusicPath = audioOutputPath;
                        } else {
                            newMusicPath = "";
                        }

                        // The grid job replaces the trim job in videoTask, but the value already
                        // returned to the caller is still the trim job.
                        videoTask = generateVideoGrid(path, newMusicPath, overlays);
                    }
                });

        return videoTask;
    }

    /**
     * Generate output path for video grid
     *
     * @return {@link String} Path for video grid
     * In case of fail to refer to any video grid paths, it will be null
     */
    private String getVideoSavePath() {
        // Fall back to the external storage directory
        // when the stored path can't be used
        Calendar cal = Calendar.getInstance();
        // Tries the stored save directory first. If it cannot be created, an app-named folder
        // under external storage is used and stored as the new save path.
        String path = PathUtil.getSavePath(activity);
        if (!FileHelper.exists(path)) {
            if (!FileHelper.createDirectory(path)) {
                path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/"
                        + activity.getString(R.string.app_name);
                if (!FileHelper.exists(path)) {
                    if (FileHelper.createDirectory(path)) {
                        PathUtil.setSavePath
                                (activity, path);
                    } else {
                        AppLog.error("[getVideoGridSavePath] failed to create video grid: " +
                                path);
                        return null;
                    }
                } else {
                    PathUtil.setSavePath(activity, path);
                }
            }
        }
        // resolveFile returning null triggers a second attempt under the external-storage folder.
        // A second null makes this method return null.
        String filename = FileHelper.resolveFile(path + File.separator +
                "PhotoGrid_Plus_" + cal.getTimeInMillis() + ".mp4");
        if (filename == null) {
            path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/"
                    + activity.getString(R.string.app_name);
            filename = FileHelper.resolveFile(path + File.separator + "PhotoGrid_Plus_"
                    + cal.getTimeInMillis() + ".mp4");
            if (filename == null) {
                AppLog.error("[getVideoGridSavePath] failed to create video grid: " +
                        filename);
                return null;
            } else PathUtil.setSavePath(activity, path);
        }
        return filename;
    }

    /**
     * Intermediate video path for sequential play
     */
    private String getSequentialVideoPath() {
        // Timestamped by millisecond, so each sequential save gets a new intermediate file name.
        return PathUtil.getSavePath(activity) + ImageLibConfig.FileStorage.getRootPath(activity)
                + File.separator + "PhotoGrid_Plus_sequential_" + System.currentTimeMillis()
                + ".mp4";
    }

    /**
     * Temp audio path for sequential play
     */
    private String getSequentialAudioPath() {
        // Uses the same naming as the intermediate video, with an .aac extension.
        return PathUtil.getSavePath(activity) + ImageLibConfig.FileStorage.getRootPath(activity)
                + File.separator + "PhotoGrid_Plus_sequential_" + System.currentTimeMillis()
                + ".aac";
    }

    private boolean containsGif(ArrayList<OverlayItem> overlayItems) {
        // A null list counts as having no GIF overlay.
        if (overlayItems == null) return false;
        for (int i = 0; i < overlayItems.size(); i++) {
            if (overlayItems.get(i).gif) return true;
        }
        return false;
    }

    public FfmpegJob generateVideoGrid(String tempVideoPath, final String audioPath, final ArrayList<OverlayItem> overlays) {
        // The save path is resolved before the empty check, so directories may already be created
        // even when the job is not started.
        final String videoOutputPath = getVideoSavePath();
        final FfmpegCommandBuilder builder = new FfmpegCommandBuilder();
        float gifPreferredDuration = 0;
        boolean containsGif = containsGif(overlays);
        if (containsGif) {
            for (int i = 0; i < overlays.size(); i++) {
                // The maximum is taken over every overlay, not only GIF ones. Example: durations
                // 1200 and 2500 ms give 2500, raised to the 3000 ms floor, which becomes 3.0
                // seconds. A 4500 ms overlay would give 4.5 seconds.
                gifPreferredDuration = Math.max(gifPreferredDuration, overlays.get(i).durationMs);
            }

            gifPreferredDuration = Math.max(gifPreferredDuration, 3000f) / 1000f;
        }

        // Failure is reported and no job is started for an empty output path.
        if (TextUtils.isEmpty(videoOutputPath)) {
            // Status code 2 with an empty path is reported, and null is returned instead of a job.
            handleSaveFailure(
                    new GridRenderTask.RenderStatus(2, ""));
            return null;
        }

        // Clips are added in the order getSortedItems returns, which is descending attachment
        // order unless playing sequentially.
        List<EditImage> items = getSortedItems(sequentialPlay);
        for (int i = 0; i < items.size(); i++) {
            builder.addClip(items.get(i).attachment.getClip());
        }

        // sequential play use total duration of video clips
        // normal mode use max duration of video clips
        final float duration = (sequentialPlay) ? VideoGridUtils.getTotalVideoDuration()
                : items.isEmpty() ? 0 : VideoGridUtils.getMaxVideoDuration();
        // A temporary save always encodes 1 second. Otherwise the clip duration is used, falling
        // back to the GIF duration, which stays 0 when there is no GIF.
        final float totalDuration = (isTempSave()) ? 1f : (duration > 0) ? duration : gifPreferredDuration;

        builder.setInputPath(tempVideoPath);
        builder.setOutputPath(videoOutputPath);
        if (sequentialPlay) {
            // Sequential play writes separate intermediate video and audio files, which the later
            // audio stages read.
            builder.setVideoOutputPath(getSequentialVideoPath());
            builder.setAudioOutputPath(getSequentialAudioPath());
        }
        builder.setDuration(totalDuration);

        if (!TextUtils.isEmpty(audioPath)) {
            builder.setExtraAudioPath(audioPath);
        }

        // Clearing first leaves only the overlays passed to this call on the builder.
        builder.clearOverlays();
        if (overlays != null) builder.addOverlays(overlays);

        videoTask = FFmpegManager.getInstance().createVideoGrid(builder, new DisposableObserverBase() {
            @Override
            public void onNext(Object o) {
                parseProgress((String) o);
            }

            @Override
            public void onSubscribe(Disposable d) {
                VideoGridGenerator.this.subscription = d;
            }

            public void parseProgress(String s) {
                if (TextUtils.isEmpty(s)) return;

                // Example: the token "time=00:01:30.5" splits into "time=00", "01" and "30.5", and
                // parseTime yields 90.5 seconds.
                String[] out = s.split(" ");
                for (String token : out) {
                    if (token.startsWith("time=")) {
                        String[] times = token.split(":");
                        float time = parseTime(times);
                        int offset = sequentialPlay ? 60
                                : 90;
                        // Maps elapsed time onto a band: 10 to 100 normally, or 10 to 70 in
                        // sequential play so the audio stages can fill the rest. Example: 15 of 30
                        // seconds gives 0.5 × 90 + 10 = 55.
                        int progress = (int) ((time / totalDuration) * offset) + 10;
                        uiHandler.setProgress(progress, 1);
                        break;
                    }
                }
            }

            @Override
            public void onError(Throwable e) {
                GridRenderTask.RenderStatus status = null;
                // Only the exact message "Audio encoding failed" becomes status code 3. Any other
                // error, including a null throwable, reports a null status.
                if (e != null && "Audio encoding failed".equals(e.getMessage())) {
                    status = new GridRenderTask.RenderStatus(3, "");
                }
                handleSaveFailure(status);
            }

            @Override
            public void onComplete() {
                if (sequentialPlay) {
                    // Sequential play is not finished here. The audio job that comes back takes
                    // over videoTask.
                    videoTask = encodeAudio(builder);
                } else {
                    outputPath = videoOutputPath;
                    if (!TextUtils.isEmpty(outputPath)) {
                        if (photoView != null) saveDraft(videoOutputPath, photoView.getGridBitmapList());
                        scanMediaFile(activity, outputPath);
                    }
                }
            }
        }, sequentialPlay, 30);

        return videoTask;
    }

    /**
     * The first part is ignored because it still holds the "time=" prefix. Only minutes and
     * seconds are used, and anything other than three parts gives 0.
     */
    private float parseTime(String[] times) {
        float minute = 0;
        float second = 0;
        if (times != null && times.length == 3) {
            try {
                minute = Float.parseFloat(times[1]);
                second = Float.parseFloat(times[2]);
            } catch (NumberFormatException e) {
                AppLog.error("[generateVideoGrid] Failed to parse ffmpeg result: " + e
                        .getMessage(), e);
            }
            second += 60 * minute;
        }
        return second;
    }

    /**
     * Keeps only effects with an attachment. Sequential play keeps them in effects order.
     */
    private List<EditImage> getSortedItems(boolean sequential) {
        List<EditImage> list = new ArrayList<>();
        for (EditImage item : effects) {
            if (item.hasAttachment()) {
                list.add(item);
            }
        }

        // Do not sort it if playing sequentially.
        if (!sequential) {
            // Sort the items by attachment order, descending.
            Collections.sort(list, new Comparator<EditImage>() {
                @Override
                public int compare(EditImage o1, EditImage o2) {
                    // Higher attachment order comes first. Collections.sort is stable, so equal
                    // orders keep their effects order.
                    if (o1.attachment.order > o2.attachment.order) return -1;
                    else if (o1.attachment.order < o2.attachment.order) return 1;
                    else return 0;
                }
            });
        }

        return list;
    }

    private FfmpegJob encodeAudio(final FfmpegCommandBuilder builder) {
        // Truncated to whole seconds, so 12.7 becomes 12.
        final int duration = (int) builder.getDuration();

        return FFmpegManager.getInstance().createVideo(builder, new DisposableObserverBase() {
            @Override
            public void onNext(Object o) {
                parseProgress((String) o);
            }

            @Override
            public void onSubscribe(Disposable d) {
                VideoGridGenerator.this.subscription = d;
            }

            public void parseProgress(String s) {
                if (TextUtils.isEmpty(s)) return;

                String[] out = s.split(" ");
                for (String token : out) {
                    if (token.startsWith("time=")) {
                        String[] times = token.split(":");
                        float time = parseTime(times);
                        // Fills the 70 to 80 band after the grid stage's 10 to 70.
                        int progress = (int) ((time / duration) * 10) + 70;
                        uiHandler.setProgress(progress, 1);
                        break;
                    }
                }
            }

            @Override
            public void onError(Throwable e) {
                AppLog.error("[createSequentialAudioFile] onError() called with: = ["
                        + (e != null ? e.getMessage() : "null") + "]", e);
                handleSaveFailure((GridRenderTask.RenderStatus)null);
            }

            @Override
            public void onComplete() {
                // Completion chains to the final stage, which replaces videoTask again.
                videoTask = encodeAudioWithProgress(builder);
            }
        }, 10);
    }

    private FfmpegJob encodeAudioWithProgress(final FfmpegCommandBuilder builder) {
        final int duration = (int) builder.getDuration();
        // The builder's output path is the save path set in generateVideoGrid, so the finished
        // file lands there.
        final String path = builder.getOutputPath();

        videoTask =  FFmpegManager.getInstance().createVideoScaled(builder, new DisposableObserverBase() {
            @Override
            public void onNext(Object o) {
                parseProgress((String) o);
            }

            @Override
            public void onSubscribe(Disposable d) {
                VideoGridGenerator.this.subscription = d;
            }

            public void parseProgress(String s) {
                if (TextUtils.isEmpty(s)) return;

                String[] out = s.split(" ");
                for (String token : out) {
                    if (token.startsWith("time=")) {
                        String[] times = token.split(":");
                        float time = parseTime(times);
                        // Fills the last band, from 80 to 100.
                        int progress = (int) ((time / duration) * 20) + 80;
                        uiHandler.setProgress(progress, 1);
                        break;
                    }
                }
            }

            @Override
            public void onError(Throwable e) {
                AppLog.error("[createSequentialAudioFile] onError() called with: = ["
                        + (e != null ? e.getMessage() : "null") + "]", e);
                handleSaveFailure((GridRenderTask.RenderStatus)null);
            }

            @Override
            public void onComplete() {
                // Only this final sequential stage records outputPath, saves the draft and scans
                // the file.
                outputPath = path;
                if (!TextUtils.isEmpty(outputPath)) {
                    if (photoView != null) saveDraft(path, photoView.getGridBitmapList());
                    scanMediaFile(activity, outputPath);
                }
            }
        }, 10);

        return videoTask;
    }

    public boolean isPremiumSave() {
        // Reflects only the template check made by the latest onSaveStart.
        return flagReady;
    }
}
