/*
 * Holds per-clip geometry and look settings and turns scale, rotation, crop and overlay values
 * into FFmpeg filter text. buildScaleCropFilter also copies the geometry into the attached
 * LayoutMaskInfo when one is set, so the sizer must be attached before building. All pixel values
 * pass through toEven, giving the even sizes that 4:2:0 video needs.
 */
package com.bravonex.ffmpeg;

// contains scaling and cropping info

public  class FilterParams{
    private float speed;
    /**
     * Defaults to fully opaque; every other field starts at zero, false or null.
     */
    private float opacity=1f;
    // scale is applied before crop
    private int scaleWidth;
    private int scaleHeight;

    private int cropX;
    private int cropY;
    private int cropWidth;
    private int cropHeight;
    private int overlayX;
    private int overlayY;
    private double rotation;
    private String path;
    private boolean mirrored;
    private LayoutMaskInfo sizer;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public float getOpacity() {
        return opacity;
    }

    public void setOpacity(float opacity) {
        this.opacity = opacity;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public float getSpeed() {
        return speed;
    }

    public boolean isMirrored() {
        return mirrored;
    }

    public void setMirrored(boolean mirrored) {
        this.mirrored = mirrored;
    }

    public void setScale(int scaleWidth, int scaleHeight) {
        this.scaleWidth = scaleWidth;
        this.scaleHeight = scaleHeight;
    }

    /**
     * Arguments come as width, height, then offset, the same order as FFmpeg's crop=w:h:x:y.
     */
    public void setCrop(int w, int h, int x, int y) {
        this.cropWidth = w;
        this.cropHeight = h;
        this.cropX = x;
        this.cropY = y;
    }

    public void setOverlay(int x, int y) {
        this.overlayX = x;
        this.overlayY = y;
    }



    public void setRotation(double rotation) {
        this.rotation = rotation;
    }

    public double getRotation() {
        return rotation;
    }

    /**
     * Yields "scale=W:H[,rotate=...],crop=W:H:X:Y"; with scale 641x480, crop 400x300 at (11,0) and
     * no rotation this gives "scale=642:480,crop=400:300:12:0".
     */
    public String buildScaleCropFilter() {
        LayoutMaskInfo info = getSizer();
        if(info!=null){
            info.setScaledWidth(scaleWidth);
            info.setScaledHeight(scaleHeight);
            info.setCropWidth(cropWidth);
            info.setCropHeight(cropHeight);
            info.setCropX(cropX);
            info.setCropY(cropY);
            info.setOverlayX(overlayX);
            info.setOverlayY(overlayY);
        }
        StringBuilder builder = new StringBuilder();
        // Rotation is added only when non-zero; a zero angle is skipped.
        if (rotation != 0.0) {
            // The angle is written as-is, and FFmpeg's rotate reads it in radians; rotw/roth size
            // the output to hold the turned frame, and c=0x00000000 fills the new corners with
            // transparent black.
            StringBuilder rotate = new StringBuilder();
            rotate.append("rotate=");
            rotate.append("'");
            rotate.append(rotation).append(":");
            rotate.append("ow=").append("rotw(").append(rotation).append("):");
            rotate.append("oh=").append("roth(").append(rotation).append("):");
            rotate.append("c=0x00000000");
            rotate.append("'");

            builder.append(",").append(rotate.toString());
        }


        StringBuilder scale = new StringBuilder();
        scale.append("scale=")
                .append(toEven(scaleWidth))
                .append(":")
                .append(toEven(scaleHeight));

        // Rotation sits between scale and crop, so the crop offsets refer to the rotated frame.
        scale.append(builder.toString());
        scale.append(",")
                .append("crop=")
                .append(toEven(cropWidth))
                .append(":")
                .append(toEven(cropHeight))
                .append(":")
                .append(toEven(cropX))
                .append(":")
                .append(toEven(cropY));
        return scale.toString();
    }

    public String buildOverlayFilter() {
        StringBuilder overlay = new StringBuilder();
        overlay.append("overlay=")
                .append(toEven(overlayX))
                .append(":")
                .append(toEven(overlayY));

        return overlay.toString();
    }

    public static long toEven(double value) {
        // Rounds half up to the nearest even number: toEven(3) = round(1.5)*2 = 4, toEven(4) = 4,
        // toEven(-3) = round(-1.5)*2 = -2.
        return Math.round(value / (double) 2) *2;
    }

    public void setSizer(LayoutMaskInfo sizer) {
        this.sizer = sizer;
    }

    public LayoutMaskInfo getSizer() {
        return sizer;
    }
}
