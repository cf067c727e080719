/*
 * Gson maps each "template_info" key onto a mutable property. Because every property has a
 * default, the class has a no-argument constructor, and missing keys keep 0 or null.
 * SnsTemplateParser builds it from a JSON string and may replace templateUrl afterwards.
 */
package com.bravonex.baselib.sns.data

import com.google.gson.annotations.SerializedName

/** A grid/poster template as the template server describes it (the "template_info" object). */
class SnsTemplateInfo {
    @SerializedName("pid")
    var pid: Long = 0

    @SerializedName("type")
    var type: Int = 0

    @SerializedName("template_type")
    var templateType: Int = 0

    @SerializedName("template_name")
    var templateName: String? = null

    @SerializedName("template_url")
    var templateUrl: String? = null

    @SerializedName("version")
    var version: Int = 0

    @SerializedName("layout_id")
    var layoutId: String? = null

    @SerializedName("layout_count")
    var layoutCount: Int = 0

    @SerializedName("resource_id")
    var resourceId: Int = 0

    /**
     * Unlike the other numbers this one is nullable, so an absent ratio_type reads as null rather
     * than 0.
     */
    @SerializedName("ratio_type")
    var ratioType: Int? = null

    @SerializedName("width")
    var width: Int = 0

    @SerializedName("height")
    var height: Int = 0

    @SerializedName("restricted")
    var restricted: Int = 0

    @SerializedName("hidden")
    var hidden: Int = 0

    @SerializedName("beta")
    var beta: Int = 0
}
