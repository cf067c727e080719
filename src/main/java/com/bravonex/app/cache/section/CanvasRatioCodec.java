/*
 * Stores the canvas scale, proportion, proportion mode, free-full and picture-border flags and the
 * custom ratio as a one-letter-key JSON object. encode reads them from
 * ImageContainer.getInstance(), while decode writes them to the container it is given.
 */
package com.bravonex.app.cache.section;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.bravonex.app.release.ImageContainer;

import java.util.HashMap;
import java.util.Map;

/**
 * 项目画布
 */
public class CanvasRatioCodec extends SectionCodec {

    public static String encode(Gson g, ImageContainer ic){
        Map<String, Object> map = new HashMap<>();

        // Values come from the singleton, not from the ic parameter; the two match only when ic is
        // that instance.
        map.put("f", ImageContainer.getInstance().getScale());
        map.put("e", ImageContainer.getInstance().getProportion());
        map.put("d", ImageContainer.getInstance().getProportionMode());
        map.put("c", ImageContainer.getInstance().isFreeFull());
        map.put("b", ImageContainer.getInstance().getCustomRatio());
        map.put("a", ImageContainer.getInstance().isPicBorder());

        return g.toJson(map);
    }

    public static boolean decode(Context context, JsonElement json, Gson g, ImageContainer ic){
        try {
            if (json == null) {
                return false;
            }
            JsonObject e = json.getAsJsonObject();
            ic.setScale(e.get("f").getAsFloat());
            ic.setProportion(e.get("e").getAsInt());
            ic.setProportionMode(e.get("d").getAsBoolean());
            ic.setFreeFull(e.get("c").getAsBoolean());
            // getAsJsonArray casts the member, so a missing "b" leaves the custom ratio unchanged,
            // but a value that is not an array throws and decode returns false.
            JsonArray array = e.getAsJsonArray("b");
            if (array != null && !array.isJsonNull()) {
                ic.setCustomRatio(g.fromJson(e.getAsJsonArray("b"), float[].class));
            }
            ic.setPicBorder(e.get("a").getAsBoolean());
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
