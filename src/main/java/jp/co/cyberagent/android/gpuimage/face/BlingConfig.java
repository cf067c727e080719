/*
 * Holds bling effect settings that Gson reads from sticker JSON, filling each field from the key
 * named in its @SerializedName annotation, on top of the fields inherited from StickerConfig.
 */
package jp.co.cyberagent.android.gpuimage.face;

import com.google.gson.annotations.SerializedName;

public class BlingConfig extends StickerConfig {
    /**
     * The values are boxed Floats, so a key missing from the JSON leaves its field null, and every
     * getter returns that null as is; callers must check before unboxing.
     */
    @SerializedName("enableFilterOption")
    private Float enableFilterOption;

    @SerializedName("textureWidth")
    private Float textureWidth;

    @SerializedName("blurRadius")
    private Float blurRadius;

    @SerializedName("sensitivity")
    private Float sensitivity;

    @SerializedName("threshold")
    private Float threshold;

    @SerializedName("texturePath")
    private String texturePath;

    @SerializedName("androidThreshold")
    private Float androidThreshold;

    public Float getEnableFilterOption() {
        return enableFilterOption;
    }

    public Float getTextureWidth() {
        return textureWidth;
    }

    public Float getBlurRadius() {
        return blurRadius;
    }

    public Float getSensitivity() {
        return sensitivity;
    }

    public Float getThreshold() {
        return threshold;
    }

    public String getTexturePath() {
        return texturePath;
    }

    public Float getAndroidThreshold() {
        return androidThreshold;
    }
}
