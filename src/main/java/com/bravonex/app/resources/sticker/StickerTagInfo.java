/*
 * Holds one sticker store tag, with its id, its name and the sticker package names grouped under
 * it, parsed from JSON.
 */
package com.bravonex.app.resources.sticker;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

public class StickerTagInfo {
    public int id;
    public String name = "";
    public ArrayList<String> packages = new ArrayList<>();

    public static StickerTagInfo createNewTagInfo() {
        return new StickerTagInfo();
    }

    /**
     * A null object gives null. Otherwise a missing id reads as 0 and a missing name as an empty
     * string, and blank package entries are dropped while the rest keep their order.
     */
    public static StickerTagInfo parserJson4StickerTagInfo(JSONObject json) {
        if (json == null) return null;
        StickerTagInfo tag = new StickerTagInfo();
        tag.id = json.optInt("id");
        tag.name = json.optString("name");
        JSONArray arr = json.optJSONArray("packages");
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                String pkg = arr.optString(i);
                if (!pkg.isEmpty()) tag.packages.add(pkg);
            }
        }
        return tag;
    }
}
