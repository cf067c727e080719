/*
 * Keeps per-day usage counts for sticker ids, persisted through CountMapBase, and stores the
 * promotion sticker checksum and enabled flag in app preferences.
 */
package com.bravonex.app.utils;

import android.util.SparseIntArray;

import com.bravonex.app.common.utils.BackgroundExecutor;
import com.bravonex.baselib.prefs.AppPreferences;

public class StickerCountStore extends CountMapBase {

    private static String cacheFileName = "sticker_count_map";

    private static SparseIntArray cache;

    /**
     * Loads the map on first use; a file from an earlier day yields an empty map.
     */
    public static int getCount(String stickerId) {
        if (cache == null) {
            cache = loadCountMap(cacheFileName);
        }
        return readCount(cache, stickerId);
    }

    public static void incrementCount(String stickerId) {
        if (cache == null) {
            cache = loadCountMap(cacheFileName);
        }
        cache = addCount(stickerId, cache);
    }

    public static void saveCounts() {
        // Saves on a background thread whatever map cache holds when the task runs.
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                saveCountMap(cacheFileName, cache);
            }
        });
    }


    /**
     * Returns true when the checksum matches the stored one; otherwise it stores the new one and
     * returns false. With 7 stored, 9 gives false and saves 9, and a second 9 gives true.
     */
    public static boolean matchOrSelectSticker(int currentSticker) {
        boolean result;
        int previousSticker = AppPreferences.getInstance().getChecksumOfPromotionSticker();
        if (previousSticker == currentSticker) {
            result = true;
        } else {
            AppPreferences.getInstance().setChecksumOfPromotionSticker(currentSticker);
            result = false;
        }
        return result;
    }

    public static boolean isStickerEnabled() {
        return AppPreferences.getInstance().isClickedPromotionSticker();
    }

    public static void setStickerEnabled(boolean enabled) {
        AppPreferences.getInstance().setClickedPromotionSticker(enabled);
    }
}
