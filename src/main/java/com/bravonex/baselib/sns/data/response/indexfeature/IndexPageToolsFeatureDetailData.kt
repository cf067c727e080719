/*
 * Adds the is_new flag to the shared entry fields.
 */
package com.bravonex.baselib.sns.data.response.indexfeature

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** A tool entry of the home page; new tools carry a badge until the user taps that tool type. */
open class IndexPageToolsFeatureDetailData : BannerFeatureDetailData() {
    /**
     * JvmName makes Java callers use getIsNew() instead of the isNew() that Kotlin would generate;
     * the flag is false when the key is missing.
     */
    @Expose @SerializedName("is_new") @get:JvmName("getIsNew") var isNew: Boolean = false
}
