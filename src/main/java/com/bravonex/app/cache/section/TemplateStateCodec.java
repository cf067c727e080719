/*
 * Snapshots the template state of an ImageContainer as JSON and restores it, covering the template
 * flags, grid lists, stickers, text items, filters and background settings. toJson writes
 * single-letter keys and adds e, the current template name, only when c's grid mode is 4.
 * applyJson reads the two required flags and parses each optional list into a local variable, then
 * pushes them into c. It then builds a new TemplateContainer from the same local lists plus c's
 * current background, spacing, count and scale, attaches it to c, and restores the background keys
 * last. Any exception prints its stack trace and yields false.
 */
package com.bravonex.app.cache.section;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.bravonex.app.release.ImageContainer;
import com.bravonex.cloudlib.template.TemplateContainer;
import com.bravonex.cloudlib.template.TemplateContainer.FilterInfo;
import com.bravonex.cloudlib.template.TemplateContainer.GridOffset;
import com.bravonex.cloudlib.template.TemplateTextItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** 模板快照：模板字段 + 网格子集 + 背景。 */
public class TemplateStateCodec extends SectionCodec {

    /**
     * Key map: p supportScale, o supportLayout, n grid points, l masks, m stickers, k sticker
     * positions, j text items, i scales, h rotations, g offsets, f filters, e template name, d bg
     * type, c blur progress, b bg type list, a supportBackground.
     */
    public static String toJson(Gson gson, ImageContainer c) {
        Map<String, Object> map = new HashMap<>();
        map.put("p", c.isSupportScale());
        map.put("o", c.isSupportLayout());
        map.put("n", c.getGridPoints());
        map.put("l", c.getMaskImages());
        map.put("m", c.getStickerImages());
        map.put("k", c.getStikerPos());
        map.put("j", c.getTextItems());
        map.put("i", c.getGridScaleList());
        map.put("h", c.getGridRotateList());
        map.put("g", c.getGridOffsetList());
        map.put("f", c.getFilterInfo());
        if (c.getGridMode() == 4) {
            map.put("e", c.getCurrentTemplateName());
        }
        // 背景
        map.put("d", c.getBgType());
        map.put("c", c.getBlurProgress());
        map.put("b", c.getBgTypeList());
        map.put("a", c.isSupportBackground());
        return gson.toJson(map);
    }

    public static boolean applyJson(Context context, JsonElement el, Gson gson, ImageContainer c) {
        if (el == null) return false;
        try {
            JsonObject o = el.getAsJsonObject();
            // p and o are required; if either is absent, the call throws before anything on c
            // changes.
            boolean supportScale = o.get("p").getAsBoolean();
            boolean supportLayout = o.get("o").getAsBoolean();
            List<List<String>> point2position = null;
            if (o.get("n") != null) {
                point2position = new ArrayList<>();
                JsonArray outs = o.get("n").getAsJsonArray();
                for (int i = 0; i < outs.size(); i++) {
                    JsonArray inners = outs.get(i).getAsJsonArray();
                    List<String> inner = new ArrayList<>();
                    for (int j = 0; j < inners.size(); j++) {
                        inner.add(inners.get(j).getAsString());
                    }
                    point2position.add(inner);
                }
            }
            List<String> stickerimages = null;
            if (o.get("m") != null) {
                stickerimages = new ArrayList<>();
                JsonArray arr = o.get("m").getAsJsonArray();
                for (int i = 0; i < arr.size(); i++) {
                    // Unlike masks, sticker entries get no null check, so a JSON null entry throws
                    // and the whole apply fails.
                    stickerimages.add(arr.get(i).getAsString());
                }
            }
            List<String> maskimages = null;
            if (o.get("l") != null) {
                maskimages = new ArrayList<>();
                JsonArray arr = o.get("l").getAsJsonArray();
                for (int i = 0; i < arr.size(); i++) {
                    maskimages.add(arr.get(i).isJsonNull() ? null : arr.get(i).getAsString());
                }
            }
            List<Map<String, Float>> stikerpos = null;
            if (o.get("k") != null) {
                stikerpos = new ArrayList<>();
                // Sticker positions are decoded in one step through a TypeToken as a list of
                // string-to-float maps, so an array holding one object with a single numeric field
                // becomes a one-element list with a one-entry map.
                stikerpos = gson.fromJson(o.get("k"),
                        new TypeToken<List<Map<String, Float>>>(){}.getType());
            }
            List<TemplateTextItem> textitems = null;
            if (o.get("j") != null) {
                textitems = new ArrayList<>();
                JsonArray arr = o.get("j").getAsJsonArray();
                for (int i = 0; i < arr.size(); i++) {
                    // Each text item must be a JSON object; Gson maps its fields onto
                    // TemplateTextItem.
                    JsonObject textItem = arr.get(i).getAsJsonObject();
                    textitems.add(gson.fromJson(textItem, TemplateTextItem.class));
                }
            }
            List<Float> gridscalelist = null;
            if (o.get("i") != null) {
                gridscalelist = new ArrayList<>();
                JsonArray arr = o.get("i").getAsJsonArray();
                for (int i = 0; i < arr.size(); i++) {
                    gridscalelist.add(arr.get(i).isJsonNull() ? null : arr.get(i).getAsFloat());
                }
            }
            List<Float> gridroatelist = null;
            if (o.get("h") != null) {
                gridroatelist = new ArrayList<>();
                JsonArray arr = o.get("h").getAsJsonArray();
                for (int i = 0; i < arr.size(); i++) {
                    gridroatelist.add(arr.get(i).isJsonNull() ? null : arr.get(i).getAsFloat());
                }
            }
            List<GridOffset> gridoffsetlist = null;
            if (o.get("g") != null) {
                gridoffsetlist = new ArrayList<>();
                JsonArray arr = o.get("g").getAsJsonArray();
                for (int i = 0; i < arr.size(); i++) {
                    // A JSON null offset becomes a null entry, since Gson returns null for a null
                    // tree, so the indexes stay intact.
                    JsonObject obj = arr.get(i).isJsonNull() ? null : arr.get(i).getAsJsonObject();
                    gridoffsetlist.add(gson.fromJson(obj, GridOffset.class));
                }
            }
            List<FilterInfo> filterinfo = null;
            if (o.get("f") != null) {
                filterinfo = new ArrayList<>();
                JsonArray arr = o.get("f").getAsJsonArray();
                for (int i = 0; i < arr.size(); i++) {
                    JsonObject info = arr.get(i).isJsonNull() ? null : arr.get(i).getAsJsonObject();
                    filterinfo.add(gson.fromJson(info, FilterInfo.class));
                }
            }

            c.setGridPoints(point2position);
            c.setGridScaleList(gridscalelist);
            c.setGridRotateList(gridroatelist);
            c.setGridOffsetList(gridoffsetlist);
            c.setFilterInfo(filterinfo);
            c.setSupportLayout(supportLayout);
            c.setSupportScale(supportScale);
            c.setMaskImages(maskimages);
            c.setStickerImages(stickerimages);
            c.setStikerPos(stikerpos);
            c.setTextItems(textitems);
            // The template image count is copied from c's current image count, not from the JSON.
            c.setImageCountTemplate(c.getImageCount());

            // The TemplateContainer receives the same list objects parsed above, plus the
            // background, spacing, image count and scale read from c at this moment, so those
            // fields of c must already hold the wanted values before applyJson runs.
            TemplateContainer t = new TemplateContainer();
            t.bgPath = c.getBgPath();
            t.bgRepeat = c.isBgRepeat();
            t.innerSpace = c.getInner_space();
            t.outerSpace = c.getOuter_space();
            t.cornerRadius = c.getCorner_radious();
            t.imageCount = c.getImageCount();
            t.scale = c.getScale();
            t.supportScale = supportScale;
            t.supportLayout = supportLayout;
            t.gridPoints = point2position;
            t.gridScaleList = gridscalelist;
            t.gridRotateList = gridroatelist;
            t.gridOffsetList = gridoffsetlist;
            t.maskImages = maskimages;
            t.stickerImages = stickerimages;
            t.stickerPos = stikerpos;
            t.textItems = textitems;
            t.filterInfo = filterinfo;
            c.setTemplateContainer(t);

            // optional currentTemplateName (only when gridMode == 4)
            if (ImageContainer.getInstance().getGridMode() == 4
                    && o.get("e") != null) {
                c.setCurrentTemplateName(o.get("e").getAsString());
            }

            // d, c and a are required. A missing one throws after the template container is
            // attached, so false can come back with most of the state already applied.
            int bgType = o.get("d").getAsInt();
            c.setBgType(bgType);
            int blur = o.get("c").getAsInt();
            c.setBlurProgress(blur);
            JsonElement bgArr = o.get("b");
            // b is optional; when it is absent, c's bg type list is left unchanged. Each element
            // goes through getAsInt, so [0,2] gives the list 0, 2.
            if (bgArr != null) {
                List<Integer> bgTypeList = new ArrayList<>();
                JsonArray arr = bgArr.getAsJsonArray();
                for (int i = 0; i < arr.size(); i++) bgTypeList.add(arr.get(i).getAsInt());
                c.setBgTypeList(bgTypeList);
            }
            c.setSupportBackground(o.get("a").getAsBoolean());
            // Only bg type 2 sets blur on the container. With d=2 and c=35, t.blurBackground
            // becomes true and t.blurProgress becomes 35; other types leave t's blur fields as a
            // new TemplateContainer has them.
            if (bgType == 2) {
                t.blurBackground = true;
                t.blurProgress = blur;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
