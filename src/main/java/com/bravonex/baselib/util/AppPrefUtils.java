/*
 * Each getter reads one key of one cloud config group through CommonLibrary.INSTANCE. It passes
 * null as the first argument and the getter's fallback as the last, and caches nothing itself. The
 * groups are "new_video_editor", "sticker", "pickphoto", "premiumplan", "login", "camera",
 * "preresultpage_ad", "save_dialog_ad", "resultpage", "layout" and "splash_ad". The only state of
 * its own is freeCropConfig.
 */
package com.bravonex.baselib.util;

import android.os.Build;
import android.text.TextUtils;

import com.bravonex.baselib.proxy.CommonLibrary;

/**
 * Settings that come from the cloud config, read through CommonLibrary.
 */
public class AppPrefUtils {

    /** True when this device model is on the cloud's hardware video solution blacklist. */
    public static boolean isHardwareAccelerationUnsupported() {
        String blacklist = CommonLibrary.INSTANCE.getCloudConfigStringValue(null, "new_video_editor",
                "Hardware_solution_blacklist", "");
        // The match is a substring test on the raw list, so model "A1" also matches a list holding
        // "A10"; an empty list or model gives false.
        return !TextUtils.isEmpty(blacklist) && !TextUtils.isEmpty(Build.MODEL) && blacklist.contains(Build.MODEL);
    }

    /** Whether the cloud config lets videos be saved in 1080p. */
    public static boolean isFullHdAllowed() {
        // Defaults to true, so 1080p stays allowed when the key is missing.
        return CommonLibrary.INSTANCE.getCloudConfigBooleanValue(null, "new_video_editor", "full_hd_switch", true);
    }

    /** Whether the cloud config offers the video editor's free trial dialog. */
    public static boolean isVideoTrialEnabled() {
        // Off unless the config turns it on.
        return CommonLibrary.INSTANCE.getCloudConfigBooleanValue(null, "new_video_editor", "trial_switch", false);
    }

    /** How many times the video editor's trial dialog may be offered. */
    public static int getVideoTrialLimit() {
        // One offer unless configured.
        return CommonLibrary.INSTANCE.getCloudConfigIntegerValue(null, "new_video_editor", "trial_popup_limit", 1);
    }

    /** Whether the cloud config turns on the store's own sticker search; otherwise search goes to Giphy. */
    public static boolean isStickerSearchEnabled() {
        // Off by default, so search goes to Giphy unless the config says otherwise.
        return CommonLibrary.INSTANCE.getCloudConfigBooleanValue(null, "sticker", "search_switch", false);
    }

    /** Whether the cloud config turns on the photo picker's 7.12 switch, which pick-photo reports carry. */
    public static boolean isSwitch712Enabled() {
        // Off by default.
        return CommonLibrary.INSTANCE.getCloudConfigBooleanValue(null, "pickphoto", "switch_712", false);
    }

    /** Whether the cloud config hides the membership entry. */
    public static boolean isMemberHidden() {
        // Defaults to false, so the membership entry shows.
        return CommonLibrary.INSTANCE.getCloudConfigBooleanValue(null, "premiumplan", "member_hidden", false);
    }

    /** Whether sign-in goes through the staged login flow instead of the direct account-server calls. */
    public static boolean useLoginFlow() {
        // Defaults to the direct account-server calls.
        return CommonLibrary.INSTANCE.getCloudConfigBooleanValue(null, "login", "use_login_flow", false);
    }

    /** Comma-separated device models the cloud config excludes from the 3D face stickers. */
    public static String getDeviceBlacklist() {
        // Empty by default, which excludes no device; splitting on commas is left to the caller.
        return CommonLibrary.INSTANCE.getCloudConfigStringValue(null, "camera", "faceunity_3d_blacklist", "");
    }

    /** Whether the cloud config picks the older premium dialogs instead of NewPremiumDlgFragment. */
    public static boolean useLegacyPremiumDialog() {
        // Defaults to false, so NewPremiumDlgFragment is used.
        return CommonLibrary.INSTANCE.getCloudConfigBooleanValue(null, "premiumplan", "legacy_premium_dialog", false);
    }

    /** Whether the cloud config turns on the new sign-in dialog. */
    public static boolean isNewLoginDialogEnabled() {
        // Defaults to true.
        return CommonLibrary.INSTANCE.getCloudConfigBooleanValue(null, "login", "new_login_dialog", true);
    }

    /** The premium page (H5) the new premium dialog loads first; the page shipped in the assets when the cloud config names none. */
    public static String getPrimaryUrl() {
        String url = CommonLibrary.INSTANCE.getCloudConfigStringValue(null, "premiumplan", "premium_page_url", "file:///android_asset/premium.html");
        // Guards against a null from the config, so callers get "" instead.
        return url == null ? "" : url;
    }

    /** The second premium page, shown when the user leaves the first; "" for none. */
    public static String getSecondaryUrl() {
        String url = CommonLibrary.INSTANCE.getCloudConfigStringValue(null, "premiumplan", "premium_page_url_2", "");
        // Same null guard as the first page.
        return url == null ? "" : url;
    }

    /** What a promotion entry starts right away: 1 the yearly purchase, 2 the monthly one, 0 nothing. */
    public static int getPurchaseAction() {
        // Defaults to 0, which starts nothing.
        return CommonLibrary.INSTANCE.getCloudConfigIntegerValue(null, "premiumplan", "purchase_action", 0);
    }

    /** Whether leaving the premium page may show the second page. */
    public static boolean isPremiumPageEnabled() {
        // Off by default, so leaving never shows the second page.
        return CommonLibrary.INSTANCE.getCloudConfigBooleanValue(null, "premiumplan", "premium_page_2_switch", false);
    }

    /** Comma-separated GPU names the camera treats as its first, second and third performance lists. */
    public static String getPrimaryGpuList() {
        // All three lists default to empty.
        return CommonLibrary.INSTANCE.getCloudConfigStringValue(null, "camera", "gpu_list_1", "");
    }

    public static String getSecondaryGpuList() {
        return CommonLibrary.INSTANCE.getCloudConfigStringValue(null, "camera", "gpu_list_2", "");
    }

    public static String getTertiaryGpuList() {
        return CommonLibrary.INSTANCE.getCloudConfigStringValue(null, "camera", "gpu_list_3", "");
    }

    /** Result-page interstitial settings from the cloud config; a limit of 0 means none. */
    private static int adInt(String key, int def) {
        // Every ad setting below uses the "preresultpage_ad" group through this helper.
        return CommonLibrary.INSTANCE.getCloudConfigIntegerValue(null, "preresultpage_ad", key, def);
    }

    public static boolean isInterstitialEnabled() {
        // Defaults to true, so interstitials stay on unless the config turns them off.
        return CommonLibrary.INSTANCE.getCloudConfigBooleanValue(null, "preresultpage_ad", "interstitial_switch", true);
    }

    /** 1 to 3 preload and count the result-page interstitial; any other value uses the ad manager's. */
    public static int getAdStrategy() {
        // The default 0 is outside 1 to 3, so the ad manager's own strategy applies.
        return adInt("ad_strategy", 0);
    }

    public static int getDailyShowLimit() {
        // Three shows a day unless configured.
        return adInt("daily_show_limit", 3);
    }

    /** 1 shows the self-rendered promotion dialog instead of the network interstitial. */
    public static int getInterstitialStyle() {
        // Default 0 keeps the network interstitial.
        return adInt("interstitial_style", 0);
    }

    /** How many result pages are skipped between two interstitials. */
    public static int getInterstitialFrequency() {
        // The default 0 skips no result pages.
        return adInt("interstitial_frequency", 0);
    }

    /** How many saves a day come before the first interstitial. */
    public static int getIntervalAdLimit() {
        // The default 0 puts no saves ahead of the first interstitial.
        return adInt("interval_ad_limit", 0);
    }

    public static int getSampleRate() {
        // Reads "leave_ad_sample_rate", default 0.
        return adInt("leave_ad_sample_rate", 0);
    }

    public static int getAdPerDayLimit() {
        // Reads "leave_ad_save_limit"; the default 0 means no limit under the adInt rule.
        return adInt("leave_ad_save_limit", 0);
    }

    /** Whether the cloud config shows a native ad in the editor's save dialog. */
    public static boolean isSaveDialogAdEnabled() {
        // Off by default, unlike the interstitial switch.
        return CommonLibrary.INSTANCE.getCloudConfigBooleanValue(null, "save_dialog_ad", "ad_switch", false);
    }

    public static boolean isLeaveAdEnabled() {
        // Off by default.
        return CommonLibrary.INSTANCE.getCloudConfigBooleanValue(null, "preresultpage_ad", "leave_ad_switch", false);
    }

    public static int getLeaveAdLimit() {
        // Default 0, which under the adInt rule means no daily limit.
        return adInt("leave_ad_daily_limit", 0);
    }

    /** Which share-target list the result page offers (0 to 2; other values fall back to 0 there). */
    public static int getRightButtonType() {
        // Defaults to 0, the list that other values fall back to.
        return CommonLibrary.INSTANCE.getCloudConfigIntegerValue(null, "resultpage", "right_button_type", 0);
    }

    /** For the splash premium entry: 1 starts the yearly purchase once billing is ready, 2 the monthly one, 0 neither. */
    public static int getPromoType() {
        // Defaults to 0, which starts neither purchase.
        return CommonLibrary.INSTANCE.getCloudConfigIntegerValue(null, "premiumplan", "splash_promo_type", 0);
    }

    /** Whether the photo picker may show its layout tab. */
    public static boolean canShowLayoutTab() {
        // Defaults to true.
        return CommonLibrary.INSTANCE.getCloudConfigBooleanValue(null, "layout", "picker_layout_tab", true);
    }

    /** Address of the premium members' survey; empty hides the survey entry. */
    public static String getSurveyUrl() {
        // Empty by default, so the survey entry stays hidden.
        return CommonLibrary.INSTANCE.getCloudConfigStringValue(null, "premiumplan", "member_survey_url", "");
    }

    /** The promotion shown instead of a network interstitial: JSON with title, description and cta. */
    public static String getSplashAdJson() {
        // Parsing the title, description and cta is left to the caller; empty by default.
        return CommonLibrary.INSTANCE.getCloudConfigStringValue(null, "splash_ad", "splash_ad_content", "");
    }

    public static String getSplashAdIconUrl() {
        // Empty by default.
        return CommonLibrary.INSTANCE.getCloudConfigStringValue(null, "splash_ad", "splash_ad_icon", "");
    }

    /** The promotion's image, which is also where a click on it leads. */
    public static String getSplashAdImageUrl() {
        // Empty by default.
        return CommonLibrary.INSTANCE.getCloudConfigStringValue(null, "splash_ad", "splash_ad_image", "");
    }

    public static int getSplashAdSwitch() {
        // Defaults to 0.
        return CommonLibrary.INSTANCE.getCloudConfigIntegerValue(null, "splash_ad", "splash_ad_switch", 0);
    }

    /** The flag the sticker panels pass when they ask the editor to open free crop; nothing sets it. */
    private static boolean freeCropConfig;

    public static boolean getFreeCropConfig() {
        // The field is never assigned, so it keeps Java's default and this returns false.
        return freeCropConfig;
    }
}
