/*
 * Builds and reports one "grid_final_save" event for each saved edit, turning the saved output
 * into small numeric codes. The static entry points saveGridWithText (also reached through
 * normalSave) and saveVideoGrid collect sticker ids and paid-material counts from their arguments,
 * then create a GridSaveInfo. Its constructor reads most other state from the ImageContainer and
 * AppConfig singletons, preferences and the camera config, and toString lays the fields out as
 * key=value pairs joined by &. Static flags, pending markers and fxId/focusId are shared by all
 * instances and change between saves; resetStatics clears the flags and markers, while
 * saveGridWithText clears fxId, focusId and flagSaveK after each report. Inside the constructor,
 * sourceType must be set before the quality code, and the photo/video counts before the sequence
 * code.
 */
package com.bravonex.app.infoc.gridplus;

import android.content.Context;
import android.text.TextUtils;

import com.bravonex.app.cloud.share.newshare.NewShareHelper;
import com.bravonex.app.common.AppConfig;
import com.bravonex.app.iab.IabUtils;
import com.bravonex.app.release.BaseItem;
import com.bravonex.app.release.BitmapPool;
import com.bravonex.app.release.DeviceInfo;
import com.bravonex.app.release.EditImage;
import com.bravonex.app.release.ImageContainer;
import com.bravonex.app.release.StickerItem;
import com.bravonex.app.release.videobackground.VideoBackground;
import com.bravonex.app.slideshow.core.SlideshowSession;
import com.bravonex.app.videoedit.VideoEditInfo;
import com.bravonex.app.videoedit.util.TrialHelper;
import com.bravonex.app.videogrid.VideoGridUtils;
import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.gridlog.BaseEvent;
import com.bravonex.baselib.prefs.AppPreferences;
import com.bravonex.baselib.resources.ResourceLockUtils;
import com.bravonex.imagelib.camera.CameraConfig;
import com.bravonex.imagelib.filter.filterinfo.IFilterInfo;
import com.bravonex.imagelib.resources.filter.FilterGroupInfo;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

public class GridSaveInfo extends BaseEvent {

    /**
     * flagSaveA, B, C, D, H and K are passed to diffMask on every saveGridWithText call and
     * cleared by resetStatics; flagSaveK is also cleared after each such save.
     */
    public static boolean flagSaveA;
    public static boolean flagSaveB;
    public static boolean flagSaveC;
    public static boolean flagSaveD;
    public static boolean flagSaveG;
    public static boolean flagSaveH;
    public static boolean flagSaveK;

    /**
     * Reported as focus_id and fx_id. fxId > 0 is also passed to diffMask as a boolean.
     * saveGridWithText zeroes both after it reports, but resetStatics does not touch them.
     */
    public static int focusId;
    public static int fxId;

    /**
     * Only whether either value is nonzero reaches diffMask; resetStatics sets both back to 0.
     */
    public static byte shareModeE;
    public static byte shareModeF;

    /**
     * Starts at 1 and changes only through setGridVersion. The value 2 maps modes 7 and 10 to edit
     * type 4 instead of 3, and makes their filter lookup use the front camera filter instead of
     * the camera filter.
     */
    private static int gridVersion = 1;

    /**
     * These are set only through markPendingA/B/C, which accept modes 5 and 10 only, and cleared
     * only by resetStatics(). They are passed to diffMask on every save until then.
     */
    private static boolean pendingA;
    private static boolean pendingB;
    private static boolean normalSave;

    /**
     * Both helpers are created lazily and kept apart: encodeShareParam uses shareHelperB and
     * saveGridWithText uses shareHelper. resetStatics creates or resets both.
     */
    private static NewShareHelper shareHelperB;
    private static NewShareHelper shareHelper;

    /**
     * Starts at 0. During construction, getFilterIdFor can add 1 for a paid filter group, and
     * addPaidMat then adds the caller's count on top of that.
     */
    private int paidMatCount = 0;
    private String layout = "";
    private byte curve = 0;
    private byte textPathCount = 0;
    private String videoQuality = "";
    /**
     * This default is overwritten by the constructor from ImageContainer.
     */
    public byte textHistory = 2;
    public byte textStyleNum = 0;
    private String templateId = "";
    private byte frame = 0;

    private int timeLength;
    private int saveTime;
    private int backgroundId;
    private int filterId;
    private int mvId;
    private int feature;

    private byte sourceType;
    private byte formatType;
    private byte quality;
    private byte watermark;
    private byte layoutId;
    private byte watermarkSettings;
    private byte photoNb;
    private byte videoNb;
    private byte sequence;
    private byte upSpacing;
    private byte downSpacing;
    private byte showMember;
    private byte memeLayoutId;

    private long timeStamp;

    private String stickerId;
    private String sameId;

    public GridSaveInfo(int source, int format, int feature, String sticker, int layout,
                        long time, long save, byte textPathCount, byte watermark) {
        boolean isVideoGrid = format == 10;
        sourceType = getEditTypeCode(source);
        formatType = getFormat(format);
        quality = getQuality(isVideoGrid);
        this.watermark = watermark;
        this.feature = feature;
        stickerId = sticker;
        layoutId = getLayoutId(layout);
        timeStamp = time;
        watermarkSettings = AppPreferences.getInstance().isWatermarkEnable() ? (byte) 2 : (byte) 1;
        // Truncating division by 1000, so save = 2500 gives saveTime 2.
        saveTime = (int)(save / 1000);
        photoNb = 0;
        videoNb = 0;
        timeLength = 0;
        // The background id is read only for modes 5, 0, 1, 20, 9, 10, 4, 6 and 14. Any other
        // AppConfig.mode leaves it 0.
        backgroundId = isFilterEnabled() ? ImageContainer.getInstance().getBackgroundId() : 0;
        // This uses the global AppConfig.mode rather than the source argument, and it may raise
        // paidMatCount before any addPaidMat call.
        filterId = getFilterIdFor(AppConfig.mode);

        // A null or empty image array leaves both counts at 0. Each element's path decides which
        // count it adds to.
        EditImage[] images = ImageContainer.getInstance().getImages();
        if (images != null && images.length > 0) {
            for (EditImage image : images) {
                if (BitmapPool.isVideo(image.path)) {
                    videoNb++;
                } else {
                    photoNb++;
                }
            }
        }

        // getSequence reads videoNb, so it has to run after the counting loop above.
        sequence = getSequence();
        // With sequential play the reported length is the sum of the video durations; otherwise it
        // is the longest single duration.
        if (ImageContainer.getInstance().getVideoGridSequentialPlay()) {
            timeLength = (int) VideoGridUtils.getTotalVideoDuration();
        } else {
            timeLength = (int) VideoGridUtils.getMaxVideoDuration();
        }

        // getSameId may write new values to preferences as a side effect.
        sameId = getSameId();

        // Outside a meme layout, upSpacing and downSpacing keep their default of 0.
        updateMemeBorder();
        showMember = IabUtils.isPremiumUser() ? (byte) 1 : (byte) 2;
        // A vertical meme layout gives 1, any other meme layout gives 2, and no meme layout gives
        // 0.
        memeLayoutId = AppConfig.isMemeLayout() ? (AppConfig.isMemeLayoutVertical() ? (byte) 1 : (byte) 2) : (byte) 0;
        if (SlideshowSession.getInstance() == null) {
            mvId = 0;
        } else {
            mvId = SlideshowSession.getInstance().getIndex();
        }

        // Reading the curve type and then setting it to 0 consumes it, so the next save reports 0
        // unless the curve type is set again first.
        curve = AppConfig.getCurveType();
        AppConfig.setCurveType((byte) 0);
        this.textPathCount = textPathCount;

        textHistory = ImageContainer.getInstance().getTextHistoryItem();
        textStyleNum = ImageContainer.getInstance().getTextStyleItemCount();
        // String.valueOf always produces text here, even for an unset pid.
        templateId = String.valueOf(ImageContainer.getInstance().getAppliedTemplatePid());
    }

    /**
     * Adds to the count rather than replacing it, so any paid group already counted by
     * getFilterIdFor stays in the total.
     */
    public void addPaidMat(int paidBgNum) {
        paidMatCount = paidMatCount + paidBgNum;
    }

    public void setLayout(String layout) {
        this.layout = layout;
    }

    /**
     * The spacing values are read only when AppConfig reports a meme layout.
     */
    private void updateMemeBorder() {
        if (!AppConfig.isMemeLayout()) {
            return;
        }
        upSpacing = ImageContainer.getInstance().getUp_spaceUnit100();
        downSpacing = ImageContainer.getInstance().getDown_spaceUnit100();
    }

    /**
     * All saves within five minutes (300000 ms) of the moment the current id was created share
     * that id. The stored time is updated only when a new id is made, so the window does not
     * slide. Example: an id created at minute 0 is reused at minute 4, and a fresh id is made at
     * minute 6. If the stored id is empty inside the window, a new one is made without resetting
     * the time.
     */
    private static String getSameId() {
        long saveTime = AppPreferences.getInstance().getGridFinalSaveLastTime();
        long curTime = System.currentTimeMillis();
        String sameId;
        if (curTime - saveTime > 5 * 60 * 1000) {
            sameId = UUID.randomUUID().toString();
            AppPreferences.getInstance().setGridFinalSaveLastTime(curTime);
            AppPreferences.getInstance().setGridFinalSaveSameId(sameId);
        } else {
            sameId = AppPreferences.getInstance().getGridFinalSaveSameId();
            if (TextUtils.isEmpty(sameId)) {
                sameId = UUID.randomUUID().toString();
                AppPreferences.getInstance().setGridFinalSaveSameId(sameId);
            }
        }
        return sameId;
    }

    /**
     * Reuses a single lazily created helper across calls, so any state that helper keeps persists
     * until resetStatics resets it.
     */
    public static int encodeShareParam(NewShareHelper shareParam) {
        if (shareHelperB == null) {
            shareHelperB = new NewShareHelper();
        }
        return shareHelperB.runtimeMask(shareParam);
    }

    /**
     * Passes zero text paths, zero duration, an empty layout name and no video quality.
     */
    public static void normalSave(int mode, int saveMode, NewShareHelper shareParam, List<BaseItem> stickerList, byte watermark, byte selectImageNum) {
        saveGridWithText(mode, saveMode, shareParam, stickerList, 0, 0, "", watermark, null, selectImageNum);
    }

    /**
     * Collects distinct numeric sticker ids and the number of paid materials, then reports one
     * event. The parameter watermark is passed to the constructor as textPathCount, and textPathCount
     * is passed as the layout code. Each stickerList element is cast to StickerItem, so any other
     * BaseItem type throws ClassCastException.
     */
    public static void saveGridWithText(int mode, int saveMode, NewShareHelper shareParam, List<BaseItem> stickerList, int textPathCount, long duration, String layoutName,
                                        byte watermark, String videoQuality, byte selectImageNum) {
        // A set, so repeated sticker ids are reported once.
        Set<Integer> stickers = new HashSet<>();
        int paidBgNum = 0;
        if (stickerList != null) {
            for (BaseItem item : stickerList) {
                StickerItem sticker = (StickerItem) item;
                if (sticker != null) {
                    if (sticker.isPathBased) {
                        // Every path-based sticker maps to the code 999, so any number of them add
                        // just one 999 entry.
                        stickers.add(999);
                    } else if (!TextUtils.isEmpty(sticker.stickerId) && TextUtils.isDigitsOnly(sticker.stickerId)) {
                        stickers.add(Integer.valueOf(sticker.stickerId));
                    }
                    // Paid stickers are counted per item, not per id. Two copies of the same paid
                    // sticker give one id but add 2 to paidBgNum.
                    if (sticker.stickerInfo != null && ResourceLockUtils.isIapResource(sticker.stickerInfo)) {
                        paidBgNum += 1;
                    }
                }
            }
        }
        // A paid background and a paid template each add one more to the paid count.
        if (ImageContainer.getInstance().isPaidBg()) {
            paidBgNum += 1;
        }

        if (ImageContainer.getInstance().getTemplateContainer() != null && ImageContainer.getInstance().getTemplateContainer().isPaid) {
            paidBgNum += 1;
        }

        // The event timestamp is in whole seconds.
        long curTime = System.currentTimeMillis() / 1000;

        if (shareHelper == null) {
            shareHelper = new NewShareHelper();
        }

        // diffMask is computed before the event is built, from the flag values as they stand at
        // this moment.
        int feature = shareHelper.diffMask(mode, shareParam, flagSaveA, flagSaveB, shareModeE != 0 || shareModeF != 0, pendingA, pendingB, normalSave,
                false, flagSaveC, flagSaveD, flagSaveH, fxId > 0, flagSaveK);

        // The two branches differ only in the sticker string: an empty string, or the ids joined
        // with commas.
        if (stickers.size() == 0) {
            GridSaveInfo saveInfo = new GridSaveInfo(mode, saveMode, feature, "",
                    textPathCount, curTime, duration, watermark, selectImageNum);
            saveInfo.addPaidMat(paidBgNum);
            // The layout name is used only for modes 0 and 5; otherwise layout stays "".
            if (mode == 0 || mode == 5) {
                saveInfo.setLayout(layoutName);
            }
            // A null or empty quality keeps the default "".
            if (!TextUtils.isEmpty(videoQuality)) {
                saveInfo.videoQuality = videoQuality;
            }

            saveInfo.textHistory = ImageContainer.getInstance().getTextHistoryItem();
            saveInfo.textStyleNum = ImageContainer.getInstance().getTextStyleItemCount();
            // frame is 1 when any background shape index other than 0 is in use, and 0 otherwise.
            saveInfo.frame = ImageContainer.getInstance().getBgShapeIndex() != 0 ? (byte) 1 : (byte) 0;
            saveInfo.report();
        } else {
            // Each id is followed by a comma, so {3, 999} gives "3,999," and the order follows
            // HashSet iteration.
            StringBuffer sb = new StringBuffer();
            Iterator<Integer> iter = stickers.iterator();
            while (iter.hasNext()) {
                sb.append(iter.next().intValue());
                sb.append(",");
            }

            GridSaveInfo saveInfo = new GridSaveInfo(mode, saveMode, feature, sb.toString(),
                    textPathCount, curTime, duration, watermark, selectImageNum);
            saveInfo.addPaidMat(paidBgNum);
            if (mode == 0 || mode == 5) {
                saveInfo.setLayout(layoutName);
            }
            if (!TextUtils.isEmpty(videoQuality)) {
                saveInfo.videoQuality = videoQuality;
            }

            saveInfo.textHistory = ImageContainer.getInstance().getTextHistoryItem();
            saveInfo.textStyleNum = ImageContainer.getInstance().getTextStyleItemCount();
            saveInfo.frame = ImageContainer.getInstance().getBgShapeIndex() != 0 ? (byte) 1 : (byte) 0;
            saveInfo.report();
        }

        // These are cleared only after report() returns, so the event built above carries the
        // values set before this save.
        GridSaveInfo.focusId = 0;
        GridSaveInfo.fxId = 0;
        flagSaveK = false;
    }

    @Override
    public String getEventName() {
        return "grid_final_save";
    }

    /**
     * Passes a null Context, so the video-edit check below runs without one.
     */
    public static byte getEditTypeCode(int mode) {
        return getEditType(null, mode);
    }

    /**
     * The video-edit check comes first and returns 18 whatever the mode is. Otherwise the mode is
     * mapped: for example, mode 5 gives 21 in batch processing and 2 otherwise, modes 2 and 3 both
     * give 9, and any mode not listed gives 0.
     */
    public static byte getEditType(Context context, int mode) {
        if (TrialHelper.isVideoEditProcess(context)) {
            return 18;
        }
        switch (mode) {
            case 0:
                if (ImageContainer.getInstance().isChooseVideoOnSingleEdit()) {
                    return 2;
                }
                return 1;
            case 1:
                return 7;
            case 2:
            case 3:
                return 9;
            case 4:
                return 8;
            case 5:
                if (ImageContainer.getInstance().isBatchProcessingMode()) {
                    return 21;
                }
                return 2;
            case 6:
                return 6;
            case 7:
                if (gridVersion == 2) {
                    return 4;
                }
                return 3;
            case 10:
                if (gridVersion == 2) {
                    return 4;
                }
                return 3;
            case 14:
                return 11;
            case 15:
                return 12;
            case 16:
                return 14;
            case 18:
                return 17;
        }
        return 0;
    }

    /**
     * Reads sourceType, so the constructor sets sourceType first. Edit type 6 uses the named
     * quality setting (for example "HIGH" gives 12, compared without case), and unknown names give
     * 0.
     */
    private byte getQuality(boolean isVideoGrid) {
        if (sourceType == 6) {
            String quality = DeviceInfo.getSaveQuality(TheApplication.getAppContext());
            if ("smart".equalsIgnoreCase(quality)) {
                return 11;
            } else if ("high".equalsIgnoreCase(quality)) {
                return 12;
            } else if ("medium".equalsIgnoreCase(quality)) {
                return 13;
            } else if ("low".equalsIgnoreCase(quality)) {
                return 14;
            }
            return 0;
        } else if (!isVideoGrid) {
            int resolution = DeviceInfo.getSaveResolution(TheApplication.getAppContext());
            byte result = 0;
            if (resolution == 480) {
                result = 7;
            } else if (resolution == 720) {
                result = 1;
            } else if (resolution == 1024) {
                result = 2;
            } else if (resolution == 1080) {
                result = 3;
            } else if (resolution == 1660) {
                result = 4;
            } else if (resolution == 1920) {
                result = 5;
            } else if (resolution == 2048) {
                result = 6;
            } else if (resolution == 2560) {
                result = 8;
            }

            if (sourceType == 5) {
                return 1;
            }
            return result;
        } else {
            // For a video grid, edit types 1 and 2 take 21 or 22 from a grid position of 720 or
            // 1080 (0 for any other value); every other type gives 11.
            if (sourceType == 1 || sourceType == 2) {
                int result = VideoGridUtils.getGridPosition();
                if (result == 720) {
                    return 21;
                } else if (result == 1080) {
                    return 22;
                } else {
                    return 0;
                }
            } else {
                return 11;
            }
        }
    }

    private boolean isFilterEnabled() {
        return AppConfig.mode == 5 || AppConfig.mode == 0 ||
                AppConfig.mode == 1 || AppConfig.mode == 20 ||
                AppConfig.mode == 9 || AppConfig.mode == 10 ||
                AppConfig.mode == 4 || AppConfig.mode == 6 ||
                AppConfig.mode == 14;
    }

    /**
     * Only video grid mode with at least one video yields 1 or 2. One video gives 1; several give
     * 2 with sequential play and 1 without. Every other case gives 99.
     */
    private byte getSequence() {
        if (ImageContainer.getInstance().isVideoGridMode()) {
            if (videoNb == 1) {
                return 1;
            } else if (videoNb > 1) {
                if (ImageContainer.getInstance().getVideoGridSequentialPlay()) {
                    return 2;
                } else {
                    return 1;
                }
            }
        }
        return 99;
    }

    /**
     * The value is not checked, so anything other than 2 behaves like the default 1.
     */
    public static void setGridVersion(int version) {
        gridVersion = version;
    }

    /**
     * 10 gives 1, 2 gives 2, 3 gives 4, and every other value gives 3. The starting value 2 is
     * always overwritten.
     */
    private byte getFormat(int format) {
        byte formatType = 2;
        if (10 == format) {
            formatType = 1;
        } else if (2 == format) {
            formatType = 2;
        } else if (3 == format) {
            formatType = 4;
        } else {
            formatType = 3;
        }
        return formatType;
    }

    /**
     * Inputs 1/2 and 3/4 are swapped (1 gives 2, 3 gives 4). 0 and any value outside 0..4 give 0.
     */
    private byte getLayoutId(int layout) {
        byte layoutId = 0;
        if (layout == 0) {
            layoutId = 0;
        } else if (layout == 1) {
            layoutId = 2;
        } else if (layout == 2) {
            layoutId = 1;
        } else if (layout == 3) {
            layoutId = 4;
        } else if (layout == 4) {
            layoutId = 3;
        }
        return layoutId;
    }

    /**
     * focusId, fxId and gridVersion are left unchanged here.
     */
    public static void resetStatics() {
        flagSaveA = false;
        flagSaveB = false;
        flagSaveC = false;
        flagSaveD = false;
        shareModeE = 0;
        shareModeF = 0;
        flagSaveH = false;
        flagSaveK = false;
        pendingA = false;
        pendingB = false;
        normalSave = false;
        if (shareHelper == null) {
            shareHelper = new NewShareHelper();
        } else {
            shareHelper.reset();
        }
        if (shareHelperB == null) {
            shareHelperB = new NewShareHelper();
        } else {
            shareHelperB.reset();
        }
    }

    /**
     * Calls with any mode other than 5 or 10 have no effect.
     */
    public static void markPendingA(int mode) {
        if (mode == 5 || mode == 10) {
            pendingA = true;
        }
    }

    public static void markPendingB(int mode) {
        if (mode == 5 || mode == 10) {
            pendingB = true;
        }
    }

    /**
     * Unlike the A and B markers, this one takes no mode and is set on every call.
     */
    public static void markPendingC() {
        normalSave = true;
    }

    public static boolean isPendingA() {
        return pendingA;
    }

    public static boolean isPendingB() {
        return pendingB;
    }

    /**
     * The C marker is kept in the normalSave field.
     */
    public static boolean isPendingC() {
        return normalSave;
    }

    // Returns the applied filter id for the edit mode; a paid filter group also counts as paid material.
    public int getFilterIdFor(int mode) {
        // A filter whose type is 0 counts as no filter here, and the result stays 0.
        int filterId = 0;
        FilterGroupInfo groupInfo = null;
        if (mode == 0 || mode == 1 || mode == 20) {
            FilterGroupInfo globalGroup = ImageContainer.getInstance().getGlobalFilterGroup();
            IFilterInfo globalFilterInfo = ImageContainer.getInstance().getGlobalFilterInfo();
            if (globalGroup != null && globalFilterInfo != null && globalFilterInfo.getType() != 0) {
                filterId = globalFilterInfo.getId();
                groupInfo = globalGroup;
            }
        } else if (mode == 6) {
            FilterGroupInfo videoGroupInfo = ImageContainer.getInstance().getVideoGroupInfo();
            IFilterInfo videoFilterInfo = ImageContainer.getInstance().getVideoFilterInfo();
            if (videoGroupInfo != null && videoFilterInfo != null && videoFilterInfo.getType() != 0) {
                filterId = videoFilterInfo.getId();
                groupInfo = videoGroupInfo;
            }
        } else if (mode == 7) {
            // gridVersion decides which camera filter applies: the front one for version 2,
            // otherwise the general camera one.
            if (gridVersion == 2) {
                if (CameraConfig.frontGroup != null && CameraConfig.frontFilter != null
                        && CameraConfig.frontFilter.getType() != 0) {
                    filterId = CameraConfig.frontFilter.getId();
                    groupInfo = CameraConfig.frontGroup;
                }
            } else if (CameraConfig.cameraGroup != null && CameraConfig.cameraFilter != null
                    && CameraConfig.cameraFilter.getType() != 0) {
                filterId = CameraConfig.cameraFilter.getId();
                groupInfo = CameraConfig.cameraGroup;
            }
        } else if (mode == 10) {
            // The scan stops at the first image whose group maps to a nonzero id. Until then, each
            // image with a typed filter overwrites imageFilterId and groupInfo.
            EditImage[] images = ImageContainer.getInstance().getImages();
            int imageFilterId = 0;
            if (images != null && images.length > 0) {
                int mappedId = 0;
                for (int index = 0; index < images.length; index++) {
                    if (images[index].getFilterGroup() != null && images[index].getFilterInfo() != null) {
                        if (images[index].getFilterInfo().getType() != 0) {
                            mappedId = FilterGroupMapper.getGroupId(images[index].getFilterGroup().id);
                            imageFilterId = images[index].getFilterInfo().getId();
                            groupInfo = images[index].getFilterGroup();
                        }
                        if (mappedId != 0) {
                            break;
                        }
                    }
                }
                filterId = mappedId;
            }
            // filterId here is the mapped group id, used only to pick a branch. If it is 0, the
            // camera filter wins when present, else the last typed image filter. If it is nonzero,
            // the image's own filter id is reported. Example: group maps to 7 and the filter id is
            // 42, so 42 is returned.
            if (filterId == 0) {
                if (gridVersion == 2) {
                    if (CameraConfig.frontGroup == null || CameraConfig.frontFilter == null
                            || CameraConfig.frontFilter.getType() == 0) {
                        filterId = imageFilterId;
                    } else {
                        filterId = CameraConfig.frontFilter.getId();
                        groupInfo = CameraConfig.frontGroup;
                    }
                } else if (CameraConfig.cameraGroup == null || CameraConfig.cameraFilter == null
                        || CameraConfig.cameraFilter.getType() == 0) {
                    filterId = imageFilterId;
                } else {
                    filterId = CameraConfig.cameraFilter.getId();
                    groupInfo = CameraConfig.cameraGroup;
                }
            } else {
                filterId = imageFilterId;
            }
        } else {
            EditImage[] images = ImageContainer.getInstance().getImages();
            // Mode 4 with more than one image uses the global filter. All other cases scan the
            // images as mode 10 does, but always return imageFilterId and never fall back to the
            // camera.
            if (mode != 4 || images == null || images.length <= 1) {
                if (images != null && images.length > 0) {
                    int mappedId = 0;
                    int imageFilterId = 0;
                    for (int index = 0; index < images.length; index++) {
                        if (images[index].getFilterGroup() != null && images[index].getFilterInfo() != null) {
                            if (images[index].getFilterInfo().getType() != 0) {
                                mappedId = FilterGroupMapper.getGroupId(images[index].getFilterGroup().id);
                                imageFilterId = images[index].getFilterInfo().getId();
                                groupInfo = images[index].getFilterGroup();
                            }
                            if (mappedId != 0) {
                                break;
                            }
                        }
                    }
                    filterId = imageFilterId;
                }
            } else {
                FilterGroupInfo globalGroup = ImageContainer.getInstance().getGlobalFilterGroup();
                IFilterInfo globalFilterInfo = ImageContainer.getInstance().getGlobalFilterInfo();
                if (globalGroup != null && globalFilterInfo != null && globalFilterInfo.getType() != 0) {
                    filterId = globalFilterInfo.getId();
                    groupInfo = globalGroup;
                }
            }
        }
        // At most one paid group is counted: the one whose filter was chosen.
        if (groupInfo != null && ResourceLockUtils.isIapResource(groupInfo)) {
            paidMatCount++;
        }
        return filterId;
    }

    @Override
    public String toString() {
        // paidMatCount is narrowed to byte here, so 128 prints as -128. fxId and focusId are the
        // static values at the moment of the call.
        return "source=" + sourceType + "&format=" + formatType + "&quality=" + quality + "&watermark=" + watermark
                + "&feature=" + feature + "&sticker_id=" + stickerId + "&layout_id=" + layoutId + "&time_stamp=" + timeStamp
                + "&watermark_settings=" + watermarkSettings + "&video_nb=" + videoNb + "&photo_nb=" + photoNb
                + "&timelength=" + timeLength + "&savetime=" + saveTime + "&background_id=" + backgroundId
                + "&sameid=" + sameId + "&filter_id=" + filterId + "&sequence=" + sequence
                + "&memeborder_up=" + upSpacing + "&memeborder_down=" + downSpacing + "&show_member=" + showMember
                + "&memelayout_id=" + memeLayoutId + "&fx_id=" + fxId + "&focus_id=" + focusId + "&mv_id=" + mvId
                + "&num_paid_mat=" + (byte) paidMatCount + "&layout=" + layout + "&curve=" + curve
                + "&text_path_count=" + textPathCount + "&video_quality=" + videoQuality
                + "&text_history=" + textHistory + "&text_style_num=" + textStyleNum + "&template_id=" + templateId
                + "&frame=" + frame;
    }

    /**
     * Sticker ids and paid counts are gathered as in saveGridWithText. Width and height end up
     * only in the video_quality text.
     */
    public static void saveVideoGrid(int width, int height, int feature, List<BaseItem> stickerList, VideoEditInfo info,
                                     byte watermark, long videoDuration, long saveTime, byte textPathCount) {
        int bgType = getBackgroundType(info);
        int filterId = getFilterId(info);
        Set<Integer> stickers = new HashSet<>();
        int paidBgNum = 0;
        if (stickerList != null) {
            for (BaseItem item : stickerList) {
                StickerItem sticker = (StickerItem) item;
                if (sticker != null) {
                    if (sticker.isPathBased) {
                        stickers.add(999);
                    } else if (!TextUtils.isEmpty(sticker.stickerId) && TextUtils.isDigitsOnly(sticker.stickerId)) {
                        stickers.add(Integer.valueOf(sticker.stickerId));
                    }
                    if (sticker.stickerInfo != null && ResourceLockUtils.isIapResource(sticker.stickerInfo)) {
                        paidBgNum += 1;
                    }
                }
            }
        }
        if (ImageContainer.getInstance().isPaidBg()) {
            paidBgNum += 1;
        }
        if (ImageContainer.getInstance().getTemplateContainer() != null && ImageContainer.getInstance().getTemplateContainer().isPaid) {
            paidBgNum += 1;
        }
        // Whole seconds, as in saveGridWithText.
        long curTime = System.currentTimeMillis() / 1000;

        if (stickers.size() == 0) {
            saveVideoGridInternal(width, height, feature, "", bgType, filterId,
                    watermark, videoDuration, curTime, saveTime, paidBgNum, textPathCount);
        } else {
            StringBuffer sb = new StringBuffer();
            Iterator<Integer> iter = stickers.iterator();
            while (iter.hasNext()) {
                sb.append(iter.next().intValue());
                sb.append(",");
            }
            saveVideoGridInternal(width, height, feature, sb.toString(), bgType, filterId,
                    watermark, videoDuration, curTime, saveTime, paidBgNum, textPathCount);
        }
    }

    /**
     * The id of the edit's filter, or 0 when there is no info or no filter.
     */
    private static int getFilterId(VideoEditInfo info) {
        if (info != null && info.filterInfo != null) {
            return info.filterInfo.getId();
        }
        return 0;
    }

    /**
     * A null info, an unrecognized background type, or a pattern whose main type is neither 2 nor
     * 3 all give 0.
     */
    private static int getBackgroundType(VideoEditInfo info) {
        int i = 0;
        if (info != null) {
            if (info.backgroundType == VideoBackground.BackgroundType.VIDEO_BACKGROUND_TYPE_BLUR_CONTENT.getId()) {
                i = 4;
            } else if (info.backgroundType == VideoBackground.BackgroundType.VIDEO_BACKGROUND_TYPE_COLOR.getId()) {
                i = 3;
            } else if (info.backgroundType == VideoBackground.BackgroundType.VIDEO_BACKGROUND_TYPE_PATTERN.getId()) {
                if (info.patternMainType == 2) {
                    i = 5;
                } else if (info.patternMainType == 3) {
                    i = 6;
                }
            } else if (info.backgroundType == VideoBackground.BackgroundType.VIDEO_BACKGROUND_TYPE_FILE_IMAGE.getId()) {
                i = 2;
            }
        }
        return i;
    }

    private static void saveVideoGridInternal(int width, int height, int feature, String sticker, int bgType, int filterId,
                                              byte watermark, long videoDuration, long curTime, long saveTime, int paidBgNum, byte textPathCount) {
        // The constructor still runs all its singleton reads and side effects, such as consuming
        // the curve type and the filter lookup. Most of the fields are then overwritten below;
        // fields not set here, for example paidMatCount, mvId and the text counts, keep the
        // constructor's values.
        GridSaveInfo saveInfo = new GridSaveInfo(5, 10, feature, sticker, 0, curTime, saveTime, textPathCount, (byte) 0);
        saveInfo.sourceType = 18;
        saveInfo.formatType = 1;
        saveInfo.quality = 21;
        saveInfo.watermark = watermark;
        saveInfo.watermarkSettings = AppPreferences.getInstance().isWatermarkEnable() ? (byte) 2 : (byte) 1;

        saveInfo.sequence = 99;
        saveInfo.feature = feature;
        saveInfo.stickerId = sticker;
        saveInfo.layoutId = 0;
        saveInfo.timeStamp = curTime;

        saveInfo.photoNb = 0;
        saveInfo.videoNb = 1;
        // Truncating division, so 15999 gives 15.
        saveInfo.timeLength = (int) (videoDuration / 1000);
        saveInfo.saveTime = (int) (saveTime / 1000);
        saveInfo.filterId = filterId;
        saveInfo.backgroundId = bgType;
        // The constructor has just refreshed the stored id, so this second call falls inside the
        // five-minute window and returns the same id.
        saveInfo.sameId = getSameId();
        saveInfo.showMember = IabUtils.isPremiumUser() ? (byte) 1 : (byte) 2;
        // Formatting uses the default locale, so a 1280 by 720 save is written as "1280*720" in
        // that locale's digits.
        saveInfo.videoQuality = String.format(Locale.getDefault(), "%d*%d", width, height);
        saveInfo.report();
    }
}
