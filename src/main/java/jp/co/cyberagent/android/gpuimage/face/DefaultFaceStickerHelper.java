/*
 * Decides whether a sticker id is one of the built-in stickers listed in LOCAL_DEFAULT_STICKERS,
 * and whether the device model is on a comma-separated 3D blacklist read once from app
 * preferences.
 */
package jp.co.cyberagent.android.gpuimage.face;

import android.os.Build;
import android.text.TextUtils;

import com.bravonex.baselib.util.AppPrefUtils;

import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.R;

public class DefaultFaceStickerHelper {
    /**
     * Each row holds an id string, a name and a drawable resource; only column 0 is read here.
     */
    public static final Object[][] LOCAL_DEFAULT_STICKERS = {
            {"1331", "glittercat", R.drawable.facesticker_1331},
            {"1286", "mickeyears", R.drawable.facesticker_1286},
            {"1041", "dog2", R.drawable.facesticker_1041},
            {"1077", "strawberry", R.drawable.facesticker_1077},
            {"1097", "vintageroundglasses", R.drawable.facesticker_1097},
    };

    /**
     * Null, empty or non-numeric text returns false; for example "1041" is true and "abc" prints a
     * stack trace and returns false.
     */
    public static boolean isLocalSticker(String stickerIdStr) {
        if (TextUtils.isEmpty(stickerIdStr)) {
            return false;
        }
        try {
            int stickerId = Integer.valueOf(stickerIdStr);
            return isLocalSticker(stickerId);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Matches the id's decimal text against column 0, so 1041 matches "1041"; zero and negative
     * ids are always false.
     */
    public static boolean isLocalSticker(int sticker) {
        if (sticker <= 0) {
            return false;
        }

        int len = LOCAL_DEFAULT_STICKERS.length;
        for (int i = 0; i < len; i++) {
            String stickerId = (String) LOCAL_DEFAULT_STICKERS[i][0];

            String num = String.valueOf(sticker);
            if (num.equals(stickerId)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Built lazily on the first call and never rebuilt, so later preference changes are not seen
     * until the process restarts.
     */
    private static List<String> FACEUNITY_3D_DEVICE_BLACKLIST;

    /**
     * 此设备是否在3D黑名单内
     */
    public static boolean isDeviceMatchBlackList() {
        if (FACEUNITY_3D_DEVICE_BLACKLIST == null) {
            FACEUNITY_3D_DEVICE_BLACKLIST = new ArrayList<>();

            String blacklist = AppPrefUtils.getDeviceBlacklist();
            if (!TextUtils.isEmpty(blacklist)) {
                // Entries are not trimmed, so "A, B" stores " B" with its leading space.
                String[] list = blacklist.split(",");
                if (list.length > 0) {
                    for (String model : list) {
                        FACEUNITY_3D_DEVICE_BLACKLIST.add(model);
                    }
                }
            }
        }

        // Needs an exact, case-sensitive match with Build.MODEL.
        return FACEUNITY_3D_DEVICE_BLACKLIST.contains(Build.MODEL);
    }
}
