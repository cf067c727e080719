/*
 * Records the editor state at the start of a share session and later decides whether anything has
 * been edited since. setup captures the parameters, border flag, a combined corner value, the
 * watermark id and a baseline of the container's images; store updates only the parameters.
 * hasChanges builds a NewShareHelper from the stored values and takes a diff mask using
 * GridSaveInfo flags. It combines that mask with per-image, border, watermark and parameter
 * checks, and any single one reports a change.
 */
package com.bravonex.app.cloud.share.newshare;

import android.text.TextUtils;

import com.bravonex.app.common.AppConfig;
import com.bravonex.app.infoc.gridplus.GridSaveInfo;
import com.bravonex.app.release.EditImage;
import com.bravonex.app.release.ImageContainer;
import com.bravonex.app.videogrid.VideoGridUtils;
import com.bravonex.baselib.prefs.AppPreferences;

import java.util.HashMap;

public class ShareSessionState {

    protected int mode;
    protected int layoutId;
    protected int extra;
    protected long timestamp;
    protected boolean flagE;
    protected boolean flagF;
    protected boolean picBorder;
    protected int proportion;
    protected int bgType;
    protected float cornerRadius;

    protected int watermarkId;
    /**
     * Baseline images keyed by their position in the container, compared by path and fit in
     * isImageChanged.
     */
    protected HashMap<Integer, EditImage> imageMap = new HashMap<>();

    public ShareSessionState() {
        setup(0, 0, 0, 0, false, 0, 0, false);
    }

    public void setup(int mode, int layoutId, int extra, long timestamp, boolean flagE, int proportion, int bgType, boolean flagF) {
        ImageContainer container = ImageContainer.getInstance();
        this.layoutId = layoutId;
        this.mode = mode;
        this.extra = extra;
        this.timestamp = timestamp;
        this.flagE = flagE;
        this.proportion = proportion;
        this.bgType = bgType;
        this.flagF = flagF;
        picBorder = container.isPicBorder();
        // Example: corner 4, shape index 1 and inner space 2 with three images give 7. With one
        // image, inner space is left out and the result is 5. hasChanges rebuilds the same sum to
        // detect a border edit.
        cornerRadius = container.getCorner_radious() + container.getBgShapeIndex();
        if (container != null && container.getImages() != null) {
            if (container.getImages().length != 1) {
                cornerRadius += container.getInner_space();
            }
            watermarkId = AppPreferences.getInstance().getWatermarkId();
            boolean singleVideo = VideoGridUtils.isSingleVideoOnly();
            for (int i = 0; i < container.getImages().length; i++) {
                EditImage image = container.getImages()[i].copy();
                // When only a single video is present, the baseline images are marked fit, so a
                // current image that is not fit reads as changed.
                if (singleVideo) {
                    image.isFit = true;
                }
                imageMap.put(i, image);
            }
        }
    }

    /**
     * Does not re-read the container. With imageMap empty, isImageChanged reports no change for
     * every index.
     */
    public void reset() {
        mode = 0;
        layoutId = 0;
        extra = 0;
        timestamp = 0;
        flagE = false;
        flagF = false;
        picBorder = false;
        proportion = 0;
        bgType = 0;
        cornerRadius = 0;
        watermarkId = 0;
        imageMap.clear();
    }

    /**
     * Unlike setup, this leaves the image baseline, border flag, corner value and watermark id
     * untouched.
     */
    public void store(int mode, int layoutId, int extra, long timestamp, boolean flagE, int proportion, int bgType, boolean flagF) {
        this.layoutId = layoutId;
        this.mode = mode;
        this.extra = extra;
        this.timestamp = timestamp;
        this.flagE = flagE;
        this.proportion = proportion;
        this.bgType = bgType;
        this.flagF = flagF;
    }

    public boolean hasChanges() {
        boolean imageChanged = false;
        // A fresh helper loads the current container state. update then writes the stored values,
        // and the argument order puts proportion into modeB and bgType into modeA, so either one
        // being non-zero sets bit 0x02.
        NewShareHelper newShareHelper = new NewShareHelper();
        newShareHelper.update(mode, layoutId, extra, timestamp, flagE, proportion, bgType, flagF);
        int changeMask = computeMask(newShareHelper);
        ImageContainer container = ImageContainer.getInstance();
        // A sum: with non-negative values, any non-zero mode, layoutId or extra makes it positive.
        // Example: mode 1, layout 0, extra 0 gives 1.
        int p2 = mode + layoutId + extra;
        boolean borderChanged = false;
        if (container != null && container.getImages() != null) {
            if (container.getImages().length != 1) {
                borderChanged = cornerRadius != container.getCorner_radious() + container.getInner_space() + container.getBgShapeIndex();
            } else {
                borderChanged = cornerRadius != container.getCorner_radious() + container.getBgShapeIndex();
            }
            // Stops at the first image that is transformed or differs from its baseline.
            for (int index = 0; index < container.getImages().length && !imageChanged; index++) {

                imageChanged = container.getImages()[index].isTransformed() || isImageChanged(index, container.getImages()[index]);
            }
        }
        // The p2 and isBorderChanged terms count any non-zero stored parameter as a change. So
        // false needs all-zero parameters, a zero mask, and untouched images, border and
        // watermark.
        return changeMask > 0 || imageChanged || p2 > 0 || isBorderChanged() || borderChanged || isWatermarkChanged();
    }

    /**
     * The helper is passed as both receiver and argument. Comparison bits therefore stay clear,
     * and the mask reflects only the GridSaveInfo flags, the helper's own values and the
     * container.
     */
    private int computeMask(NewShareHelper newShareHelper) {
        return newShareHelper.diffMask(AppConfig.mode, newShareHelper,
            GridSaveInfo.flagSaveA,
            GridSaveInfo.flagSaveB,
            GridSaveInfo.shareModeE != 0 || GridSaveInfo.shareModeF != 0,
            GridSaveInfo.isPendingA(),
            GridSaveInfo.isPendingB(),
            GridSaveInfo.isPendingC(), true,
            GridSaveInfo.flagSaveC,
            GridSaveInfo.flagSaveD,
            GridSaveInfo.flagSaveH,
            GridSaveInfo.fxId > 0,
            GridSaveInfo.flagSaveK);
    }

    /**
     * Any positive stored bgType or proportion, or a positive container proportion, counts as a
     * change, as does a border flag that differs from the one captured at setup.
     */
    protected boolean isBorderChanged() {
        ImageContainer container =  ImageContainer.getInstance();
        int p3 = 0;
        if (container != null) {
            p3 = bgType + proportion + container.getProportion();
        }
        return p3 > 0 || picBorder != container.isPicBorder();
    }

    protected boolean isWatermarkChanged() {
        return watermarkId != AppPreferences.getInstance().getWatermarkId();
    }

    /**
     * Paths are compared ignoring case, and only when both are non-empty. An index with no
     * baseline entry reports no change.
     */
    protected boolean isImageChanged(int index, EditImage image) {
        boolean pathChanged = false;
        boolean fitChanged = false;
        if (imageMap.get(index) != null) {
            pathChanged = false;
            if (!TextUtils.isEmpty(imageMap.get(index).path) && !TextUtils.isEmpty(image.path)) {
                pathChanged = !imageMap.get(index).path.equalsIgnoreCase(image.path);
            }
            fitChanged = image.isFit != imageMap.get(index).isFit;
        }
        return fitChanged || pathChanged;
    }

}
