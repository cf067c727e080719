/*
 * Handles the fields every BaseItem shares, so the item codecs can add them to each entry's map
 * and read them back. These are ten getter values plus the full matrix, under two-letter "b" keys
 * that stay clear of the subclasses' one-letter keys.
 */
package com.bravonex.app.cache.section;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.bravonex.app.release.BaseItem;

import java.util.Map;

public class BaseItemCodec extends SectionCodec {

    /**
     * Adds to the given map without clearing it and returns that same map.
     */
    public static Map<String, Object> encodeCommon(Map<String, Object> map, BaseItem item) {
        map.put("ba", item.getDstPoints());
        map.put("bb", item.getSrcPoints());
        map.put("bc", item.getCenterX());
        map.put("bd", item.getCenterY());
        map.put("be", item.getScale());
        map.put("bf", item.getRotation());
        map.put("bg", item.getFlipH());
        map.put("bh", item.getFlipV());
        map.put("bi", item.getLayer());
        map.put("bj", item.getMaskType());

        // Matrix.getValues fills exactly nine floats, so the array must have that size;
        // decodeCommon restores them with setValues.
        float[] matrix = new float[9];
        item.getMatrix().getValues(matrix);
        map.put("bk", matrix);

        return map;
    }

    /**
     * Returns false on a missing or mistyped key after applying the setters before it; the item
     * codecs here ignore the result and keep filling the item.
     */
    public static boolean decodeCommon(JsonObject e, Gson g, BaseItem item){
        try {
            item.setDstPoints(g.fromJson(e.get("ba"), float[].class));
            item.setSrcPoints(g.fromJson(e.get("bb"), float[].class));
            item.setCenterX(e.get("bc").getAsFloat());
            item.setCenterY(e.get("bd").getAsFloat());
            item.setScale(e.get("be").getAsFloat());
            item.setRotation(e.get("bf").getAsFloat());
            item.setFlipH(e.get("bg").getAsInt());
            item.setFlipV(e.get("bh").getAsInt());
            item.setLayer(e.get("bi").getAsInt());
            item.setMaskType(e.get("bj").getAsInt());
            float[] matrix = g.fromJson(e.get("bk"), float[].class);
            item.getMatrix().setValues(matrix);
            return true;
        } catch (Exception e1) {
            e1.printStackTrace();
            return false;
        }
    }
}
