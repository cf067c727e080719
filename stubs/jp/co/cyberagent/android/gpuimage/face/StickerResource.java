// Stand-in for a class of the unpublished GPUImage variant the app was built with (not served by any registry);
// replaces jp.co.cyberagent.android.gpuimage.face.StickerResource.
package jp.co.cyberagent.android.gpuimage.face;

import com.google.gson.annotations.SerializedName;

/** The "resource" block of a sticker config: where its frames come from. */
public class StickerResource {
    @SerializedName("folder") public String folder;
    @SerializedName("url") public String url;
    @SerializedName("md5") public String md5;
}
