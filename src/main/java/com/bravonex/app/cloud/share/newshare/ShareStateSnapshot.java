/*
 * Snapshot of the editor's grid, background, layout, spacing and image-count settings, read from
 * the ImageContainer singleton, with a diff that reports differing settings as bits. The
 * constructor reads the container once. set later overwrites only the caller-supplied identifiers,
 * timestamp and flag, so container-derived fields keep their values from construction.
 */
package com.bravonex.app.cloud.share.newshare;

import android.text.TextUtils;

import com.bravonex.app.release.EditImage;
import com.bravonex.app.release.ImageContainer;

public class ShareStateSnapshot {

    /**
     * Stays 2 unless the container reports grid mode 1 or 2.
     */
    private int gridMode = 2;
    private boolean noBg = false;
    private int bgColor = 0xFFFFFFFF;
    private String bgPath = null;
    private int bgPatternIndex0 = 0;
    private int bgPatternIndex1 = 0;
    private String layoutPackage = "DEFAULT_LAYOUT_PKG";
    private int proportion = 0;
    private int mode;
    private int sourceId;
    private int extraId = 0;
    private long timestamp = 0;
    private float outerSpace = 0f;
    private float innerSpace = 0f;
    private float cornerRadius = 0f;
    private float bgShapeIndex = 0f;
    private int imagesCount = 0;
    private boolean fromResult = false;
    private int modeA;
    private int modeB;

    public ShareStateSnapshot() {
        loadFromContainer(0, 0, 0, 0, false, 0, 0);
    }

    /**
     * modeB comes before modeA in the parameters; the container-derived fields are not refreshed
     * here.
     */
    public void set(int mode, int sourceId, int extraId, long timestamp, boolean fromResult, int modeB, int modeA) {
        this.modeA = modeA;
        this.modeB = modeB;
        this.sourceId = sourceId;
        this.timestamp = timestamp;
        this.fromResult = fromResult;
        this.mode = mode;
        this.extraId = extraId;
    }

    private void loadFromContainer(int mode, int sourceId, int extraId, long timestamp, boolean fromResult, int modeB, int modeA) {
        ImageContainer container = ImageContainer.getInstance();
        int gridMode = container.getGridMode();
        if (gridMode == 2 || gridMode == 1) {
            this.gridMode = gridMode;
        }
        this.modeB = modeB;
        this.modeA = modeA;
        this.proportion = container.getProportion();
        this.sourceId = sourceId;
        this.timestamp = timestamp;
        this.fromResult = fromResult;
        this.mode = mode;
        noBg = container.isNoBg();
        bgColor = container.getBgColor();
        bgPath = container.getBgPath();
        bgPatternIndex0 = container.getBgPattenIndex0();
        bgPatternIndex1 = container.getBgPattenIndex1();
        layoutPackage = container.getLayoutPackageIndex();
        outerSpace = container.getOuter_space();
        innerSpace = container.getInner_space();
        cornerRadius = container.getCorner_radious();
        bgShapeIndex = container.getBgShapeIndex();
        this.extraId = extraId;
        imagesCount = container.getImagesCount();
    }

    // Bitmask of the settings that differ from the given snapshot.
    public int diff(ShareStateSnapshot other) {
        // Bits 0x02 and 0x20 read only this snapshot, and 0x100, 0x400 and 0x20000 read the live
        // container, so they can be set even when other has identical fields.
        int res = 0;
        if (gridMode != other.gridMode) {
            res |= 0x01;
        }
        if (modeA != 0 || modeB != 0) {
            res |= 0x02;
        }
        if (proportion != other.proportion) {
            res |= 0x04;
        }
        if (sourceId != other.sourceId) {
            res |= 0x08;
        }
        if (timestamp != other.timestamp) {
            res |= 0x10;
        }
        if (fromResult) {
            res |= 0x20;
        }
        if (mode != other.mode) {
            res |= 0x40;
        }
        // The background matches only when noBg, colour, both pattern indexes and path all match;
        // two null paths match.
        if (!(noBg == other.noBg &&
                bgColor == other.bgColor &&
                bgPatternIndex0 == other.bgPatternIndex0 &&
                bgPatternIndex1 == other.bgPatternIndex1 &&
                (bgPath == null && bgPath == other.bgPath || (bgPath != null && bgPath.equals(other.bgPath))))) {
            res |= 0x80;
        }
        // Set whenever the container's current background type is 2, whatever other holds.
        if (ImageContainer.getInstance().getBgType() == 2) {
            res |= 0x100;
        }
        EditImage[] images = ImageContainer.getInstance().getImages();
        // The mosaic and mask loops stop at their first matching image; a null image array sets
        // neither bit.
        if (images != null) {
            for (EditImage image: images) {
                if (!TextUtils.isEmpty(image.getMosaicImagePath())) {
                    res |= 0x400;
                    break;
                }
            }
        }
        if (!layoutPackage.equals(other.layoutPackage)) {
            res |= 0x800;
        }
        // All four values are compared with exact float equality, so any difference sets 0x1000.
        if (bgShapeIndex != other.bgShapeIndex || outerSpace != other.outerSpace || innerSpace != other.innerSpace ||
                cornerRadius != other.cornerRadius) {
            res |= 0x1000;
        }
        if (extraId != other.extraId) {
            res |= 0x2000;
        }
        if (imagesCount != other.imagesCount) {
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
        return res;
    }
}
