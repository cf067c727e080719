// Stand-in for a class of the unpublished GPUImage variant the app was built with (not served by any registry);
// replaces jp.co.cyberagent.android.gpuimage.face.FaceItemDrawer.
package jp.co.cyberagent.android.gpuimage.face;

/** Where one sticker item is drawn for one face: centre, size, rotations, and whether it is drawn at all. */
public class FaceItemDrawer {
    public float centerX, centerY, scaleX, scaleY;
    public float angle, anglex, angley, xRotation, yRotation;
    public boolean valid;
}
