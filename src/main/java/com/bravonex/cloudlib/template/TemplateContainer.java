/*
 * Describes an applied poster template whose public fields Gson fills by name from the template's
 * config file. load then records whether it is paid, turns image names into paths under the
 * template directory, and derives imageCount from the grid when the file leaves it out.
 */
package com.bravonex.cloudlib.template;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * An applied poster template: grid geometry, masks, stickers, texts and filters, as read from the
 * unpacked template's "template.json" (image names resolved against its directory).
 */
public class TemplateContainer {
    public static final String CONFIG = "template.json";

    public String bgPath;
    public boolean bgRepeat;
    public float innerSpace;
    public float outerSpace;
    public float cornerRadius;
    public int imageCount;
    public float scale;
    public boolean supportScale;
    public boolean supportLayout;
    public boolean isPaid;
    public List<List<String>> gridPoints;
    public List<Float> gridScaleList;
    public List<Float> gridRotateList;
    public List<GridOffset> gridOffsetList;
    public List<String> maskImages;
    public List<String> stickerImages;
    public List<Map<String, Float>> stickerPos;
    public List<TemplateTextItem> textItems;
    public List<FilterInfo> filterInfo;
    public boolean blurBackground;
    public int blurProgress;

    /** Offset of a grid cell's image inside the cell, as fractions of the cell. */
    public static class GridOffset {
        public float x;
        public float y;
    }

    /** The filter a grid cell starts with. */
    public static class FilterInfo {
        public int groupId;
        public int filterId;
        public int progress;
    }

    /** Reads dir/template.json; null when it is missing or malformed. */
    public static TemplateContainer load(File dir, boolean paid) {
        File config = new File(dir, CONFIG);
        // isFile also rejects a directory that happens to be named template.json.
        if (!config.isFile()) return null;
        TemplateContainer t;
        try (Reader r = new InputStreamReader(new FileInputStream(config), StandardCharsets.UTF_8)) {
            // Gson matches JSON keys to these field names exactly. Unknown keys are ignored, and
            // missing ones leave Java defaults (0, false, null).
            t = new Gson().fromJson(r, TemplateContainer.class);
        } catch (Exception e) {
            return null;
        }
        if (t == null) return null;
        // isPaid comes from the caller, not the file; any value the JSON held is overwritten.
        t.isPaid = paid;
        // Relative names become paths under dir: dir 42 with bg.png gives 42/bg.png.
        if (t.bgPath != null) t.bgPath = new File(dir, t.bgPath).getPath();
        t.maskImages = resolve(dir, t.maskImages);
        t.stickerImages = resolve(dir, t.stickerImages);
        // A file without imageCount, or with 0, gets one image per grid cell, so three gridPoints
        // entries give 3.
        if (t.imageCount == 0 && t.gridPoints != null) t.imageCount = t.gridPoints.size();
        return t;
    }

    private static List<String> resolve(File dir, List<String> names) {
        if (names == null) return null;
        List<String> paths = new ArrayList<>();
        // Null names stay null, so each index in the result lines up with the same index in the
        // names given.
        for (String n : names) paths.add(n == null ? null : new File(dir, n).getPath());
        return paths;
    }
}
