/*
 * Builds splash-screen ad content from values stored by AppPrefUtils. Title, description and
 * call-to-action come from a stored JSON string, while the icon and image URLs are stored
 * separately. It also reports whether the splash ad switch is on.
 */
package com.bravonex.ad.banner;

import android.text.TextUtils;

import com.bravonex.baselib.common.JsonUtils;
import com.bravonex.baselib.util.AppPrefUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashAdInfo {

    public static class AdContent {
        public String title;
        public String description;
        public String imageUrl;
        public String iconUrl;
        public String ctaText;
    }

    /**
     * 获取闪屏页广告数据
     */
    public static AdContent getSplashAdInfo() {
        AdContent adContent = null;

        String jsonStr = AppPrefUtils.getSplashAdJson();
        if (TextUtils.isEmpty(jsonStr)) {
            return null;
        }

        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(jsonStr);
        } catch (JSONException e) {

        }

        if (jsonObject == null) {
            return null;
        }

        String title = JsonUtils.getString(jsonObject, "title");
        String description = JsonUtils.getString(jsonObject, "description");
        String cta = JsonUtils.getString(jsonObject, "cta");
        String iconStr = AppPrefUtils.getSplashAdIconUrl();
        String imgUrl = AppPrefUtils.getSplashAdImageUrl();

        if (TextUtils.isEmpty(title) || TextUtils.isEmpty(cta) ||
                TextUtils.isEmpty(iconStr) || TextUtils.isEmpty(imgUrl)) {
            return null;
        } else {
            adContent = new AdContent();
            adContent.title = title;
            adContent.description = description;
            adContent.ctaText = cta;
            adContent.iconUrl = iconStr;
            adContent.imageUrl = imgUrl;
        }

        return adContent;
    }

    public static boolean isSplashAdEnabled() {
        // On only when the stored switch is exactly 1; values such as 0 or 2 count as off.
        return AppPrefUtils.getSplashAdSwitch() == 1;
    }
}
