/*
 * Persists the picture items in ItemCache's backgrounds list as a JSON array; each entry holds the
 * shared BaseItem fields plus 3D rotation, grid index, background removal, position and grid
 * shape. decode rebuilds PicItems in array order, pairs entry i with the container's i-th image
 * and appends them to the container's items. Because of that pairing, the images section must be
 * decoded first and must hold at least as many images as there are entries.
 */
package com.bravonex.app.cache.section;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.bravonex.app.release.BaseItem;
import com.bravonex.app.release.EditImage;
import com.bravonex.app.release.GridShape;
import com.bravonex.app.release.ImageContainer;
import com.bravonex.app.release.ItemCache;
import com.bravonex.app.release.PicItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PicItemCodec extends BaseItemCodec{
    public static String encode(Gson g, ImageContainer ic){
        // Each element is cast to PicItem, so another BaseItem type in this list throws
        // ClassCastException out of encode.
        List<BaseItem> list = ItemCache.getInstance().getBackgrounds();
        // A null list encodes as a null string rather than "[]".
        if (list == null) {
            return null;
        }

        List<Map<String, Object>> array = new ArrayList<>();
        for (BaseItem item : list) {
            PicItem pic = (PicItem) item;
            Map<String, Object> map = new HashMap<>();
            encodeCommon(map, pic);

            map.put("a", pic.getRotationX());
            map.put("b", pic.getRotationY());
            map.put("c", pic.getRotationZ());
            map.put("d", pic.gridIndex);
            map.put("e", pic.isRemoveBackground());

            map.put("f", pic.posX);
            map.put("g", pic.posY);
            // Each item needs a non-null gridShape, or encode throws NullPointerException.
            map.put("h", pic.gridShape.shapeX);
            map.put("i", pic.gridShape.shapeY);
            map.put("j", pic.gridShape.shapeWidth);
            map.put("k", pic.gridShape.shapeHeight);
            map.put("l", pic.gridShape.maxEdge);
            map.put("m", pic.gridShape.rotation);
            array.add(map);
        }

        return g.toJson(array);
    }

    public static boolean decode(Context context, JsonElement json, Gson g, ImageContainer ic){
        try {
            if (json == null) {
                return false;
            }

            JsonArray array = json.getAsJsonArray();
            EditImage[] images = ic.getImages();
            List<BaseItem> list = new ArrayList<>();

            for (int i = 0; i < array.size(); ++i) {
                JsonObject e = array.get(i).getAsJsonObject();

                PicItem item = new PicItem(context);
                // The result is ignored: if a common field fails, the fields after it keep their
                // defaults and decoding goes on.
                decodeCommon(e, g, item);

                // A null images array or fewer images than entries throws here; the catch returns
                // false and nothing is added to the container's items.
                item.image = images[i];
                item.setRotationX(e.get("a").getAsFloat());
                item.setRotationY(e.get("b").getAsFloat());
                item.setRotationZ(e.get("c").getAsFloat());
                item.gridIndex = e.get("d").getAsInt();
                item.setRemoveBackground(e.get("e").getAsBoolean());
                // A new GridShape is filled from "h" to "m" and attached only after all six reads
                // succeed.
                GridShape shape = new GridShape();
                item.posX = e.get("f").getAsFloat();
                item.posY = e.get("g").getAsFloat();

                shape.shapeX = e.get("h").getAsFloat();
                shape.shapeY = e.get("i").getAsFloat();
                shape.shapeWidth = e.get("j").getAsFloat();
                shape.shapeHeight = e.get("k").getAsFloat();
                shape.maxEdge = e.get("l").getAsFloat();
                shape.rotation = e.get("m").getAsInt();

                item.gridShape = shape;
                list.add(item);
            }

            // New items are appended to any list the container already has, so decoding this
            // section twice adds duplicates; a null list is replaced by the new one.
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
