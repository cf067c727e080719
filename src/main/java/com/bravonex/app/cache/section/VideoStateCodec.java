/*
 * Snapshots eight video-related ImageContainer fields as JSON and restores them: h frame interval,
 * g music info, f music path, d music start time, e music-off flag, c fit-video-edit flag, b outer
 * space, a corner radius. Unlike GridStateCodec, b and a go to the live spacing setters rather
 * than the saved ones.
 */
package com.bravonex.app.cache.section;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.bravonex.app.release.ImageContainer;

import java.util.HashMap;
import java.util.Map;

/** 视频快照：8 个视频相关字段。 */
public class VideoStateCodec extends SectionCodec {

    public static String toJson(Gson gson, ImageContainer c) {
        Map<String, Object> map = new HashMap<>();
        map.put("h", c.getVideoTimeFrameInterval());
        map.put("g", c.getVideoMusicInfo());
        map.put("f", c.getVideoMusicPath());
        map.put("d", c.getVideoMusicStartTime());
        map.put("e", c.getVideoMusicOff());
        map.put("c", c.isFitVideoEdit());
        map.put("b", c.getOuter_space());
        map.put("a", c.getCorner_radious());
        return gson.toJson(map);
    }

    public static boolean applyJson(Context context, JsonElement el, Gson gson, ImageContainer c) {
        if (el == null) return false;
        try {
            JsonObject o = el.getAsJsonObject();
            // g and f are optional and become null when absent. h, d, e, c, b and a are required,
            // and a missing one throws, so the method returns false with the earlier setters
            // already applied.
            c.setVideoTimeFrameInterval(o.get("h").getAsInt());
            JsonElement msc = o.get("g");
            c.setVideoMusicInfo(msc == null ? null : msc.getAsString());
            JsonElement mpath = o.get("f");
            c.setVideoMusicPath(mpath == null ? null : mpath.getAsString());
            c.setVideoMusicStartTime(o.get("d").getAsInt());
            c.setVideoMusicOff(o.get("e").getAsBoolean());
            c.setFitVideoEdit(o.get("c").getAsBoolean());
            c.setOuter_space(o.get("b").getAsFloat());
            c.setCorner_radious(o.get("a").getAsFloat());
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
