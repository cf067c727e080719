/*
 * Persists text items from ItemCache's frames list as a JSON array; each entry holds the shared
 * BaseItem fields plus text, styling, font data and three extra matrices. The outline keys "t" to
 * "x" are written only for outlined text, so decode treats "t" as optional. decode builds each
 * TextItem from its text, applies the style setters, sets the matrices last and appends the new
 * items to the container's list.
 */
package com.bravonex.app.cache.section;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.bravonex.app.release.BaseItem;
import com.bravonex.app.release.ImageContainer;
import com.bravonex.app.release.ItemCache;
import com.bravonex.app.release.TextItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TextItemCodec extends BaseItemCodec {
    public static String encode(Gson g, ImageContainer ic){
        List<BaseItem> list = ItemCache.getInstance().getFrames();
        if (list == null) {
            return null;
        }

        List<Map<String, Object>> array = new ArrayList<>();
        for (BaseItem item : list) {
            // Elements of other types are skipped, so the array holds only text entries.
            if (!(item instanceof TextItem)) {
                continue;
            }

            TextItem text = (TextItem) item;
            Map<String, Object> map = new HashMap<>();
            encodeCommon(map, text);

            // Three separate nine-value snapshots of matrix, baseMatrix and shadowMatrix are
            // stored next to the "bk" matrix from encodeCommon.
            float[] mat = new float[9];
            text.matrix.getValues(mat);
            map.put("a", mat);

            float[] baseMat = new float[9];
            text.baseMatrix.getValues(baseMat);
            map.put("b", baseMat);

            float[] shadowMat = new float[9];
            text.shadowMatrix.getValues(shadowMat);
            map.put("c", shadowMat);

            map.put("d", text.getText());
            map.put("e", text.getTextSize());
            map.put("g", text.getTextColor());
            map.put("h", text.getStrokeStyle());
            map.put("i", text.getStrokeColor());
            map.put("j", text.getAlignmentType());
            map.put("k", text.getPaddingXY());
            map.put("l", text.getLineSpacing());
            map.put("m", text.getTextScale());
            // Letter spacing is multiplied by 100 and rounded to an int, e.g. 0.125 becomes 12.5
            // and rounds to 13; decode passes that int straight to setLetterSpacing.
            map.put("n", Math.round(text.getLetterSpacing() * 100));
            map.put("o", text.getSkew());
            map.put("p", text.isBold());
            map.put("q", text.fontIndex);
            map.put("r", text.fontPath);
            map.put("s", text.fontType);
            map.put("y", text.vertical);

            // Only true is ever stored under "t", so a missing "t" means the text is not outlined.
            if (text.isOutlined()) {
                map.put("t", text.isOutlined());
                map.put("u", text.outlineColor);
                map.put("v", text.outlineWidth);
                map.put("w", text.shadowRadius);
                map.put("x", text.shadowDistance);
            }
            array.add(map);
        }

        return g.toJson(array);
    }

    public static boolean decode(Context context, JsonElement json, Gson g, ImageContainer ic){
        if (json == null) {
            return false;
        }

        List<BaseItem> list = new ArrayList<>();
        try {
            JsonArray array = json.getAsJsonArray();
            for (int i = 0; i < array.size(); ++i) {
                JsonObject e = array.get(i).getAsJsonObject();

                // The text from "d" is needed to construct the item; a missing "d" throws and
                // aborts the whole decode with nothing added.
                TextItem item = new TextItem(context, e.get("d").getAsString());
                decodeCommon(e, g, item);

                // When "t" is true, "u" to "x" must all be present or decode fails.
                if (e.get("t") != null && e.get("t").getAsBoolean()) {
                    item.setTextColor(e.get("g").getAsInt());
                    item.setOutlined(true);


                    item.outlineColor = e.get("u").getAsInt();
                    item.outlineWidth = e.get("v").getAsInt();
                    item.shadowRadius = e.get("w").getAsFloat();
                    item.shadowDistance = e.get("x").getAsFloat();
                } else {
                    item.setTextColor(e.get("g").getAsInt());
                }

                item.fontIndex = e.get("q").getAsInt();
                item.fontPath = e.get("r") == null ? null : e.get("r").getAsString();
                item.fontType = e.get("s").getAsInt();
                item.vertical = e.get("y").getAsBoolean();

                item.setTextSize(e.get("e").getAsFloat());
                // setTextColor runs again after setTextSize, whichever branch was taken above.
                item.setTextColor(e.get("g").getAsInt());

                int strokeStyle = e.get("h").getAsInt();
                // Stroke style 1 goes through enableStroke; every other value is passed to
                // setStrokeStyle as it is.
                if (strokeStyle == 1) {
                    item.enableStroke();
                } else {
                    item.setStrokeStyle(e.get("h").getAsInt());
                }

                item.setStrokeColor(e.get("i").getAsInt());

                // Padding must decode to at least two ints; a shorter array throws and decode
                // returns false.
                int[] padding = g.fromJson(e.get("k"), int[].class);
                item.setPadding(padding[0], padding[1]);
                item.setAlignmentType(e.get("j").getAsInt());
                item.setLineSpacing(e.get("l").getAsFloat());
                item.setLetterSpacing(e.get("n").getAsInt());
                item.setBold(e.get("p").getAsBoolean());
                item.setSkew(e.get("o").getAsFloat());
                // The single text scale "m" is applied to both axes.
                item.setScale(e.get("m").getAsFloat(), e.get("m").getAsFloat());
                // The matrices are set after all the setters, so the saved values replace any
                // matrix state those setters produced.
                item.baseMatrix.setValues(g.fromJson(e.get("b"), float[].class));
                item.matrix.setValues(g.fromJson(e.get("a"), float[].class));

                item.shadowMatrix.setValues(g.fromJson(e.get("c"), float[].class));
                list.add(item);
            }

            // New text items are appended to the container's existing list, or become the list
            // when it is null.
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
