/*
 * Holds the app's remote settings as properties delegated to CloudStringDelegate or
 * CloudBooleanDelegate, grouped by cloud config section. Each access goes through
 * CloudConfigReader.read, so a value is fetched again on every read, not cached here. The type of
 * each default picks the typed getter, so a CloudStringDelegate given an Int default yields an
 * Int. Boolean properties take Int defaults and are true only when the stored value equals 1.
 */
package com.bravonex.baselib.util

import com.bravonex.baselib.common.TheApplication
import com.bravonex.baselib.release.GdprCheckUtils

object RemoteConfig {
    // region Premium plan Config
    val yearly_subscription_sku by CloudStringDelegate("premiumplan", "annual_id", "com.elmevia.collagemaker.annual")
    /**
     * The monthly SKU is read under key month_id, separate from annual_id above.
     */
    val monthly_subscription_sku by CloudStringDelegate("premiumplan", "month_id", "com.elmevia.collagemaker.monthly")
    /**
     * The splash SKUs use their own keys but share the defaults of the general SKUs, so they match
     * when the cloud sets neither.
     */
    val splash_yearly_sku by CloudStringDelegate("premiumplan", "splash_annual_id", "com.elmevia.collagemaker.annual")
    val splash_monthly_sku by CloudStringDelegate("premiumplan", "splash_month_id", "com.elmevia.collagemaker.monthly")
    // endregion

    // region home Config
    val my_profile_entry_enabled by CloudBooleanDelegate("home", "home_profile_entry", 1)
    // endregion

    // region popup_update Config
    val appUpdateContent by CloudStringDelegate("popup_update", "pg_update_dialog_content", "")
    /**
     * Default 0 leaves the update dialog check off unless the cloud sends 1.
     */
    val isUpdateDialogCheckEnabled by CloudBooleanDelegate("popup_update", "pg_update_dialog_check_enable", 0)
    /**
     * Kept as a String, so callers compare or parse the version themselves.
     */
    val appUpdateCloudVersion by CloudStringDelegate("popup_update", "pg_update_dialog_version", "6.29")
    val appUpdateImageUrl by CloudStringDelegate("popup_update", "pg_update_dialog_image", "")
    val isUpdateDialogForceClosed by CloudBooleanDelegate("popup_update", "pg_update_dialog_force", 0)
    // endregion

    // region bizny Config
    private val is_free_event_enabled by CloudBooleanDelegate("bizny", "event_free", 0)

    /**
     * The Int default 14 makes this an integer read despite the String delegate.
     */
    private val free_event_duration by CloudStringDelegate("bizny", "event_freetime", 14)

    val free_event_uid by CloudStringDelegate("bizny", "free_event_uid", "")

    val free_event_token by CloudStringDelegate("bizny", "free_event_token", "")

    /**
     * The Int default 0 makes this an integer read.
     */
    private val free_event_version by CloudStringDelegate("bizny", "free_event_version", 0)
    // endregion

    // region premiumplan Config
    private val pay_cta by CloudStringDelegate("premiumplan", "premium_page_style", 1)
    // endregion

    // region New video editor config
    val videoEditorHWDecoderBlackList by CloudStringDelegate("new_video_editor", "Hardware_solution_blacklist", "")
    /**
     * The default is a String, so the RAM limit stays text and needs parsing by callers.
     */
    val videoEditorModelRamLimitInString by CloudStringDelegate("new_video_editor", "model_ram_limit", "3.8")
    /**
     * The Int default 9 makes this an integer read.
     */
    val videoEditorModelOSLimit by CloudStringDelegate("new_video_editor", "model_OS_limit", 9)
    /**
     * The default is computed once, when RemoteConfig is first initialized: a key nibble of 3
     * gives 0, while -1 or 8 gives 1.
     */
    val videoEditorSelectPageTrialPopup by CloudStringDelegate("new_video_editor", "selectpage_trial_popup", GdprCheckUtils.getKeyNibble(TheApplication.getAppContext()).let { if ((0 > it) || (7 < it)) 1 else 0 })
    // endregion

    // region editpage_edit Config
    val editPageTemplateDefaultMode by CloudStringDelegate("editpage_edit", "editpage_template", 0)
    /**
     * An empty default means no stretch layouts are listed.
     */
    val layoutStretchList by CloudStringDelegate("editpage_edit", "LAYOUT_STRETCH_LIST", "")
    // endregion

    // region premiumplan Config
    val layoutIconSwitch by CloudBooleanDelegate("premiumplan", "layout_icon_switch", 0)
    // endregion

    // region ad_switch Config
    val isADEnabled by CloudBooleanDelegate("preresultpage_ad", "ad_switch", 1)

    /**
     * This switch lives in the ad_switch section.
     */
    val resultAdCardEnabled by CloudBooleanDelegate("ad_switch", "resultpage_banner_switch", 1)
    // endregion

    val textTemplateDefaultMode by CloudStringDelegate("editpage_edit", "editpage_text_template", 0)

    /**
     * As with the trial popup, the default is fixed at initialization, but the range here is 0..8:
     * a nibble of 8 gives 0, and 9 gives 1 and so enables the dialog.
     */
    val isVideoGridCustomPremiumDialogEnabled by CloudBooleanDelegate("editpage_video_premium_dialog", "editpage_video_premium_dialog", GdprCheckUtils.getKeyNibble(TheApplication.getAppContext()).let { if ((0 > it) || (8 < it)) 1 else 0 })

    // region premiumplan Config
    val oneStepDialogOnSticker by CloudBooleanDelegate("premiumplan", "editpage_premium_sticker_dialog_786", 1)

    /**
     * The Int default 1 makes this an integer read, not an email string.
     */
    val premiumEmail by CloudStringDelegate("premiumplan", "premium_email", 1)
    // endregion
}
