/*
 * Snapshots the grid-mode state of an ImageContainer as JSON and restores it. toJson reads nine
 * getters into a HashMap under single-letter keys and lets the supplied Gson serialize it.
 * applyJson reads the same keys back: it first builds each list locally, then hands them to c's
 * setters, then sets the optional template name and finally the three saved spacing floats. It
 * returns false for a null element or for any exception, after printing the stack trace.
 */
package com.bravonex.app.cache.section;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.bravonex.app.release.ImageContainer;
import com.bravonex.cloudlib.template.TemplateContainer.FilterInfo;
import com.bravonex.cloudlib.template.TemplateContainer.GridOffset;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** GRID 模式快照：网格点、缩放/旋转/偏移、遮罩图，以及保存的间距、圆角与模板名。 */
public class GridStateCodec extends SectionCodec {

    /**
     * Key map: j grid points, h scales, g rotations, f offsets, i mask images, c outer space, b
     * inner space, a corner radius, d template name; applyJson depends on these exact letters.
     */
    public static String toJson(Gson gson, ImageContainer c) {
        Map<String, Object> map = new HashMap<>();
        map.put("j", c.getGridPoints());
        map.put("h", c.getGridScaleList());
        map.put("g", c.getGridRotateList());
        map.put("f", c.getGridOffsetList());
        map.put("i", c.getMaskImages());
        map.put("c", c.getOuter_spaceSaved());
        map.put("b", c.getInner_spaceSaved());
        map.put("a", c.getCorner_radiousSaved());
        map.put("d", c.getCurrentTemplateName());
        return gson.toJson(map);
    }

    public static boolean applyJson(Context context, JsonElement el, Gson gson, ImageContainer c) {
        if (el == null) return false;
        try {
            JsonObject o = el.getAsJsonObject();
            List<List<String>> point2position = null;
            // An absent key leaves the local list null, and that null is still passed to the
            // setter below. Each inner element goes through getAsString, so [["0","1"]] yields one
            // list holding "0" and "1".
            if (o.get("j") != null) {
                point2position = new ArrayList<>();
                JsonArray outs = o.get("j").getAsJsonArray();
                for (int i = 0; i < outs.size(); i++) {
                    JsonArray inners = outs.get(i).getAsJsonArray();
                    List<String> inner = new ArrayList<>();
                    for (int j = 0; j < inners.size(); j++) {
                        inner.add(inners.get(j).getAsString());
                    }
                    point2position.add(inner);
                }
            }
            List<String> maskimages = null;
            if (o.get("i") != null) {
                maskimages = new ArrayList<>();
                JsonArray arr = o.get("i").getAsJsonArray();
                for (int i = 0; i < arr.size(); i++) {
                    // JSON null entries stay as null, so every remaining mask keeps its index.
                    maskimages.add(arr.get(i).isJsonNull() ? null : arr.get(i).getAsString());
                }
            }
            List<Float> gridscalelist = null;
            if (o.get("h") != null) {
                gridscalelist = new ArrayList<>();
                JsonArray arr = o.get("h").getAsJsonArray();
                for (int i = 0; i < arr.size(); i++) {
                    gridscalelist.add(arr.get(i).isJsonNull() ? null : arr.get(i).getAsFloat());
                }
            }
            List<Float> gridroatelist = null;
            if (o.get("g") != null) {
                gridroatelist = new ArrayList<>();
                JsonArray arr = o.get("g").getAsJsonArray();
                for (int i = 0; i < arr.size(); i++) {
                    gridroatelist.add(arr.get(i).isJsonNull() ? null : arr.get(i).getAsFloat());
                }
            }
            List<GridOffset> gridoffsetlist = null;
            if (o.get("f") != null) {
                gridoffsetlist = new ArrayList<>();
                JsonArray arr = o.get("f").getAsJsonArray();
                for (int i = 0; i < arr.size(); i++) {
                    // Gson returns null for a null tree, so a JSON null offset becomes a null
                    // entry rather than being dropped.
                    JsonObject obj = arr.get(i).isJsonNull() ? null : arr.get(i).getAsJsonObject();
                    gridoffsetlist.add(gson.fromJson(obj, GridOffset.class));
                }
            }
            // Entries are converted to FilterInfo, so a malformed item throws and the method
            // returns false before any setter runs.
            if (o.get("e") != null) {
                List<FilterInfo> items = new ArrayList<>();
                JsonArray arr = o.get("e").getAsJsonArray();
                for (int i = 0; i < arr.size(); i++) {
                    JsonObject infoJson = arr.get(i).isJsonNull() ? null : arr.get(i).getAsJsonObject();
                    items.add(gson.fromJson(infoJson, FilterInfo.class));
                }
            }

            // All lists are parsed before the first setter, so a parse failure leaves c's grid
            // lists as they were.
            c.setGridPoints(point2position);
            c.setGridScaleList(gridscalelist);
            c.setGridRotateList(gridroatelist);
            c.setGridOffsetList(gridoffsetlist);
            c.setMaskImages(maskimages);
            // d is optional; when it is absent, the current template name is kept.
            if (o.get("d") != null) {
                c.setCurrentTemplateName(o.get("d").getAsString());
            }
            // c, b and a are required. If one is missing, get returns null and the call throws, so
            // the method returns false even though the lists and name above were already applied.
            c.setOuter_spaceSaved(o.get("c").getAsFloat());
            c.setInner_spaceSaved(o.get("b").getAsFloat());
            c.setCorner_radiousSaved(o.get("a").getAsFloat());
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
