/*
 * Captures the collage layout: the layout points of every image flattened into one string, plus
 * spacing, corner radius, scale, proportion, grid mode, the custom ratio and saved copies of the
 * spacing values. decode passes the point string to setPointsStrings as it is and restores the
 * rest with setters. Scale, proportion, proportion mode and custom ratio are also written by the
 * canvas ratio codec, so whichever section is decoded later sets the final values.
 */
package com.bravonex.app.cache.section;

import android.content.Context;
import android.graphics.PointF;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.bravonex.app.release.EditImage;
import com.bravonex.app.release.ImageContainer;

import java.util.HashMap;
import java.util.Map;

public class LayoutCodec extends SectionCodec {
    public static String encode(Gson g, ImageContainer ic){
        Map<String, Object> map = new HashMap<>();

        EditImage[] images = ic.getImages();

        // 每张图的点以 "x#y_" 拼接，图与图之间以 "@" 分隔
        StringBuffer ss = new StringBuffer();
        // A null images array leaves "n" as an empty string.
        if (images != null) {
            for (int i = 0; i < images.length; i++) {
                EditImage image = images[i];
                if (image != null && image.getLayoutItem() != null
                        && image.getLayoutItem().originalPoints != null) {
                    for (int j = 0; j < image.getLayoutItem().originalPoints.size(); j++) {
                        PointF point = image.getLayoutItem().originalPoints.get(j);
                        // Null points are left out, so the remaining points of that image close up
                        // in its segment.
                        if (point != null)
                            ss.append(point.x + "" + "#" + point.y + "_");
                    }
                }
                // The "@" is added for every slot, even a null image or one without points, so
                // segments keep the image order; two images where only the first has point (1,2)
                // give "1.0#2.0_@@".
                ss.append("@");
            }
        }
        map.put("n", ss.toString());
        map.put("m", ic.getLayoutPackageIndex());
        map.put("l", ic.getInner_space());
        map.put("k", ic.getOuter_space());
        map.put("j", ic.getCorner_radious());
        map.put("i", ic.getScale());
        map.put("h", ic.getProportion());
        map.put("g", ic.getProportionMode());
        map.put("f", ic.getGridMode());
        map.put("e", ic.isFitVideoEdit());

        map.put("d", ic.getCustomRatio());

        map.put("c", ic.getOuter_spaceSaved());
        map.put("b", ic.getInner_spaceSaved());
        map.put("a", ic.getCorner_radiousSaved());

        return g.toJson(map);
    }

    public static boolean decode(Context context, JsonElement json, Gson g, ImageContainer ic){
        if (json == null) {
            return false;
        }

        try {
            JsonObject e = json.getAsJsonObject();
            // A missing "n" throws here, before any other setter has run.
            ic.setPointsStrings(e.get("n").getAsString());

            ic.setLayoutPackageIndex(e.get("m").getAsString());
            ic.setInner_space(e.get("l").getAsFloat());
            ic.setOuter_space(e.get("k").getAsFloat());
            ic.setCorner_radious(e.get("j").getAsFloat());

            ic.setScale(e.get("i").getAsFloat());
            ic.setProportion(e.get("h").getAsInt());
            ic.setProportionMode(e.get("g").getAsBoolean());
            ic.setGridMode(e.get("f").getAsInt());
            ic.setFitVideoEdit(e.get("e").getAsBoolean());

            // A missing "d" leaves the custom ratio unchanged; a value that is not an array throws
            // and yields false.
            JsonArray array = e.getAsJsonArray("d");
            if (array != null && !array.isJsonNull()) {
                ic.setCustomRatio(g.fromJson(e.getAsJsonArray("d"), float[].class));
            }

            // The saved copies are required; a missing one fails decode after the live values
            // above are already set.
            ic.setOuter_spaceSaved(e.get("c").getAsFloat());
            ic.setInner_spaceSaved(e.get("b").getAsFloat());
            ic.setCorner_radiousSaved(e.get("a").getAsFloat());
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
