/*
 * Saves and restores the global AppConfig.mode as a small JSON object; encode also records the
 * current time, which decode never reads back.
 */
package com.bravonex.app.cache.section;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.bravonex.app.common.AppConfig;
import com.bravonex.app.release.ImageContainer;

import java.util.HashMap;
import java.util.Map;

/**
 * 编辑项目相关信息。
 */
public class AppModeCodec {
    public static String encode(Gson g, ImageContainer ic){
        Map<String, Object> map = new HashMap<>();

        map.put("mode", AppConfig.mode);
        map.put("time", System.currentTimeMillis());

        return g.toJson(map);
    }

    public static boolean decode(Context context, JsonElement json, Gson g, ImageContainer ic){
        if (json == null || !json.isJsonObject()) {
            return false;
        }

        try {
            JsonObject e = json.getAsJsonObject();
            // A missing "mode" key makes get return null and throws here, so decode logs it,
            // returns false and leaves mode unchanged.
            AppConfig.mode = e.get("mode").getAsInt();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }
}
