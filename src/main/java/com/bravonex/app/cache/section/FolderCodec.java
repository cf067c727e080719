/*
 * Saves the project folder path and the image count as a two-key JSON object and restores both
 * onto the container.
 */
package com.bravonex.app.cache.section;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.bravonex.app.cache2.BackupFiles;
import com.bravonex.app.release.ImageContainer;

import java.util.HashMap;
import java.util.Map;

/**
 * 文件夹路径。
 */
public class FolderCodec extends SectionCodec {
    public static String encode(Gson g, ImageContainer ic){
        Map<String, Object> map = new HashMap<>();

        map.put("b", ic.getFolderPath());
        map.put("a", ic.getImageCount());

        return g.toJson(map);
    }

    public static boolean decode(Context context, JsonElement json, Gson g, ImageContainer ic){
        if (json == null || !json.isJsonObject()) {
            return false;
        }
        try {
            JsonObject e = json.getAsJsonObject();
            // The path is optional through BackupFiles.optString, but the count is required: a
            // missing "a" throws after the path is already set, and decode returns false.
            ic.setFolderPath(BackupFiles.optString(e.get("b")));
            ic.setImageCount(e.get("a").getAsInt());
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
