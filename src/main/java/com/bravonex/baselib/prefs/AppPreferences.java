/*
 * Gives the app one shared place to read and write persisted settings. Every typed getter and
 * setter forwards to the shared GlobalPref instance under a fixed string key, and most wrappers
 * add only the key name and the default returned when nothing is stored. Some keys are built at
 * call time by appending a user id, tab id, group id, filter id, layout count or timestamp to a
 * prefix, so each of those values gets its own entry. A few methods do more: the search lists join
 * and split comma-separated strings, the GDPR toggler setter drops values outside 0 to 2, the
 * store bar check also asks IabUtils about premium status, and a private JSON-backed counter
 * restarts its count when the day changes. Callers that share a key must agree on its type and
 * default; two method pairs here use the camera filter button red dot key with different defaults.
 */
package com.bravonex.baselib.prefs;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.bravonex.app.iab.IabUtils;
import com.bravonex.baselib.util.DateUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Holds no state of its own; every value lives behind GlobalPref, and the private constructor
 * keeps creation to the single object made in InstanceHolder.
 */
public class AppPreferences {
    private AppPreferences() {
    }

    /**
     * Initialization-on-demand holder: the JVM creates INSTANCE the first time getInstance touches
     * this nested class, and class initialization is serialized, so concurrent first calls all
     * receive the same object without explicit locking.
     */
    private static class InstanceHolder {
        private static final AppPreferences INSTANCE = new AppPreferences();
    }

    public static AppPreferences getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * The ten primitive get and put methods from here on are the only path to storage; every named
     * accessor below, including DailyCounter, goes through one of them, so a change to where
     * values are kept needs to touch only these.
     */
    public long getLong(String key, long defValue) {
        return GlobalPref.getInstance().getLong(key, defValue);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return GlobalPref.getInstance().getBoolean(key, defValue);
    }

    public int getInt(String key, int defValue) {
        return GlobalPref.getInstance().getInt(key, defValue);
    }

    public String getString(String key, String defValue) {
        return GlobalPref.getInstance().getString(key, defValue);
    }

    public double getDouble(String key, double defValue) {
        return GlobalPref.getInstance().getDouble(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        GlobalPref.getInstance().putBoolean(key, value);
    }

    public void putLong(String key, long value) {
        GlobalPref.getInstance().putLong(key, value);
    }

    public void putInt(String key, int value) {
        GlobalPref.getInstance().putInt(key, value);
    }

    public void putString(String key, String value) {
        GlobalPref.getInstance().putString(key, value);
    }

    public void putDouble(String key, double value) {
        GlobalPref.getInstance().putDouble(key, value);
    }

    /**
     * Generic one-shot flag: isShown reads false until markShown has stored true under the same
     * caller-supplied key, and nothing in this pair sets it back to false.
     */
    public void markShown(String key) {
        putBoolean(key, true);
    }

    public boolean isShown(String key) {
        return getBoolean(key, false);
    }

    public boolean isSavePhotoPrefNotif() {
        return getBoolean("save_photo_pref_notif", false);
    }

    public void setSavePhotoPrefNotif(boolean value) {
        putBoolean("save_photo_pref_notif", value);
    }

    public void setSnsLoginFromResultWay(int value) {
        putInt("sns_login_from_result_way", value);
    }

    public int getSnsLoginFromResultWay() {
        return getInt("sns_login_from_result_way", 0);
    }

    public void setStickerEntryStates(boolean isClick) {
        putBoolean("sticker_entry_states", isClick);
    }

    public boolean isStickerEntryStates() {
        return getBoolean("sticker_entry_states", false);
    }

    /**
     * The reader defaults to true, so the marker is on for a fresh install until
     * clearNewFontInside writes false; this class has no named method that sets it back to true.
     */
    public void clearNewFontInside() {
        putBoolean("new_font_inside", false);
    }

    public boolean isNewFontInside() {
        return getBoolean("new_font_inside", true);
    }

    /**
     * The five new-filter flags that follow all default to true, so each reads true until its
     * setter stores false.
     */
    public void setNewRosyGoldFilterStates(boolean isClick) {
        putBoolean("new_rosy_gold_filter_states", isClick);
    }

    public boolean isNewRosyGoldFilterStates() {
        return getBoolean("new_rosy_gold_filter_states", true);
    }

    public void setNewBlissFilterStates(boolean isClick) {
        putBoolean("new_bliss_filter_states", isClick);
    }

    public boolean isNewBlissFilterStates() {
        return getBoolean("new_bliss_filter_states", true);
    }

    public void setNewCityFilterStates(boolean isClick) {
        putBoolean("new_city_filter_states", isClick);
    }

    public boolean isNewCityFilterStates() {
        return getBoolean("new_city_filter_states", true);
    }

    public void setNewVividFilterStates(boolean isClick) {
        putBoolean("new_vivid_filter_states", isClick);
    }

    public boolean isNewVividFilterStates() {
        return getBoolean("new_vivid_filter_states", true);
    }

    public void setNewPinkFilterStates(boolean isClick) {
        putBoolean("new_pink_filter_states", isClick);
    }

    public boolean isNewPinkFilterStates() {
        return getBoolean("new_pink_filter_states", true);
    }

    /**
     * First-visit flags: each reads true on a fresh install and stays false once the matching
     * clear method has run.
     */
    public boolean isFirstTimeToImageSelectPage(){
        return getBoolean("first_time_to_image_select_page", true);
    }

    public void clearFirstTimeToImageSelectPage(){
        putBoolean("first_time_to_image_select_page", false);
    }

    public boolean isFirstTimeToPhotoEditPage(){
        return getBoolean("first_time_to_photo_edit_page", true);
    }

    public void clearFirstTimeToPhotoEditPage(){
        putBoolean("first_time_to_photo_edit_page", false);
    }

    /**
     * The user id is appended to the key, so the flag is kept per account: userId 42 uses the key
     * edit_nickname_success_42, and a different id reads false until it is marked as well.
     */
    public void markEditNicknameSuccess(long userId){
        putBoolean("edit_nickname_success_"+userId, true);
    }

    public boolean isEditNicknameSuccess(long userId){
        return getBoolean("edit_nickname_success_"+userId, false);
    }

    public void setMainReturnPageToast(int count) {
        putInt("main_return_page_toast", count);
    }

    public int getMainReturnPageToast() {
        return getInt("main_return_page_toast", 0);
    }

    public void clearDymamicStickerRedDot() {
        putBoolean("dymamic_sticker_show_red_dot", false);
    }

    public boolean isDymamicStickerShowRedDot() {
        return getBoolean("dymamic_sticker_show_red_dot", true);
    }

    /**
     * Stores the theme name itself rather than a boolean, so the stored text can be compared with
     * a theme name; the getter returns an empty string when nothing has been saved.
     */
    public void setFoolsDayStickerToastShown(String themeName) {
        putString("fools_day_sticker_toast_shown", themeName);
    }

    public String getFoolsDayStickerToastShown() {
        return getString("fools_day_sticker_toast_shown","");
    }

    /**
     * Tap-to-snap is off by default.
     */
    public void setCameraTapSnapSwitch(boolean on) {
        putBoolean("camera_tap_snap_switch", on);
    }

    public boolean isCameraTapSnapSwitch() {
        return getBoolean("camera_tap_snap_switch", false);
    }

    public void setCameraShutterTimerState(int timerState) {
        putInt("camera_shutter_timer_state", timerState);
    }

    public int getCameraShutterTimerState() {
        return getInt("camera_shutter_timer_state", 0);
    }

    /**
     * Stores the selected group id; the reader below takes its fallback from the caller.
     */
    public void setWowFilterSelectGroupId(int id) {
        putInt("wow_filter_select_group_id", id);
    }

    /**
     * The caller supplies the default, so a missing entry returns the passed cateId rather than a
     * fixed constant; once a group id has been stored, cateId has no effect on the result.
     */
    public int getWowFilterSelectGroupId(int cateId) {
        return getInt("wow_filter_select_group_id", cateId);
    }

    public void setWowFilterSelectFilterOrder(int order) {
        putInt("wow_filter_select_filter_order", order);
    }

    /**
     * Defaults to 2 when no order has been saved.
     */
    public int getWowFilterSelectFilterOrder() {
        return getInt("wow_filter_select_filter_order", 2);
    }

    public void setWowFilterIsCloudFilter(boolean value) {
        putBoolean("wow_filter_is_cloud_filter", value);
    }

    public boolean isWowFilterIsCloudFilter() {
        return getBoolean("wow_filter_is_cloud_filter", false);
    }

    public void setWowFilterCloudFilterPkgName(String value) {
        putString("wow_filter_cloud_filter_pkg_name", value);
    }

    public String getWowFilterCloudFilterPkgName() {
        return getString("wow_filter_cloud_filter_pkg_name", "");
    }

    /**
     * Keys are namespaced with camera_, so a key k is stored as camera_k; getCameraValue must be
     * called with the same raw key, without the prefix.
     */
    public void setCameraValue(String key, int value) {
        putInt("camera_" + key, value);
    }

    /**
     * defIsHight only picks the fallback, 100 when true and 80 when false; once a value is stored
     * under camera_ plus key, the flag no longer changes the result.
     */
    public int getCameraValue(String key, boolean defIsHight) {
        if (defIsHight) {
            return getInt("camera_" + key, 100);
        } else {
            return getInt("camera_" + key, 80);
        }
    }

    public void setFaceShapingScale(int scale) {
        putInt("face_shaping_scale", scale);
    }

    /**
     * Defaults to 30 when no scale has been saved.
     */
    public int getFaceShapingScale() {
        return getInt("face_shaping_scale", 30);
    }



    /**
     * Returns -1 when no ratio has been saved, so a caller can tell the unset case apart from a
     * stored ratio.
     */
    public int getCameraPreviewRatio() {
        return getInt("camera_preview_ratio", -1);
    }

    public void setCameraPreviewRatio(int ratio) {
        putInt("camera_preview_ratio", ratio);
    }


    /**
     * Starts at 1, not 0, when nothing is stored.
     */
    public int getLikeNotificationCount() {
        return getInt("like_notification_count", 1);
    }

    public void setLikeNotificationCount(int count) {
        putInt("like_notification_count", count);
    }

    /**
     * The watermark is enabled by default.
     */
    public boolean isWatermarkEnable() {
        return getBoolean("watermark_enable", true);
    }

    public void setWatermarkEnable(boolean isEnable) {
        putBoolean("watermark_enable", isEnable);
    }

    /**
     * Watermark ids default to 2000 for the normal watermark and 2001 for the meme one; the two
     * keys are independent, so setting one leaves the other unchanged.
     */
    public int getWatermarkId() {
        return getInt("watermark_id", 2000);
    }

    public void setWatermarkId(int watermarkId) {
        putInt("watermark_id", watermarkId);
    }

    public int getMemeWatermarkId() {
        return getInt("meme_watermark_id", 2001);
    }

    public void setMemeWatermarkId(int watermarkId) {
        putInt("meme_watermark_id", watermarkId);
    }

    /**
     * Defaults to 720 when no resolution has been saved.
     */
    public int getSaveResolutionVideoGrid() {
        return getInt("save_resolution_video_grid", 720);
    }

    public void setSaveResolutionVideoGrid(int res) {
        putInt("save_resolution_video_grid", res);
    }

    public boolean isShowMemeToast() {
        return getBoolean("show_meme_toast", true);
    }

    public void setShowMemeToast(boolean isShown) {
        putBoolean("show_meme_toast", isShown);
    }

    /**
     * One entry per tab: the tab id is appended to the key, so tab 3 uses wow_tab_click_max_id_3,
     * and a tab never recorded reads -1.
     */
    public int getWowTabClickMaxId(int tabId) {
        return getInt("wow_tab_click_max_id_" + tabId, -1);
    }

    public void setWowTabClickMaxId(int tabId, int maxId) {
        putInt("wow_tab_click_max_id_" + tabId, maxId);
    }

    public void setRequestCountry(String country) {
        putString("request_country", country);
    }

    public String getRequestCountry() {
        return getString("request_country", "");
    }

    /**
     * The country and its time are written by separate calls under separate keys, so each must be
     * set on its own and neither setter touches the other.
     */
    public void setRequesetCountryMillis(long millis) {
        putLong("requeset_country_millis", millis);
    }

    public long getRequesetCountryMillis() {
        return getLong("requeset_country_millis", 0L);
    }

    /**
     * Reads false until markShowPatternPromoteTooltip has stored true; the marker is one-way.
     */
    public boolean isShowPatternPromoteTooltip() {
        return getBoolean("show_pattern_promote_tooltip", false);
    }

    public void markShowPatternPromoteTooltip() {
        putBoolean("show_pattern_promote_tooltip", true);
    }

    /**
     * Defaults to 10000 when no sticker id has been saved.
     */
    public int getCameraFreeCropStickerId() {
        return getInt("camera_free_crop_sticker_id", 10000);
    }

    public void setCameraFreeCropStickerId(int id) {
        putInt("camera_free_crop_sticker_id", id);
    }

    public boolean isShowClipPromoteGuideTip() {
        return getBoolean("show_clip_promote_guide_tip", false);
    }

    public boolean isShowClipGustureGuideTip() {
        return getBoolean("show_clip_gusture_guide_tip", false);
    }

    /**
     * Stored as a long, with 0 returned when no report time has been saved.
     */
    public long getPermissionLastReportTime() {
        return getLong("permission_last_report_time", 0L);
    }

    public void setPermissionLastReportTime(long value) {
        putLong("permission_last_report_time", value);
    }

    /**
     * The result-page save counts, times and ad counts from here on are stored independently and
     * none of them is reset by this class; any daily or per-session reset is done by the caller
     * writing 0.
     */
    public void setBusinessResultPageHasSavedTimes(int value) {
        putInt("business_result_page_has_saved_times", value);
    }

    public int getBusinessResultPageHasSavedTimes() {
        return getInt("business_result_page_has_saved_times", 0);
    }

    public void setBusinessResultPageLastSavedTime(long value) {
        putLong("business_result_page_last_saved_time", value);
    }

    public long getBusinessResultPageLastSavedTime() {
        return getLong("business_result_page_last_saved_time", 0L);
    }

    public void setBusinessResultPageLastShowAdTime(long value) {
        putLong("business_result_page_last_show_ad_time", value);
    }

    public long getBusinessResultPageLastShowAdTime() {
        return getLong("business_result_page_last_show_ad_time", 0L);
    }

    public void setBusinessResultPageShowNativeTimes(int value) {
        putInt("business_result_page_show_native_times", value);
    }

    public void setBusinessResultPageShowInterstitialTime(int value) {
        putInt("business_result_page_show_interstitial_time", value);
    }

    public int getBusinessResultPageShowInterstitialTime() {
        return getInt("business_result_page_show_interstitial_time", 0);
    }

    public void setBusinessResultPageInterstitialAdDisplayTimes(int value) {
        putInt("business_result_page_interstitial_ad_display_times", value);
    }

    public int getBusinessResultPageInterstitialAdDisplayTimes() {
        return getInt("business_result_page_interstitial_ad_display_times", 0);
    }

    public void setTrimVideoShowCount(int value) {
        putInt("trim_video_show_count", value);
    }

    public int getTrimVideoShowCount() {
        return getInt("trim_video_show_count", 0);
    }

    /**
     * The last save time is a long defaulting to 0, and the id next to it is a string defaulting
     * to empty; they are written by separate calls.
     */
    public long getGridFinalSaveLastTime() {
        return getLong("grid_final_save_last_time", 0);
    }

    public void setGridFinalSaveLastTime(long time) {
        putLong("grid_final_save_last_time", time);
    }

    public void setGridFinalSaveSameId(String same) {
        putString("grid_final_save_same_id", same);
    }

    public String getGridFinalSaveSameId() {
        return getString("grid_final_save_same_id", "");
    }

    /**
     * Builds a per-group key, for example filter_group_red_dot_5 for group 5; the reader takes its
     * default from the caller, so an unseen group can start either on or off.
     */
    public void setFilterGroupRedDot(int groupId, boolean showRedDot) {
        putBoolean("filter_group_red_dot_" + String.valueOf(groupId), showRedDot);
    }

    public boolean isFilterGroupRedDot(int groupId, boolean defaultValue) {
        return getBoolean("filter_group_red_dot_" + String.valueOf(groupId), defaultValue);
    }

    /**
     * The red dot flags in this run default to true, so each dot reads as showing until its setter
     * stores false.
     */
    public void setFilterTabShowRedDot(boolean status) {
        putBoolean("filter_tab_show_red_dot", status);
    }

    public boolean isFilterTabShowRedDot() {
        return getBoolean("filter_tab_show_red_dot", true);
    }

    /**
     * Shares its key with showCameraFilterBtnRedDot and isCameraFilterBtnRedDotShownFlag below;
     * this reader defaults to true while that one defaults to false, so the two disagree only
     * while the key has never been written.
     */
    public void setCameraFilterBtnShowRedDot(boolean value) {
        putBoolean("camera_filter_btn_show_red_dot", value);
    }

    public boolean isCameraFilterBtnShowRedDot() {
        return getBoolean("camera_filter_btn_show_red_dot", true);
    }

    public void setBackgroundTabShowRedDot(boolean status) {
        putBoolean("background_tab_show_red_dot", status);
    }

    public boolean isBackgroundTabShowRedDot() {
        return getBoolean("background_tab_show_red_dot", true);
    }

    /**
     * Keeps a version string under the key udpate_dialog_showed_version; the getter returns an
     * empty string when no version has been recorded.
     */
    public void setUpdateDialogShowedVersion(String packageId) {
        putString("udpate_dialog_showed_version", packageId);
    }

    public String getUpdateDialogShowedVersion() {
        return getString("udpate_dialog_showed_version", "");
    }

    public void setSequentialTabShowRedDot(boolean status) {
        putBoolean("sequential_tab_show_red_dot", status);
    }

    public boolean isSequentialTabShowRedDot() {
        return getBoolean("sequential_tab_show_red_dot", true);
    }

    public void setVideoGridTextTabShowRedDot(boolean status) {
        putBoolean("video_grid_text_tab_show_red_dot", status);
    }

    public boolean isVideoGridTextTabShowRedDot() {
        return getBoolean("video_grid_text_tab_show_red_dot", true);
    }

    public void setVideoGridStickerTabShowRedDot(boolean status) {
        putBoolean("video_grid_sticker_tab_show_red_dot", status);
    }

    public boolean isVideoGridStickerTabShowRedDot() {
        return getBoolean("video_grid_sticker_tab_show_red_dot", true);
    }

    public boolean isEditNoSaveDlg() {
        return getBoolean("edit_no_save_dlg", false);
    }

    /**
     * One-way marker: this method only ever writes true, and isEditNoSaveDlg reads false until it
     * has run.
     */
    public void setEditNoSaveDlgShown() {
        putBoolean("edit_no_save_dlg", true);
    }

    public void setLastSaveIsGifOnMeme(boolean value) {
        putBoolean("last_save_is_gif_on_meme", value);
    }

    public boolean isLastSaveIsGifOnMeme() {
        return getBoolean("last_save_is_gif_on_meme", false);
    }

    /**
     * Per-key flag stored under show_time_limit_popup_ followed by the key; false when unset.
     */
    public boolean isShowTimeLimitPopup(String key) {
        return getBoolean("show_time_limit_popup_" + key, false);
    }

    public boolean isSavePhotoPrefNotifVideogrid() {
        return getBoolean("save_photo_pref_notif_videogrid", false);
    }

    public void setSavePhotoPrefNotifVideogrid(boolean value) {
        putBoolean("save_photo_pref_notif_videogrid", value);
    }

    /**
     * The meme gifs tab dot defaults to true, so it reads as showing until false is stored.
     */
    public boolean isMemeGifsTabShowRedDot() {
        return getBoolean("meme_gifs_tab_show_red_dot", true);
    }

    public void setMemeGifsTabShowRedDot(boolean status) {
        putBoolean("meme_gifs_tab_show_red_dot", status);
    }

    public void setWatermarkUuserOp(boolean value) {
        putBoolean("watermark_uuser_op", value);
    }

    /**
     * Returns -1 when no layout mode has been stored.
     */
    public int getMemeLayoutMode() {
        return getInt("meme_layout_mode", -1);
    }

    public void setMemeLayoutMode(int mode) {
        putInt("meme_layout_mode", mode);
    }

    /**
     * Integer.toString gives the same text as string concatenation, so feature 3 reads
     * home_tool_feature_click_3, false until that key is written.
     */
    public boolean isHomeToolFeatureClick(int feature) {
        String arg = Integer.toString(feature);
        return getBoolean("home_tool_feature_click_" + arg, false);
    }

    /**
     * Defaults to true, so the flag reads as set until false is stored.
     */
    public boolean isBgBlurSingleVideoShow() {
        return getBoolean("bg_blur_single_video_show", true);
    }

    public void setBgBlurSingleVideoShow(boolean value) {
        putBoolean("bg_blur_single_video_show", value);
    }

    public void markNewApiFontDelLocalFile() {
        putBoolean("new_api_font_del_local_file", true);
    }

    public boolean isCutOutTutorialDialogShown() {
        return getBoolean("is_cut_out_tutorial_dialog_shown", false);
    }

    public void setCutOutTutorialDialogShown(boolean value) {
        putBoolean("is_cut_out_tutorial_dialog_shown", value);
    }

    /**
     * Count defaults to 0; the setter stores whatever value the caller passes, so incrementing is
     * the caller's job.
     */
    public int getCutOutPromoteBackgroundCount() {
        return getInt("cut_out_promote_background_count", 0);
    }

    public void setCutOutPromoteBackgroundCount(int value) {
        putInt("cut_out_promote_background_count", value);
    }

    public boolean isSettingCleanCacheRedDotShown() {
        return getBoolean("setting_clean_cache_red_dot_shown", false);
    }

    public void setSettingCleanCacheRedDotShown(boolean value) {
        putBoolean("setting_clean_cache_red_dot_shown", value);
    }

    public void setSkinStickerTabShowRedDot(boolean value) {
        putBoolean("skin_sticker_tab_show_red_dot", value);
    }

    /**
     * Returns -1 when no checksum is stored, so a first comparison with a real checksum differs
     * unless that checksum is itself -1.
     */
    public int getChecksumOfPromotionSticker() {
        return getInt("checksum_of_promotion_sticker", -1);
    }

    public void setChecksumOfPromotionSticker(int value) {
        putInt("checksum_of_promotion_sticker", value);
    }

    /**
     * Clicked state for the promotion sticker defaults to false; the background click flag set
     * below has its own separate key.
     */
    public boolean isClickedPromotionSticker() {
        return getBoolean("clicked_promotion_sticker", false);
    }

    public void setClickedPromotionSticker(boolean value) {
        putBoolean("clicked_promotion_sticker", value);
    }

    public void setClickedPromotionBackground(boolean value) {
        putBoolean("clicked_promotion_background", value);
    }

    /**
     * Stores a version code; -1 means nothing has been recorded for any version.
     */
    public int getPosterFirstFavoriteRedpointShown() {
        return getInt("poster_first_favorite_redpoint_shown", -1);
    }

    public void setPosterFirstFavoriteRedpointShown(int versionCode) {
        putInt("poster_first_favorite_redpoint_shown", versionCode);
    }

    /**
     * Returns an empty string when no id has been stored; creating the id is left to the caller.
     */
    public void setGdprRandomUuid(String value) {
        putString("gdpr_random_uuid", value);
    }

    public String getGdprRandomUuid() {
        return getString("gdpr_random_uuid", "");
    }

    /**
     * Promotion version and click count are kept separately for video and non-video edits, four
     * ints that all default to 0 and are written one by one.
     */
    public void setEditPromotionVersionVideo(int value) {
        putInt("edit_promotion_version_video", value);
    }

    public int getEditPromotionVersionVideo() {
        return getInt("edit_promotion_version_video", 0);
    }

    public void setEditPromotionVersionNonVideo(int value) {
        putInt("edit_promotion_version_non_video", value);
    }

    public int getEditPromotionVersionNonVideo() {
        return getInt("edit_promotion_version_non_video", 0);
    }

    public void setEditPromotionClickCountVideo(int value) {
        putInt("edit_promotion_click_count_video", value);
    }

    public int getEditPromotionClickCountVideo() {
        return getInt("edit_promotion_click_count_video", 0);
    }

    public void setEditPromotionClickCountNonVideo(int value) {
        putInt("edit_promotion_click_count_non_video", value);
    }

    public int getEditPromotionClickCountNonVideo() {
        return getInt("edit_promotion_click_count_non_video", 0);
    }

    /**
     * Stored as a single string, empty when unset; any structure inside it is up to the caller.
     */
    public void setStickerNewsSp(String value) {
        putString("sticker_news_sp", value);
    }

    public String getStickerNewsSp() {
        return getString("sticker_news_sp", "");
    }

    /**
     * Both readers key by the millis argument, so millis 1000 reads
     * video_grid_time_extended_remain_second_1000; a timestamp never written reads 0 for both the
     * seconds and the purchase time.
     */
    public int getVideoGridTimeExtendedRemainSecond(long millis) {
        return getInt("video_grid_time_extended_remain_second_" + millis, 0);
    }

    public long getVideoGridTimeExtendedPurchasedTime(long millis) {
        return getLong("video_grid_time_extended_purchased_time_" + millis, 0);
    }

    public boolean isShownFeedbackDialog() {
        return getBoolean("have_shown_feedback_dialog", false);
    }

    public void markShownFeedbackDialog() {
        putBoolean("have_shown_feedback_dialog", true);
    }

    /**
     * Returns -1 when no entry mode has been stored.
     */
    public void setEntryMode(int value) {
        putInt("entry_mode", value);
    }

    public int getEntryMode() {
        return getInt("entry_mode", -1);
    }

    /**
     * The reported posts are kept as one string, empty when unset; the index next to it is a
     * separate int defaulting to 0.
     */
    public void setReportedPostList(String value) {
        putString("reported_post_list", value);
    }

    public String getReportedPostList() {
        return getString("reported_post_list", "");
    }

    public void setReportPostUpdateIndex(int value) {
        putInt("report_post_update_index", value);
    }

    public int getReportPostUpdateIndex() {
        return getInt("report_post_update_index", 0);
    }

    public void setMainPageAlive(boolean alive) {
        putBoolean("main_page_alive", alive);
    }

    public int getVideoEditTrialStartDialogShowCount() {
        return getInt("video_edit_trial_start_dialog_show_count", 0);
    }

    public void setVideoEditTrialStartDialogShowCount(int value) {
        putInt("video_edit_trial_start_dialog_show_count", value);
    }

    /**
     * Editor mode defaults to 0 when nothing is stored.
     */
    public int getPreferenceVideoEditorMode() {
        return getInt("preference_video_editor_mode", 0);
    }

    public void setPreferenceVideoEditorMode(int mode ) {
        putInt("preference_video_editor_mode", mode);
    }

    public void setVideoEditTagShow(boolean value) {
        putBoolean("video_edit_tag_show", value);
    }

    /**
     * Writes the int 1 rather than a boolean, so getTrackSelectorToastShown returns 1 once marked
     * and 0 before; the key must be read with getInt.
     */
    public void markTrackSelectorToastShown() {
        putInt("track_selector_toast_showed_779", 1);
    }

    public int getTrackSelectorToastShown() {
        return getInt("track_selector_toast_showed_779", 0);
    }

    /**
     * The premium splash display count and the cache version are separate ints; the count defaults
     * to 0 and the version to 1.
     */
    public void setSplashPremiumDisplayCount(int value) {
        putInt("splash_premium_display_count", value);
    }

    public int getSplashPremiumDisplayCount() {
        return getInt("splash_premium_display_count", 0);
    }

    public void setSplashPremiumCacheVersion(int value) {
        putInt("splash_premium_cache_version", value);
    }

    public int getSplashPremiumCacheVersion() {
        return getInt("splash_premium_cache_version", 1);
    }

    public void setSplashLastDisplayPremiumListIndex(int value) {
        putInt("splash_last_display_premium_list_index", value);
    }

    /**
     * Returns -1 when no list index has been stored.
     */
    public int getSplashLastDisplayPremiumListIndex() {
        return getInt("splash_last_display_premium_list_index", -1);
    }

    public void setSplashPremiumOrderList(String value) {
        putString("splash_premium_order_list", value);
    }

    /**
     * The order list is stored as one string, empty when unset.
     */
    public String getSplashPremiumOrderList() {
        return getString("splash_premium_order_list", "");
    }

    public boolean isBokehFunUsed() {
        return getBoolean("bokeh_fun_used", false);
    }

    public void setBokehFunUsed(boolean value) {
        putBoolean("bokeh_fun_used", value);
    }

    public void setStoreShowBottomBar(boolean value) {
        putBoolean("store_show_bottom_bar", value);
    }

    /**
     * True only when the stored flag, which defaults to true, is set and IabUtils reports a
     * non-premium user; for a premium user the result is false whatever is stored. The &&
     * short-circuits, so isPremiumUser is called only when the flag is true.
     */
    public boolean shouldShowStoreBottomBar() {
        return getBoolean("store_show_bottom_bar", true)
                && !IabUtils.isPremiumUser();
    }

    /**
     * Writes true to the same key as setCameraFilterBtnShowRedDot; with the false default of the
     * reader below, a fresh install reads false here but true through isCameraFilterBtnShowRedDot.
     */
    public void showCameraFilterBtnRedDot() {
        putBoolean("camera_filter_btn_show_red_dot", true);
    }

    public boolean isCameraFilterBtnRedDotShownFlag() {
        return getBoolean("camera_filter_btn_show_red_dot", false);
    }

    public boolean isSkySegFunUsed() {
        return getBoolean("sky_seg_fun_used", false);
    }

    public void setSkySegFunUsed(boolean value) {
        putBoolean("sky_seg_fun_used", value);
    }

    /**
     * Returns -1 when no bubble state is stored.
     */
    public int getGirdEditorSkySegBubbleState() {
        return getInt("gird_editor_sky_seg_bubble_state", -1);
    }

    public void setGirdEditorSkySegBubbleState(int value) {
        putInt("gird_editor_sky_seg_bubble_state", value);
    }

    /**
     * The leave-result-page ad count, last time and flow count are three separate entries with
     * defaults 0, 0L and 0.
     */
    public void setLeaveResultPageAdShowTimes(int value) {
        putInt("leave_result_page_ad_show_times", value);
    }

    public int getLeaveResultPageAdShowTimes() {
        return getInt("leave_result_page_ad_show_times", 0);
    }

    public void setLeaveResultPageAdLastShowAdTime(long value) {
        putLong("leave_result_page_ad_last_show_ad_time", value);
    }

    public long getLeaveResultPageAdLastShowAdTime() {
        return getLong("leave_result_page_ad_last_show_ad_time", 0L);
    }

    public void setLeaveResultPageAdShowFlowTimes(int value) {
        putInt("leave_result_page_ad_show_flow_times", value);
    }

    public int getLeaveResultPageAdShowFlowTimes() {
        return getInt("leave_result_page_ad_show_flow_times", 0);
    }

    /**
     * The daily count and the display time are separate entries, and this class does not reset the
     * count when the day changes; that reset is the caller's, unlike the DailyCounter below, which
     * restarts its count itself.
     */
    public void setPremiumSplashDailyDisplayCount(int value) {
        putInt("premium_splash_daily_display_count", value);
    }

    public int getPremiumSplashDailyDisplayCount() {
        return getInt("premium_splash_daily_display_count", 0);
    }

    public void setPremiumSplashDisplayTime(long value) {
        putLong("premium_splash_display_time", value);
    }

    public long getPremiumSplashDisplayTime() {
        return getLong("premium_splash_display_time", 0L);
    }

    public boolean isSilhouetteFunUsed() {
        return getBoolean("silhouette_fun_used", false);
    }

    public void setSilhouetteFunUsed(boolean value) {
        putBoolean("silhouette_fun_used", value);
    }

    /**
     * Per-filter key, for example gird_editor_filter_id_bubble_state_7 for filter 7; returns -1
     * when unset.
     */
    public int getGirdEditorFilterIdBubbleState(int filterId) {
        return getInt("gird_editor_filter_id_bubble_state_" + String.valueOf(filterId), -1);
    }

    public void setGirdEditorFilterIdBubbleState(int filterId, int value) {
        putInt("gird_editor_filter_id_bubble_state_" + String.valueOf(filterId), value);
    }

    /**
     * Value object persisted as JSON under a caller-chosen key. SerializedName fixes the JSON
     * field names to lastTs and count, so renaming the Java fields does not change what is written
     * or read back.
     */
    private static class DailyCounter {
        @SerializedName("lastTs")
        long lastTimestamp;
        @SerializedName("count")
        int count;

        /**
         * Compares the stored timestamp with the current clock through DateUtils.isSameDay, so
         * what counts as one day is decided by that helper.
         */
        boolean isSameDay() {
            return DateUtils.isSameDay(System.currentTimeMillis(), lastTimestamp);
        }

        /**
         * Never returns null: a parse exception is swallowed, and a null result, as Gson gives for
         * empty input, is replaced by a new counter with count 0 stamped with the current time, so
         * a missing or unreadable entry starts a fresh day.
         */
        static DailyCounter load(String key) {
            Gson gson = new Gson();
            DailyCounter counter = null;
            try {
                counter = gson.fromJson(AppPreferences.getInstance().getString(key, ""), DailyCounter.class);
            } catch (Exception e) {
                // nop
            }
            if (counter == null) {
                counter = new DailyCounter();
                counter.lastTimestamp = System.currentTimeMillis();
            }
            return counter;
        }

        /**
         * Serializes both fields and writes them back through putString; any exception is
         * swallowed, so a failed save keeps the earlier value and the caller is not told.
         */
        void save(String key) {
            try {
                Gson gson = new Gson();
                AppPreferences.getInstance().putString(key, gson.toJson(this));
            } catch (Exception e) {
                // nop
            }
        }
    }

    /**
     * Load, adjust, stamp, save: on the same day nr is added, otherwise the count restarts at nr.
     * Example: a count of 3 stored earlier today plus nr 2 gives 5; one stored yesterday gives 2;
     * with nothing stored, the new counter is stamped now, so it counts as the same day and 0 plus
     * 2 gives 2. The timestamp is refreshed every call, so the next call compares against the
     * latest add.
     */
    public void addResultPagePremiumCardDailyShowCount(int nr) {
        DailyCounter c = DailyCounter.load("ResultPagePremiumCardDailyShowCount");
        if (c.isSameDay()) {
            c.count += nr;
        } else {
            c.count = nr;
        }
        c.lastTimestamp = System.currentTimeMillis();
        c.save("ResultPagePremiumCardDailyShowCount");
    }

    /**
     * The toggled flag defaults to false; the toggler state below defaults to 0.
     */
    public boolean isGdprToggledFromSettings() {
        return getBoolean("gdpr_toggled_from_settings", false);
    }

    public void setGdprToggledFromSettings(boolean value) {
        putBoolean("gdpr_toggled_from_settings", value);
    }

    public int getGdprSettingsTogglerState() {
        return getInt("gdpr_settings_toggler_state", 0);
    }

    /**
     * Accepts only 0, 1 and 2; anything else, such as -1 or 3, returns without writing and keeps
     * the earlier value, so while only this setter writes the key, reads stay in that range.
     */
    public void setGdprSettingsTogglerState(int value) {
        if (value < 0 || value > 2) {
            return;
        }

        putInt("gdpr_settings_toggler_state", value);
    }

    public void setPgUserType(int value) {
        putInt("pg_user_type", value);
    }

    public int getPgUserType() {
        return getInt("pg_user_type", 0);
    }

    /**
     * Defaults to true when nothing is stored.
     */
    public boolean isFirstVideoGridResult() {
        return getBoolean("first_video_grid_result", true);
    }

    /**
     * One string per layout count: count 4 uses used_layout_id_4, and an unwritten count reads
     * empty.
     */
    public void setUsedLayoutId(int layoutCount, String layoutId) {
        putString("used_layout_id_" + layoutCount, layoutId);
    }

    public String getUsedLayoutId(int layoutCount) {
        return getString("used_layout_id_" + layoutCount , "");
    }

    /**
     * Both prompt flags read false until their mark method stores true; they use separate keys for
     * the camera and the cloud album.
     */
    public boolean isPromptSelectedImageContainerForCamera() {
        return getBoolean("prompt_selected_image_container_for_camera", false);
    }

    public void markPromptSelectedImageContainerForCamera() {
        putBoolean("prompt_selected_image_container_for_camera", true);
    }

    public boolean isPromptSelectedImageContainerForCloudAlbum() {
        return getBoolean("prompt_selected_image_container_for_cloud_album", false);
    }

    public void markPromptSelectedImageContainerForCloudAlbum() {
        putBoolean("prompt_selected_image_container_for_cloud_album", true);
    }

    /**
     * Per-user flag keyed by user id; false until that id is marked.
     */
    public boolean isEditProfileDialogShow(long userId) {
        return getBoolean("edit_profile_dialog_show_" + userId, false);
    }

    public void markEditProfileDialogShow(long userId) {
        putBoolean("edit_profile_dialog_show_" + userId, true);
    }

    /**
     * Premium promotion counters: the display and trigger counts default to 0, the interval to 100
     * and the reset time to 0L; none of them is cleared automatically by this class.
     */
    public int getPremiumPromotionDisplayTimesToday() {
        return getInt("premium_promotion_display_times_today", 0);
    }

    public void setPremiumPromotionDisplayTimesToday(int value) {
        putInt("premium_promotion_display_times_today", value);
    }

    public int getPremiumPromotionTriggerTimesToday() {
        return getInt("premium_promotion_trigger_times_today", 0);
    }

    public void setPremiumPromotionTriggerTimesToday(int value) {
        putInt("premium_promotion_trigger_times_today", value);
    }

    public int getPremiumPromotionIntervalTimesToday() {
        return getInt("premium_promotion_interval_times_today", 100);
    }

    public void setPremiumPromotionIntervalTimesToday(int value) {
        putInt("premium_promotion_interval_times_today", value);
    }

    public long getPremiumPromotionResetTime() {
        return getLong("premium_promotion_reset_time", 0L);
    }

    public void setPremiumPromotionResetTime(long value) {
        putLong("premium_promotion_reset_time", value);
    }

    public boolean isPremiumRoleState() {
        return getBoolean("premium_role_state", false);
    }

    public void setPremiumRoleState(boolean value) {
        putBoolean("premium_role_state", value);
    }

    /**
     * The image selector ad counters follow the same pattern: display and trigger default to 0,
     * the interval to 100 and the reset time to 0L.
     */
    public int getImageSelectorInterstitialAdDisplayTimesToday() {
        return getInt("image_selector_interstitial_ad_display_times_today", 0);
    }

    public void setImageSelectorInterstitialAdDisplayTimesToday(int value) {
        putInt("image_selector_interstitial_ad_display_times_today", value);
    }

    public int getImageSelectorInterstitialAdTriggerTimesToday() {
        return getInt("image_selector_interstitial_ad_trigger_times_today", 0);
    }

    public void setImageSelectorInterstitialAdTriggerTimesToday(int value) {
        putInt("image_selector_interstitial_ad_trigger_times_today", value);
    }

    public int getImageSelectorInterstitialAdIntervalTimesToday() {
        return getInt("image_selector_interstitial_ad_interval_times_today", 100);
    }

    public void setImageSelectorInterstitialAdIntervalTimesToday(int value) {
        putInt("image_selector_interstitial_ad_interval_times_today", value);
    }

    public long getImageSelectorInterstitialAdResetTime() {
        return getLong("image_selector_interstitial_ad_reset_time", 0L);
    }

    public void setImageSelectorInterstitialAdResetTime(long value) {
        putLong("image_selector_interstitial_ad_reset_time", value);
    }

    /**
     * The userId argument does not take part in the key, so this flag is one value whatever id is
     * passed; it starts true, and the clear method below sets it to false.
     */
    public boolean isFirstTimeClickApplyTemplateButton(long userId){
        return getBoolean("first_time_click_apply_template_button", true);
    }

    public void clearFirstTimeClickApplyTemplateButton(long userId){
        putBoolean("first_time_click_apply_template_button", false);
    }

    public boolean isAgreeAlwaysDownloadWithMobileNetwork(){
        return getBoolean("agree_always_download_with_mobile_network", false);
    }

    public void setAgreeAlwaysDownloadWithMobileNetwork(boolean value) {
        putBoolean("agree_always_download_with_mobile_network", value);
    }

    /**
     * Joins entries with commas and skips the separator while the built string is still empty.
     * Example: [cat, dog] stores cat,dog; an empty list stores an empty string; a leading empty
     * entry adds nothing, so ["", dog] stores dog. An entry that contains a comma comes back as
     * two entries from the getter, and a null list throws NullPointerException at the loop.
     */
    public void setSearchHistoryList(List<String> search_history) {
        String search_history_string = "";
        for (String search_string : search_history) {
            if (TextUtils.isEmpty(search_history_string)) {
                search_history_string = search_string;
            } else {
                search_history_string = search_history_string + "," + search_string;
            }
        }
        putString("search_history_list", search_history_string);
    }

    /**
     * Splits the stored string on commas into a new ArrayList the caller may modify; a blank
     * stored string gives an empty list, never null. String.split drops trailing empty pieces, so
     * a stored a,b, comes back as [a, b].
     */
    public List<String> getSearchHistoryList() {
        List<String> search_history = null;
        String search_history_string = getString("search_history_list", "");
        if (!TextUtils.isEmpty(search_history_string)) {
            search_history = new ArrayList<String>(Arrays.asList(search_history_string.split(",")));
        } else {
            search_history = new ArrayList<String>();
        }
        return search_history;
    }

    /**
     * Uses the same comma-join rule as setSearchHistoryList, written under its own key.
     */
    public void setSearchDefaultTrendingList(List<String> default_trending) {
        String default_trending_string = "";
        for (String default_trending_item : default_trending) {
            if (TextUtils.isEmpty(default_trending_string)) {
                default_trending_string = default_trending_item;
            } else {
                default_trending_string = default_trending_string + "," + default_trending_item;
            }
        }
        putString("search_default_trending_list", default_trending_string);
    }

    /**
     * Falls back to a built-in comma-separated list of ten terms only when the key is unset. If
     * the stored string is blank, as written by the setter for an empty list, the result is an
     * empty list instead of those terms.
     */
    public List<String> getSearchDefaultTrendingList() {
        List<String> default_trending = null;
        String default_trending_string = getString("search_default_trending_list", "love,birthday,fashion,neon,frame,glasses,logo,heart,pink,star");
        if (!TextUtils.isEmpty(default_trending_string)) {
            default_trending = new ArrayList<String>(Arrays.asList(default_trending_string.split(",")));
        } else {
            default_trending = new ArrayList<String>();
        }
        return default_trending;
    }

    /**
     * The custom grid promote flag defaults to false.
     */
    public void setCustomGridPromote(boolean customGridPromote) {
        putBoolean("custom_grid_promote", customGridPromote);
    }

    public boolean isCustomGridPromote() {
        return getBoolean("custom_grid_promote", false);
    }

    /**
     * The premium source and the premium state are separate ints, both 0 when unset.
     */
    public int getBecamePremiumSource() {
        return getInt("became_premium_source", 0);
    }

    public void setBecamePremiumSource(int source) {
        putInt("became_premium_source", source);
    }

    public int getBecamePremiumState() {
        return getInt("became_premium_state", 0);
    }

    public void setBecamePremiumState(int state) {
        putInt("became_premium_state", state);
    }

    /**
     * The slideshow save dialog flag defaults to true, so it reads as showing until false is
     * stored.
     */
    public void setShowSlideshowSaveDialog(boolean show) {
        putBoolean("show_slideshow_save_dialog", show);
    }

    public boolean isShowSlideshowSaveDialog() {
        return getBoolean("show_slideshow_save_dialog", true);
    }

    /**
     * Defaults to false, so the 64-bit capability reads as absent until true has been recorded.
     */
    public void setFfmpegCanWorkOn64BitDevice(boolean canWork) {
        putBoolean("ffmpeg_can_work_on_64_bit_device", canWork);
    }

    public boolean isFfmpegCanWorkOn64BitDevice() {
        return getBoolean("ffmpeg_can_work_on_64_bit_device", false);
    }

    /**
     * File count defaults to 0; the setter overwrites rather than adds.
     */
    public int getSelectVideoFileCount() {
        return getInt("select_video_file_count", 0);
    }

    public void setSelectVideoFileCount(int count) {
        putInt("select_video_file_count", count);
    }

    /**
     * Generic string map: a key k is stored as data_map_key_k and reads empty when unset; the
     * setter under the same prefix overwrites any earlier value.
     */
    public String getDataMapValue(String key) {
        return getString("data_map_key_" + key, "");
    }

    public void setDataMapValue(String key, String value) {
        putString("data_map_key_" + key, value);
    }

    /**
     * Returns an empty string when no layout id has been stored.
     */
    public String getDecoyLocalLayoutIdForPremium() {
        return getString("decoy_local_layout_id_for_premium", "");
    }

    public void setDecoyLocalLayoutIdForPremium(String value) {
        putString("decoy_local_layout_id_for_premium", value);
    }

    /**
     * Page entry count defaults to 0; the setter stores the value as given, so counting up is the
     * caller's job.
     */
    public void setEnterImageSelectorPageCount(int count) {
        putInt("enter_image_selector_page_count", count);
    }

    public int getEnterImageSelectorPageCount() {
        return getInt("enter_image_selector_page_count", 0);
    }

    /**
     * Defaults to 0xFFFF0000, opaque red in Android's ARGB int packing; as a Java int literal that
     * value is negative, which the int return type holds unchanged.
     */
    public int getLastColorPickerValueForBg() {
        return getInt("LAST_COLOR_PICKER_VALUE_FOR_BG", 0xFFFF0000);
    }

    public void setLastColorPickerValueForBg(int value) {
        putInt("LAST_COLOR_PICKER_VALUE_FOR_BG", value);
    }

    /**
     * The color list is one string, empty when unset; its format is left to the caller.
     */
    public String getLastColorPickerColorListForBg() {
        return getString("LAST_COLOR_PICKER_COLOR_LIST_FOR_BG", "");
    }

    public void setLastColorPickerColorListForBg(String value) {
        putString("LAST_COLOR_PICKER_COLOR_LIST_FOR_BG", value);
    }

    /**
     * Reads true on first entry until setColorPickerFirstTimeEnter(false) is stored.
     */
    public boolean isColorPickerFirstTimeEnter() {
        return getBoolean("COLOR_PICKER_FIRST_TIME_ENTER", true);
    }

    public void setColorPickerFirstTimeEnter(boolean first_time) {
        putBoolean("COLOR_PICKER_FIRST_TIME_ENTER", first_time);
    }

    /**
     * The promotion flags with upper-case keys are one-way: each reads false until its mark method
     * writes true.
     */
    public boolean isShownTextCurvePromotion() {
        return getBoolean("SHOWN_TEXT_CURVE_PROMOTION", false);
    }

    public void markShownTextCurvePromotion() {
        putBoolean("SHOWN_TEXT_CURVE_PROMOTION", true);
    }

    public boolean isShownBatchEditPromotion() {
        return getBoolean("SHOWN_BATCH_EDIT_PROMOTION", false);
    }

    public void markShownBatchEditPromotion() {
        putBoolean("SHOWN_BATCH_EDIT_PROMOTION", true);
    }

    public boolean isShownCustomColorPickerPromotion() {
        return getBoolean("SHOWN_CUSTOM_COLOR_PICKER_PROMOTION", false);
    }

    public void markShownCustomColorPickerPromotion() {
        putBoolean("SHOWN_CUSTOM_COLOR_PICKER_PROMOTION", true);
    }

    /**
     * Defaults to true, unlike most flags here, so this state holds until false is stored.
     */
    public boolean isV737NewYearResultPageDontShow() {
        return getBoolean("v737_new_year_result_page_dont_show", true);
    }

    public void setV737NewYearResultPageDontShow(boolean value) {
        putBoolean("v737_new_year_result_page_dont_show", value);
    }

    public boolean isShownTextPathPromotion() {
        return getBoolean("SHOWN_TEXT_PATH_PROMOTION", false);
    }

    public void markShownTextPathPromotion() {
        putBoolean("SHOWN_TEXT_PATH_PROMOTION", true);
    }

    /**
     * The camera hint flag defaults to false and is set through the setter below.
     */
    public boolean isV740StoryVideoCameraHintShown() {
        return getBoolean("v740_story_video_camera_hint_shown",false);
    }

    public void setV740StoryVideoCameraHintShown(boolean value) {
        putBoolean("v740_story_video_camera_hint_shown", value);
    }

    /**
     * The config id is a long defaulting to 0; the dialog enabled flag below defaults to true and
     * both dialog counts to 0.
     */
    public void setV742ResultPageConfigId(long value) {
        putLong("v742_result_page_config_id", value);
    }

    public long getV742ResultPageConfigId() {
        return getLong("v742_result_page_config_id", 0);
    }

    public void setV742ResultPageSpecialDialogEnabled(boolean value) {
        putBoolean("v742_result_page_special_dialog_enabled", value);
    }

    public boolean isV742ResultPageSpecialDialogEnabled() {
        return getBoolean("v742_result_page_special_dialog_enabled", true);
    }

    public void setV742ResultPageSpecialDialogClickCount(int value) {
        putInt("v742_result_page_special_dialog_click_count", value);
    }

    public int getV742ResultPageSpecialDialogClickCount() {
        return getInt("v742_result_page_special_dialog_click_count", 0);
    }

    public void setV742ResultPageSpecialDialogCount(int value) {
        putInt("v742_result_page_special_dialog_count", value);
    }

    public int getV742ResultPageSpecialDialogCount() {
        return getInt("v742_result_page_special_dialog_count", 0);
    }

    /**
     * Writes has_yearly_premium, which is a different key from has_yearly_intro_premium read by
     * isHasYearlyIntroPremium.
     */
    public void markHasYearlyPremium() {
        putBoolean("has_yearly_premium", true);
    }

    public boolean isHasYearlyIntroPremium() {
        return getBoolean("has_yearly_intro_premium", false);
    }

    /**
     * Returns 0L when no start time has been stored.
     */
    public long getYearlyIntroStartTime() {
        return getLong("yearly_intro_start_time", 0L);
    }

    /**
     * Inverts the stored flag: true until markAddPromoteShown has stored true, false afterwards.
     */
    public boolean shouldShowAddPromote() {
        return !getBoolean("add_promote_shown", false);
    }

    public void markAddPromoteShown() {
        putBoolean("add_promote_shown", true);
    }

    /**
     * Hardware acceleration is on by default.
     */
    public boolean isVideoEditorHardwareAcceleration() {
        return getBoolean("video_editor_hardware_acceleration", true);
    }

    public void setVideoEditorHardwareAcceleration(boolean value) {
        putBoolean("video_editor_hardware_acceleration", value);
    }

    /**
     * Returns the literal text none, not an empty string, when no value has been stored, so a
     * caller comparing against the stored id sees none on first use.
     */
    public String getUserChangeLastAid() {
        return getString("user_change_last_aid", "none");
    }

    public void setUserChangeLastAid(String aid) {
        putString("user_change_last_aid", aid);
    }

    /**
     * Reads false when nothing is stored.
     */
    public boolean isInAppRatingCandidate() {
        return getBoolean("in_app_rating_candidate", false);
    }
}
