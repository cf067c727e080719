/*
 * Holds one background store tag: its id, its name and the package names filed under it, parsed
 * from a JSON object.
 */
package com.bravonex.app.resources.bg;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

public class BackgroundTagInfo {
    public int id;
    public String name = "";
    public ArrayList<String> packages = new ArrayList<>();

    public static BackgroundTagInfo createNewTagInfo() {
        return new BackgroundTagInfo();
    }

    /**
     * Returns null only for a null object. A missing id gives 0 and a missing name an empty
     * string, and empty package entries are skipped, so packages keeps the array's order without
     * blanks.
     */
    public static BackgroundTagInfo parserJson4BackgroundTagInfo(JSONObject json) {
        if (json == null) return null;
        BackgroundTagInfo tag = new BackgroundTagInfo();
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
