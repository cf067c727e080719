/*
 * Holds the name of a background image file and a colour string, both read by Gson from the
 * template's name and color keys.
 */
package jp.co.cyberagent.android.gpuimage.template_wow.data;

import com.google.gson.annotations.SerializedName;

public class Background {
    @SerializedName("name")
    private String name;
    @SerializedName("color")
    private String color;

    public Background() {
    }

    public String getName() {
        return name;
    }

    public String getColor() {
        return color;
    }
}
