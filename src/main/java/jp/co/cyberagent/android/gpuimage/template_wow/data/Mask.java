/*
 * Holds the mask image file name, read by Gson from the name key.
 */
package jp.co.cyberagent.android.gpuimage.template_wow.data;

import com.google.gson.annotations.SerializedName;

public class Mask {
    @SerializedName("name")
    private String name;

    public String getName() {
        return name;
    }
}
