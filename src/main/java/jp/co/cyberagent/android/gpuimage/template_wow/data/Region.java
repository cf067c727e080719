/*
 * Holds an axis-aligned rectangle in canvas units, read by Gson and rescaled in place into output
 * pixels. Each scaling method overwrites the fields, so applying one twice compounds the scale,
 * which is why PosterWowConfig scales copies.
 */
package jp.co.cyberagent.android.gpuimage.template_wow.data;

import com.google.gson.annotations.SerializedName;

public class Region {
    @SerializedName("x")
    private float x;//X坐标
    @SerializedName("y")
    private float y;//y坐标
    @SerializedName("width")
    private float width;//宽
    @SerializedName("height")
    private float height;//高

    public Region() {
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public void doScale(float scaleWidth, float scaleHeight) {
        doScale(0, scaleWidth, scaleHeight);
    }

    /**
     * With a cut taken equally from top and bottom, y first drops by half the cut height and is
     * then scaled: y 400, cut 320 and scale 1.5 give (400 - 160) × 1.5 = 360, while x is only
     * scaled.
     */
    public void doScale(float baseCutHeight, float scaleWidth, float scaleHeight) {
        x *= scaleWidth;
        y = (y - baseCutHeight / 2.0f) * scaleHeight; //先从中间裁减
        width  *= scaleWidth;
        height *= scaleHeight;
    }

    /**
     * Scales the region, shrinks it keeping its aspect ratio until it fits within surfaceWidth ×
     * filterHeight, then slides it left or up so it ends inside; e.g. 720 × 1280 at scale 1.5 with
     * limits 1080 × 1440 becomes 810 × 1440.
     */
    public void doCropScale(float surfaceWidth, float filterHeight,
                            float scaleWidth, float scaleHeight) {
        float maxWidth = surfaceWidth;
        float maxHeight = filterHeight;

        float ratio = this.width / this.height;
        float newX = x * scaleWidth;
        float newY = y * scaleHeight;
        float newWidth = this.width * scaleWidth;
        float newHeight =  this.height * scaleHeight;

        if (newHeight > maxHeight) {
            newHeight = maxHeight;
            newWidth = ratio * maxHeight;
        }

        if (newWidth > maxWidth) {
            newWidth = maxWidth;
            newHeight = maxWidth / ratio;
        }

        // Moving the origin back keeps the clamped size, so the region shifts rather than shrinks.
        if (newY + newHeight > maxHeight) {
            newY = maxHeight - newHeight;
        }

        if (newX + newWidth > maxWidth) {
            newX = maxWidth - newWidth;
        }

        x = newX;
        y = newY;
        width = newWidth;
        height = newHeight;
    }


    public void set(float x, float y, float w, float h) {
        this.x = x;
        this.y = y;
        this.width = w;
        this.height = h;
    }

    @Override
    public String toString() {
        return "Region = {x, y, width, height} = " + "{" + x + ", " + y + ", " + width + ", " + height + "}";
    }
}
