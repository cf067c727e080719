// Stand-in for a class of the unpublished GPUImage variant the app was built with (not served by any registry);
// replaces jp.co.cyberagent.android.gpuimage.face.FaceBean.
package jp.co.cyberagent.android.gpuimage.face;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/** One sticker layout (Gson from the sticker's JSON): its frame-animated items and the animation start time. */
public class FaceBean {
    @SerializedName("itemList") public ArrayList<Item> itemList = new ArrayList<>();
    public transient long firstFrameTime;

    public static class Item {
        @SerializedName("folderName") public String folderName;
        @SerializedName("frameCount") public int frameCount;
        @SerializedName("frameDuration") public int frameDuration;
        @SerializedName("animateLoop") public int animateLoop;
        @SerializedName("singleton") public int singleton;
        @SerializedName("motionType") public int motionType;
        @SerializedName("alignScreen") public String alignScreen;
        @SerializedName("anchorToKeyPoint") public int[] anchorToKeyPoint;
        @SerializedName("offsetAnchorX") public float offsetAnchorX;
        @SerializedName("offsetAnchorY") public float offsetAnchorY;
        @SerializedName("offsetScreenX") public float offsetScreenX;
        @SerializedName("offsetScreenY") public float offsetScreenY;
        @SerializedName("scaleToFace") public float scaleToFace;
        @SerializedName("scaleToScreen") public float scaleToScreen;
        @SerializedName("baseFaceWidth") public int baseFaceWidth;
        @SerializedName("baseScreenWidth") public int baseScreenWidth;
        @SerializedName("rotateAngle") public float rotateAngle;
        public transient int currentFrame;
        public transient int lastFrame = -1;
    }
}
