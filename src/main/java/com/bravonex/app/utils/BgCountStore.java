/*
 * Keeps per-day usage counts for background ids in a lazily loaded map, persisted through
 * CountMapBase, and stores a promotion-background flag in app preferences.
 */
package com.bravonex.app.utils;

import android.util.SparseIntArray;

import com.bravonex.app.common.utils.BackgroundExecutor;
import com.bravonex.baselib.prefs.AppPreferences;

public class BgCountStore extends CountMapBase {

    public static int initialCapacity = 10000;

    private static String cacheFileName = "bg_count_map";

    private static SparseIntArray cache;

    private static int currentBgId = -1;

    /**
     * The first read or increment loads the map; a file from an earlier day gives an empty map.
     */
    public static int getCount(String bgId) {
        if (cache == null) {
            cache = loadCountMap(cacheFileName);
        }
        return readCount(cache, bgId);
    }

    public static void incrementCount(String bgId) {
        if (cache == null) {
            cache = loadCountMap(cacheFileName);
        }
        cache = addCount(bgId, cache);
    }

    public static void saveCounts() {
        // Runs the write on a background thread, saving the map that cache holds at that time; a
        // null cache writes nothing.
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                saveCountMap(cacheFileName, cache);
            }
        });
    }

    public static void setCurrentBgId(int bgId) {
        currentBgId = bgId;
    }

    public static void setBgEnabled(boolean enable){
        AppPreferences.getInstance().setClickedPromotionBackground(enable);
    }
}
