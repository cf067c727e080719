/*
 * Persists the sticker and texture items in ItemCache's textures list as a JSON array. Each entry
 * holds the shared BaseItem fields, its styleType and flipScale, and keys that depend on the
 * style: offset for 0, file path and anchors for 2, label, tag and group for 3. decode rebuilds
 * each StickerItem, drops entries that the skip rule rejects or whose loadFromSource returns
 * false, and appends the rest to the container's items.
 */
package com.bravonex.app.cache.section;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.bravonex.app.cache2.BackupFiles;
import com.bravonex.app.release.BaseItem;
import com.bravonex.app.release.ImageContainer;
import com.bravonex.app.release.ItemCache;
import com.bravonex.app.release.StickerItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Texture and Sticker
 */
public class StickerItemCodec extends BaseItemCodec {
    public static String encode(Gson g, ImageContainer ic){
        List<BaseItem> list = ItemCache.getInstance().getTextures();
        if (list == null) {
            return null;
        }

        List<Map<String, Object>> array = new ArrayList<>();
        for (BaseItem item : list) {
            StickerItem sticker = (StickerItem) item;
            Map<String, Object> map = new HashMap<>();
            encodeCommon(map, sticker);

            // Any other style, such as 1, stores only the shared fields plus "i" and "j".
            switch (sticker.styleType) {
                case 0:
                    map.put("a", sticker.getOffsetX());
                    break;
                case 2:
                    map.put("b", sticker.filePath);
                    map.put("c", sticker.anchorX);
                    map.put("d", sticker.anchorY);
                    map.put("e", sticker.anchorRatio);
                    break;
                case 3:
                    map.put("f", sticker.label);
                    map.put("g", sticker.tag);
                    map.put("h", sticker.groupIndex);
                    break;
            }

            map.put("i", sticker.styleType);
            map.put("j", sticker.flipScale);

            array.add(map);
        }
        return g.toJson(array);
    }

    public static boolean decode(Context context, JsonElement json, Gson g, ImageContainer ic){
        boolean skip;
        try {
            if (json == null) {
                return false;
            }
            JsonArray array = json.getAsJsonArray();
            List<BaseItem> list = new ArrayList<>();

            for (int i = 0; i < array.size(); ++i) {
                // 为 true 时跳过该项
                skip = true;
                JsonObject e = array.get(i).getAsJsonObject();

                StickerItem item = new StickerItem(context);
                decodeCommon(e, g, item);

                // styleType is read before the switch because it decides which keys are required;
                // "i" and "j" must exist for every entry.
                item.styleType = e.get("i").getAsInt();
                item.flipScale = e.get("j").getAsInt();
                switch (item.styleType) {
                    case 0:
                        item.setOffsetX(e.get("a").getAsInt());
                        skip = false;
                        break;
                    case 2:
                        item.filePath = e.get("b").getAsString();
                        item.anchorX = e.get("c").getAsFloat();
                        item.anchorY = e.get("d").getAsFloat();
                        // anchorRatio is optional through BackupFiles.optFloat, while the path and
                        // both anchor values are required.
                        item.anchorRatio = BackupFiles.optFloat(e.get("e"));
                        skip = false;
                        break;
                    case 3:
                        item.label = BackupFiles.optString(e.get("f"));
                        // Style 3 is kept only when a label was read; if optString yields null for
                        // "f", skip stays true and the entry is dropped, yet "g" and "h" are still
                        // read and must exist.
                        skip = item.label == null;
                        item.tag = e.get("g").getAsString();
                        item.groupIndex = e.get("h").getAsInt();
                        break;
                    // Any other style, including 1, is kept with only the shared fields, styleType
                    // and flipScale set.
                    default:
                        skip = false;
                        break;
                }

                if (!skip) {
                    // rotateBy(0) runs before loadFromSource on every kept item; an item whose
                    // source fails to load is dropped without failing decode.
                    item.rotateBy(0);

                    if (item.loadFromSource()) {
                        list.add(item);
                    }
                }
            }

            // Survivors are appended to the container's existing list, or become the list when it
            // is null.
            List<BaseItem> items = ic.getItems();
            if (items == null) {
                ic.setItems(list);
            } else {
                items.addAll(list);
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
