// Stand-in for a class of the unpublished GPUImage variant the app was built with (not served by any registry);
// replaces jp.co.cyberagent.android.gpuimage.face.BitmapSize.
package jp.co.cyberagent.android.gpuimage.face;

/** Width and height of a decoded sticker frame, cached so frames are not decoded just to measure them. */
public class BitmapSize {
    public final int width, height;

    public BitmapSize(int width, int height) { this.width = width; this.height = height; }
}
