/*
 * Turns a stored template JSON string into an SnsTemplateInfo using one shared Gson instance.
 */
package com.bravonex.baselib.sns.data

import com.google.gson.Gson
import com.google.gson.JsonParseException

object SnsTemplateParser {
    private val gson = Gson()

    /** The template described by json, its templateUrl set to url when given; null when json is empty or malformed. */
    @JvmStatic
    fun parse(json: String?, url: String?): SnsTemplateInfo? {
        if (json.isNullOrEmpty()) return null
        val info = try {
            // Malformed JSON throws a JsonSyntaxException, which is a JsonParseException, and a
            // blank string makes fromJson return null; both end in the null return.
            gson.fromJson(json, SnsTemplateInfo::class.java)
        } catch (e: JsonParseException) {
            null
        } ?: return null
        // A given url replaces whatever template_url the JSON held; an empty or null url keeps the
        // JSON's value.
        if (!url.isNullOrEmpty()) info.templateUrl = url
        return info
    }
}
