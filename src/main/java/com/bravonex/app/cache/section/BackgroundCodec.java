/*
 * Writes the canvas background settings of the container into a JSON object with one-letter keys
 * and sets them back on decode. Only "g", "f" and "a" are optional on decode; any other missing
 * key throws and yields false.
 */
package com.bravonex.app.cache.section;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.bravonex.app.release.ImageContainer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 画布背景
 */
public class BackgroundCodec extends SectionCodec {
    public static String encode(Gson g, ImageContainer ic){
        Map<String, Object> map = new HashMap<>();

        map.put("j", ic.getBgType());
        map.put("i", ic.isBgRepeat());
        map.put("h", ic.getBgShapeIndex());
        map.put("g", ic.getBgPath());
        map.put("f", ic.getBgPathSrc());
        map.put("e", ic.getBgPattenIndex0());
        map.put("d", ic.getBgPattenIndex1());
        map.put("c", ic.getBgColor());
        map.put("b", ic.isNoBg());
        map.put("k", ic.getBlurProgress());
        map.put("a", ic.getBgTypeList());
        map.put("l", ic.isFullFrameBg());

        return g.toJson(map);
    }

    public static boolean decode(Context context, JsonElement json, Gson g, ImageContainer ic){
        if (json == null) {
            return false;
        }
        // Setters that ran before a failing key are already applied, so a false result can leave
        // the container partly updated.
        try {
            JsonObject e = json.getAsJsonObject();
            // This value is replaced a few lines below by the type derived from the full-frame and
            // repeat flags.
            ic.setBgType(e.get("j").getAsInt());
            boolean bgRepeat = e.get("i").getAsBoolean();
            ic.setBgRepeat(bgRepeat);
            boolean fullFrameBg = e.get("l").getAsBoolean();
            ic.setFullFrameBg(fullFrameBg);
            // Full frame takes precedence and gives 5, then repeat gives 4, else 3; for example
            // l=false and i=true yields type 4.
            if (fullFrameBg) {
                ic.setBgType(5);
            } else if (bgRepeat) {
                ic.setBgType(4);
            } else {
                ic.setBgType(3);
            }

            ic.setBgShapeIndex(e.get("h").getAsInt());
            // An absent "g" or "f" key sets the path to null instead of failing.
            ic.setBgPath(e.get("g") == null ? null : e.get("g").getAsString());
            ic.setBgPathSrc(e.get("f") == null ? null : e.get("f").getAsString());
            ic.setBgPattenIndex0(e.get("e").getAsInt());
            ic.setBgPattenIndex1(e.get("d").getAsInt());
            ic.setBgColor(e.get("c").getAsInt());
            ic.setIsNoBg(e.get("b").getAsBoolean());
            ic.setBlurProgress(e.get("k").getAsInt());

            // The type list is replaced only when "a" exists, otherwise the container keeps its
            // current list; each element must be numeric or getAsInt throws and decode returns
            // false.
            JsonElement o = e.get("a");
            if (o != null) {
                List<Integer> list = new ArrayList<>();

                JsonArray array = o.getAsJsonArray();
                for (int i = 0 ; i < array.size(); ++i) {
                    list.add(array.get(i).getAsInt());
                }

                ic.setBgTypeList(list);
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
