/*
 * Captures the editor's layout and background settings from the ImageContainer singleton and turns
 * differences, caller flags and live container state into integer bitmasks. The constructor and
 * reset take a full snapshot through load. update then overwrites only the caller-supplied fields
 * and the background colour. diffMask tests this snapshot against another one bit by bit.
 * runtimeMask reports music, MV, filter, blur and slideshow state and compares only the
 * background. flagsFrom packs two pending flags into one int.
 */
package com.bravonex.app.cloud.share.newshare;

import android.graphics.Color;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.bravonex.app.common.AppConfig;
import com.bravonex.app.release.EditImage;
import com.bravonex.app.release.ImageContainer;
import com.bravonex.app.slideshow.core.SlideshowSession;
import com.bravonex.baselib.common.TheApplication;
import com.bravonex.videolib.model.MvType;

public class NewShareHelper {

    /**
     * Stays 2 unless the container reports grid mode 1 or 2, so any other container value keeps
     * the previous setting.
     */
    private int gridMode = 2;
    private boolean noBg = false;
    private int bgColor = 0xFFFFFFFF;
    private String bgPath = null;
    private int bgPatternIndex0 = 0;
    private int bgPatternIndex1 = 0;
    private String layoutPackage = "DEFAULT_LAYOUT_PKG";
    private int proportion = 0;
    private int bgType;
    private int entryType;
    private int extraId = 0;
    private long timestamp = 0;
    private float outerSpace = 0f;
    private float innerSpace = 0f;
    private float cornerRadius = 0f;
    private float bgShapeIndex = 0f;
    private int imagesCount = 0;
    private boolean flagS = false;
    private int modeA;
    private int modeB;
    private int frameIndex;
    private boolean picBorder = false;
    private boolean sequential;

    public NewShareHelper() {
        load(0, 0, 0, 0, false, 0, 0);
    }

    public void reset() {
        load(0, 0, 0, 0, false, 0, 0);
    }

    /**
     * Unlike load, this keeps proportion, layout, spacing, background path, patterns and image
     * count from the last load. It also skips the mode-15 black override, so bgColor always comes
     * from the container here. Note that modeB comes before modeA in the parameters.
     */
    public void update(int entryType, int extraId, int frameIndex, long timestamp, boolean flagS, int modeB, int modeA, boolean sequential) {
        this.modeA = modeA;
        this.modeB = modeB;
        this.extraId = extraId;
        this.timestamp = timestamp;
        this.flagS = flagS;
        this.entryType = entryType;
        this.frameIndex = frameIndex;
        this.sequential = sequential;
        bgColor = ImageContainer.getInstance().getBgColor();
    }

    private void load(int entryType, int extraId, int frameIndex, long timestamp, boolean flagS, int modeB, int modeA) {
        ImageContainer container = ImageContainer.getInstance();
        int gridMode = container.getGridMode();
        if (gridMode == 2 || gridMode == 1) {
            this.gridMode = gridMode;
        }
        this.modeB = modeB;
        this.modeA = modeA;
        proportion = container.getProportion();
        this.extraId = extraId;
        this.timestamp = timestamp;
        this.flagS = flagS;
        this.entryType = entryType;
        noBg = container.isNoBg();
        // In mode 15 the background colour is fixed to opaque black instead of the container's
        // colour.
        if (AppConfig.mode == 15){
            bgColor = Color.BLACK;
        }else {
            bgColor = container.getBgColor();
        }
        bgPath = container.getBgPath();
        bgPatternIndex0 = container.getBgPattenIndex0();
        bgPatternIndex1 = container.getBgPattenIndex1();
        bgType = container.getBgType();
        layoutPackage = container.getLayoutPackageIndex();
        outerSpace = container.getOuter_space();
        innerSpace = container.getInner_space();
        cornerRadius = container.getCorner_radious();
        bgShapeIndex = container.getBgShapeIndex();
        picBorder = container.isPicBorder();
        this.frameIndex = frameIndex;
        imagesCount = container.getImagesCount();
    }

    // Bitmask of the edits that differ from the given state; 0 for modes 2 and 3.
    public int diffMask(int mode, NewShareHelper newShareHelper, boolean flagA, boolean flagB, boolean useModeBandC, boolean isPendingA, boolean isPendingB, boolean isPendingC, boolean countPendingA, boolean flagC, boolean flagD, boolean flagH, boolean stpShot, boolean flagK) {
        // Returns 0 for a null newShareHelper as well. Each bit is OR-ed on its own, so several
        // can be set together. When a helper is passed to itself, every comparison bit stays clear
        // and only flag- and container-driven bits remain.
        if (newShareHelper != null && (mode != 2 && mode != 3)) {
            int res = 0;
            boolean isColorEffect = false;
            EditImage[] images = null;
            // countPendingA makes bits 0x01 and 0x100 also require isPendingA or isPendingC,
            // instead of depending only on the other snapshot's grid mode or background type.
            if (countPendingA) {
                isColorEffect = (mode == 5 || mode == 10 || mode == 15) && isPendingA;
            } else {
                isColorEffect = (mode == 5 || mode == 10 || mode == 15) && newShareHelper.gridMode == 1;
            }
            if (isColorEffect) {
                res |= 0x01;
            }

            // Bit 0x02 is not a comparison: any non-zero modeA or modeB in this snapshot, or
            // useModeBandC, sets it.
            if ((modeA != 0 || modeB != 0) || useModeBandC) {
                res |= 0x02;
            }
            // Modes 5 and 10 compare proportion only when isPendingB is set; every other mode
            // always compares it. Example: mode 5, isPendingB false, proportions 0 and 1 leaves
            // 0x04 clear.
            if (((mode == 5 || mode == 10) && isPendingB) || !(mode == 5 || mode == 10)) {
                if (proportion != newShareHelper.proportion) {
                    res |= 0x04;
                }
            }
            if (extraId != newShareHelper.extraId) {
                res |= 0x08;
            }
            if (timestamp != newShareHelper.timestamp || flagA) {
                res |= 0x10;
            }
            // Bit 0x20 comes from this snapshot's own flagS or the caller's flagB, not from the
            // other helper.
            if (flagS || flagB) {
                res |= 0x20;
            }
            if (entryType != newShareHelper.entryType) {
                res |= 0x40;
            }
            // The background matches only when noBg, colour, both pattern indexes and path all
            // match. Two null paths match; a null path against a non-null one differs.
            if (!(noBg == newShareHelper.noBg &&
                bgColor == newShareHelper.bgColor &&
                bgPatternIndex0 == newShareHelper.bgPatternIndex0 &&
                bgPatternIndex1 == newShareHelper.bgPatternIndex1 &&
                (bgPath == null && bgPath == newShareHelper.bgPath || (bgPath != null && bgPath.equals(newShareHelper.bgPath))))) {
                res |= 0x80;
            }
            boolean isBgColorEditedForVideo = false;
            if (countPendingA) {
                isBgColorEditedForVideo = !newShareHelper.noBg && newShareHelper.bgType == 2 && isPendingC;
            } else {
                isBgColorEditedForVideo = !newShareHelper.noBg && newShareHelper.bgType == 2;
            }
            if (isBgColorEditedForVideo) {
                res |= 0x100;
            }
            // The image array is read once and reused by the loops below. The mosaic, mask,
            // trimmed-attachment and meme loops stop at their first matching image.
            images = ImageContainer.getInstance().getImages();
            if (images != null) {
                for (EditImage image: images) {
                    if (!TextUtils.isEmpty(image.getMosaicImagePath())) {
                        res |= 0x400;
                        break;
                    }
                }
            }
            if (!layoutPackage.equals(newShareHelper.layoutPackage)) {
                res |= 0x800;
            }
            // Mode 1 checks only the picture border flag for 0x1000. Other modes check shape index
            // and the three spacing values with exact float equality.
            if (mode == 1) {
                if (picBorder != newShareHelper.picBorder) {
                    res |= 0x1000;
                }
            } else {
                if (bgShapeIndex != newShareHelper.bgShapeIndex || outerSpace != newShareHelper.outerSpace || innerSpace != newShareHelper.innerSpace ||
                    cornerRadius != newShareHelper.cornerRadius) {
                    res |= 0x1000;
                }
            }
            if (frameIndex != newShareHelper.frameIndex) {
                res |= 0x2000;
            }
            if (imagesCount != newShareHelper.imagesCount) {
                res |= 0x4000;
            }
            if (images != null) {
                for (EditImage image: images) {
                    if (!TextUtils.isEmpty(image.getMaskPath())) {
                        res |= 0x20000;
                        break;
                    }
                }
            }
            // The music bit needs both video grid mode and a non-null music path.
            if (ImageContainer.getInstance().isVideoGridMode() && ImageContainer.getInstance().getVideoMusicPath() != null) {
                res |= 0x40000;
            }
            if (images != null) {
                for (EditImage image: images) {
                    if (image.hasAttachment() && image.attachment.trimmed) {
                        res |= 0x80000;
                        break;
                    }
                }
            }
            if (images != null) {
                for (EditImage image: images) {
                    // The up and down spaces come from the container and are the same for every
                    // image, so this comes down to at least one meme image plus a positive up or
                    // down space.
                    if (image.isMeme() &&
                        (ImageContainer.getInstance().getDown_space() > 0 || ImageContainer.getInstance().getUp_space() > 0)) {
                        res |= 0x200000;
                        break;
                    }
                }
            }
            if (ImageContainer.getInstance().isVideoGridMode() && ImageContainer.getInstance().getVideoGridSequentialPlay()) {
                res |= 0x400000;
            }
            if (newShareHelper.sequential) {
                res |= 0x800000;
            }
            // In mode 15 each image adds one of two bits according to isFromTenor, so a mix of
            // sources sets both 0x02000000 and 0x01000000. No images leaves both clear. This loop
            // has no break.
            if (mode == 15 && images != null) {
                for (EditImage image: images) {
                    res |= image.isFromTenor() ? 0x02000000 : 0x01000000;
                }
            }
            if (flagC) {
                res |= 0x100000;
            }
            if (flagD) {
                res |= 0x4000000;
            }
            if (flagH) {
                res |= 0x8000000;
            }
            if (stpShot) {
                res |= 0x10000000;
            }
            if (flagK) {
                res |= 0x20000000;
            }
            // 0x40000000 is the highest bit used, so the mask never becomes negative and callers
            // can test it with > 0.
            if (ImageContainer.getInstance().getAppliedTemplatePid() != 0L) {
                res |= 0x40000000;
            }
            return res;
        }
        return 0;
    }

    /**
     * newShareHelper must be non-null because the background test reads its fields; every other
     * bit reads current container, preference or slideshow state.
     */
    public int runtimeMask(NewShareHelper newShareHelper) {
        int res = 0;
        if (!TextUtils.isEmpty(ImageContainer.getInstance().getVideoMusicPath())) {
            res |= 0x01;
        }
        if (ImageContainer.getInstance().getCurrentPhotoMVType() != MvType.OFF) {
            res |= 0x04;
        }
        if (ImageContainer.getInstance().getVideoFilterInfo() != null) {
            res |= 0x10;
        }
        if (ImageContainer.getInstance().isVideoBGBlur()) {
            res |= 0x20;
        }

        if (!(noBg == newShareHelper.noBg &&
                bgColor == newShareHelper.bgColor &&
                bgPatternIndex0 == newShareHelper.bgPatternIndex0 &&
                bgPatternIndex1 == newShareHelper.bgPatternIndex1 &&
                (bgPath == null && bgPath == newShareHelper.bgPath || (bgPath != null && bgPath.equals(newShareHelper.bgPath))))) {
            res |= 0x80;
        }
        // "show_sign" reads as false when the preference was never written.
        boolean isShowSignChanged = PreferenceManager.getDefaultSharedPreferences(TheApplication.getAppContext()).getBoolean("show_sign", false);
        if (isShowSignChanged) {
            res |= 0x200;
        }
        if (SlideshowSession.getInstance().getIndex() > 0) {
            res |= 0x400;
        }
        return res;
    }

    /**
     * Bit 0x01 carries isPendingA and bit 0x10 carries isPendingB; for example (true, true) gives
     * 0x11 and (false, true) gives 0x10.
     */
    public static int flagsFrom(boolean isPendingA, boolean isPendingB) {
        int pendingABit = isPendingA ? 1 : 0;
        return isPendingB ? 0x10 | pendingABit : pendingABit;
    }
}
