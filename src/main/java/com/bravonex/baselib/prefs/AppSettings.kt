/*
 * Exposes app-wide persisted settings as properties of one object, each delegating reads and
 * writes to a PrefProperty built from a storage key, a value class and a default. Callers just
 * read or assign the property. The key string, not the Kotlin property name, picks the stored
 * entry, so renaming a property is harmless but editing a key reads a different entry. The
 * hardware-acceleration default is computed through AppPrefUtils when the object is initialised,
 * and the one function compares the free event end time against the clock.
 */
package com.bravonex.baselib.prefs

import com.bravonex.app.prefs.PrefProperty
import com.bravonex.baselib.util.AppPrefUtils

object AppSettings {

    // Video Settings
    var videoOK2: Boolean by PrefProperty("videoOK2", Boolean::class.java, false)
    var videoTestFailed: Boolean by PrefProperty("videoTestFailed", Boolean::class.java, false)
    var videoUninstall: Boolean by PrefProperty("videoUninstall", Boolean::class.java, false)

    /**
     * Plan due date and name are plain strings with an empty default; no format is enforced here.
     */
    var member_plan_due_date: String by PrefProperty("member_plan_due_date", String::class.java, "")
    var member_plan_name: String by PrefProperty("member_plan_name", String::class.java, "")

    // Search Cache
    var unsplash_search_list: String by PrefProperty("unsplash_search_list", String::class.java, "")

    var is_free_event_dialog_shown: Boolean by PrefProperty("is_free_event_dialog_shown", Boolean::class.java, false)
    /**
     * Millisecond timestamp compared directly with System.currentTimeMillis in
     * isFreeEventPremiumActive: with the default 0L the check is false, and with an end time one
     * hour ahead it stays true for that hour.
     */
    var free_event_premium_end_date: Long by PrefProperty("free_event_premium_end_date", Long::class.java, 0L)
    var is_free_event_ending_dialog_shown: Boolean by PrefProperty("is_free_event_ending_dialog_shown", Boolean::class.java, false)
    var free_event_version: Int by PrefProperty("free_event_version", Int::class.java, 0)

    // True while the free event premium end date has not been reached yet
    fun isFreeEventPremiumActive(): Boolean =
        System.currentTimeMillis() < free_event_premium_end_date

    /**
     * Property name and key differ here, as for highConstrastTextDialogShown and
     * newUserTimePublic, so trace stored data by key.
     */
    var isMaterialMigrated: Boolean by PrefProperty("is_material_migrated", Boolean::class.java, false)

    var lastTextBgRadiusValue: Int by PrefProperty("lastTextBgRadiusValue", Int::class.java, 0)

    var fcmTopicCountryData: String by PrefProperty("fcm_topic_country_data", String::class.java, "")

    var fcmTopicLocaleData: String by PrefProperty("fcm_topic_locale_data", String::class.java, "")

    // Font Language Settings
    var font_language: String by PrefProperty("font_language", String::class.java, "")
    var font_user_from_updated: Boolean by PrefProperty("font_user_from_updated", Boolean::class.java, false)
    var font_show_new: Boolean by PrefProperty("font_show_new",
        Boolean::class.java,
        true)

    // Video Editor Settings
    var isVideoEditorHardwareAccelerated: Boolean by PrefProperty("video_editor_hardware_acceleration", Boolean::class.java, !AppPrefUtils.isHardwareAccelerationUnsupported())

    /**
     * The key ends in "_show" while the property ends in "Shown"; keep both spellings as written
     * to keep reading the existing entry.
     */
    var highConstrastTextDialogShown : Boolean by PrefProperty("high_constrast_text_dialog_show", Boolean::class.java, false)

    var font_fetch_timestamp: Long by PrefProperty("font_fetch_timestamp", Long::class.java, 0L)

    // Giphy
    var is_old_user_for_giphy: Boolean by PrefProperty("is_old_user_for_giphy", Boolean::class.java, false)

    var is_giphy_toast_shown: Boolean by PrefProperty("is_giphy_toast_shown", Boolean::class.java, false)

    /**
     * Both records default to an empty string until a date is written.
     */
    var enterAppDateRecord: String by PrefProperty("enter_app_date_record", String::class.java, "")
    var processVideoDateRecord: String by PrefProperty("process_video_date_record", String::class.java, "")

    // Watermark
    var watermarkDefaultLogoUpgrade: Boolean by PrefProperty("watermark_default_logo_upgrade", Boolean::class.java, false)

    /**
     * Background fields are each stored under their own key and written by their own assignment,
     * so a group of updates reaches storage one field at a time.
     */
    var background_has_backup: Boolean by PrefProperty("background_has_backup", Boolean::class.java, false)
    var background_state_no_bg: Boolean by PrefProperty("background_state_no_bg", Boolean::class.java, false)
    var background_bg_type: Int by PrefProperty("background_bg_type", Int::class.java, 0)
    var background_shape_index: Int by PrefProperty("background_shape_index", Int::class.java, 0)
    var background_color: Int by PrefProperty("background_color", Int::class.java, 0)
    var background_pattern_index0: Int by PrefProperty("background_pattern_index0", Int::class.java, 0)
    var background_pattern_index1: Int by PrefProperty("background_pattern_index1", Int::class.java, 0)
    var background_path_src: String by PrefProperty("background_path_src", String::class.java, "")
    var background_path: String by PrefProperty("background_path", String::class.java, "")
    var background_path_repeat: Boolean by PrefProperty("background_path_repeat", Boolean::class.java, false)
    var background_path_full_frame: Boolean by PrefProperty("background_path_full_frame", Boolean::class.java, false)
    var background_id: Int by PrefProperty("background_id", Int::class.java, 0)
    var border_id: String by PrefProperty("border_id", String::class.java, "")
    /**
     * Inner space and corner radius are strings defaulting to "0", so callers parse them into
     * numbers themselves.
     */
    var border_inner_space: String by PrefProperty("border_inner_space", String::class.java, "0")
    var border_corner_radius: String by PrefProperty("border_corner_radius", String::class.java, "0")

    // Order Cache
    var order_cache_timestamp by PrefProperty("order_cache_timestamp", Long::class.java, 0L)

    /**
     * The Long timestamp and the string open date are separate entries that start at 0 and empty
     * until set.
     */
    var newUserTimePublic: Long by PrefProperty("new_user_time", Long::class.java, 0L)
    var newUserOpenDate: String by PrefProperty("new_user_open_date", String::class.java, "")

    var newFunctionHeartPromote: Boolean by PrefProperty("new_function_heart_promote", Boolean::class.java, false)

}
