// Stand-in for a class of the unpublished GPUImage variant the app was built with (not served by any registry);
// replaces jp.co.cyberagent.android.gpuimage.face.FaceLiquify.
package jp.co.cyberagent.android.gpuimage.face;

import com.google.gson.annotations.SerializedName;

/** One face-warp step of a sticker config: push the area around a key point by {@code strength} within {@code radius}. */
public class FaceLiquify {
    @SerializedName("keyPoint") public int keyPoint;
    @SerializedName("radius") public float radius;
    @SerializedName("strength") public float strength;
    @SerializedName("direction") public int direction;
}
