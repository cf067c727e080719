/*
 * Holds five image adjustments stored centered on zero, with Gson field names prefixed "m_". The
 * setters and getters translate slider positions into these centered values with fixed offsets,
 * and hasAdjustments reports whether any value is non-zero. The constructor and the public fields
 * take the centered values directly.
 */
package com.bravonex.imagelib.bitmap;

import com.google.gson.annotations.SerializedName;

public class ImageAdjustments {
    public static class AdjustParams implements Cloneable {

        @Override
        public Object clone() throws CloneNotSupportedException {
            // Delegates to copy, which relies on Object.clone; this works because the class
            // implements Cloneable.
            return copy();
        }

        @SerializedName("m_lightness")
        public int lightness = 0;
        @SerializedName("m_contrast")
        public int contrast = 0;
        @SerializedName("m_saturation")
        public int saturation = 0;
        @SerializedName("m_hue")
        public int hue = 0;
        @SerializedName("m_sharpness")
        public float sharpness = 0f;

        public AdjustParams() {
        }

        /** The camera's brightness bar (0..100, 50 unchanged) as lightness (-100..100). */
        public void setBrightness(int progress) {
            // Example: 75 gives (75-50)*2 = 50, 120 clamps to 100 and gives 100, and -5 clamps to
            // 0 and gives -100.
            lightness = (Math.max(0, Math.min(100, progress)) - 50) * 2;
        }

        /**
         * Takes centered values directly, not slider positions, so 0 means unchanged here.
         */
        public AdjustParams(int lightness, int contrast, int saturation, int hue, float sharpness) {
            super();
            this.lightness = lightness;
            this.contrast = contrast;
            this.saturation = saturation;
            this.hue = hue;
            this.sharpness = sharpness;
        }

        public boolean hasAdjustments() {
            return (lightness != 0 || contrast != 0 || saturation != 0
                    || hue != 0 || sharpness != 0f);
        }

        /**
         * All fields are primitives, so the copy shares no state with this instance.
         */
        public AdjustParams copy() {
            AdjustParams cpy = null;
            try {
                cpy = (AdjustParams) super.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
            cpy.lightness = lightness;
            cpy.contrast = contrast;
            cpy.saturation = saturation;
            cpy.hue = hue;
            cpy.sharpness = sharpness;
            return cpy;
        }

        // 0 - 300
        public void setLightness(int val) {
            // Slider 0..300 maps to -150..150, so 150 means unchanged. This scale differs from
            // setBrightness: setBrightness(75) stores 50, which getLightness reports as 200.
            lightness = val - 150;
        }

        public int getLightness() {
            return lightness + 150;
        }

        // 0 - 200 (100)
        public void setContrast(int val) {
            // Slider 100 stores 0 and slider 0 stores -100.
            contrast = val - 100;
        }

        // 0 - 200 (100)
        public int getContrast() {
            return contrast + 100;
        }

        // 0 - 200 (100)
        public void setSaturation(int val) {
            saturation = val - 100;
        }

        // 0 - 200 (100)
        public int getSaturation() {
            return saturation + 100;
        }

        // 0 - 360 (180)
        public void setHue(int val) {
            // Slider 180 stores 0 and slider 0 stores -180.
            hue = val - 180;
        }

        // 0 - 360 (180)
        public int getHue() {
            return hue + 180;
        }

        // 0 - 100 (0)
        public void setSharpness(int val) {
            // Stored as 0..1, so 35 becomes 0.35f; getSharpness truncates toward zero when
            // converting back.
            sharpness = (float) val / 100f;
        }

        // 0 - 100 (0)
        public int getSharpness() {
            return (int) (sharpness * 100f);
        }
    }
}
