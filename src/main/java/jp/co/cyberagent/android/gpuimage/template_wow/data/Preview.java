/*
 * Holds one picture slot of a poster, read by Gson: a crop region, a display region, a rotation, a
 * blur flag and an optional sticker name. PosterWowConfig resizes the regions in place through
 * doScale, through the cut-poster pair setCropRegion and setDisplayRegion, or through
 * setFitScreen.
 */
package jp.co.cyberagent.android.gpuimage.template_wow.data;

import com.google.gson.annotations.SerializedName;

public class Preview {
    @SerializedName("cropRegion")
    private Region cropRegion;
    @SerializedName("displayRegion")
    private Region displayRegion;
    @SerializedName("rotateAngle")
    private int rotateAngle;
    @SerializedName("isBlur")
    private int isBlur;

    @SerializedName("stickerName")
    private String stickerName;

    private boolean isFitScreen = false;

    public Preview() {
    }

    public Region getCropRegion() {
        return cropRegion;
    }

    public Region getDisplayRegion() {
        return displayRegion;
    }

    public int getRotateAngle() {
        return rotateAngle;
    }

    /**
     * Scales the crop and display regions with separate factors, skipping either region when it is
     * absent from the JSON.
     */
    public void doScale(float cropScaleWidth, float cropScaleHeight,
                        float scaleWidth, float scaleHeight) {
        if (cropRegion != null) {
            cropRegion.doScale(cropScaleWidth, cropScaleHeight);
        }
        if (displayRegion != null) {
            displayRegion.doScale(scaleWidth, scaleHeight);
        }
    }

    /**
     * Used for cut posters: scales the crop and clamps it to fit within surfaceWidth ×
     * filterHeight.
     */
    public void setCropRegion(float surfaceWidth, float filterHeight,
                              float scaleWidth, float scaleHeight) {
        if (cropRegion != null) {
            cropRegion.doCropScale(surfaceWidth, filterHeight, scaleWidth, scaleHeight);
        }
    }

    /**
     * Moves the display region up by half the cut height, then scales it.
     */
    public void setDisplayRegion(float baseCutHeight, float scaleWidth, float scaleHeight) {
        if (displayRegion != null) {
            displayRegion.doScale(baseCutHeight, scaleWidth, scaleHeight);
        }
    }

    /**
     * Stretches the crop to surface width × filter height and the display to the full filter size.
     */
    public void setFitScreen(float surfaceWidth, float filterWidth, float filterHeight) {
        cropRegion.set(0, 0, surfaceWidth, filterHeight);
        displayRegion.set(0, 0, filterWidth, filterHeight);
        isFitScreen = true;
    }

    /**
     * Raw isBlur value from the JSON, 0 when the key is absent.
     */
    public int getBlur() {
        return isBlur;
    }

    public String getStickerName() {
        return stickerName;
    }
}
