/*
 * Gson model of the font list response, with a status code and a data block. The data block lists
 * font families, and each family holds its languages, preview image and variants. Each variant
 * holds its file URL, per-language previews, tags and numeric type. Because every property has a
 * default, Kotlin generates a no-argument constructor, and fields absent from the JSON keep their
 * defaults.
 */
package com.bravonex.app.cloud.fontlist

import com.google.gson.annotations.SerializedName

data class FontsInfo(

    @SerializedName("code") val code: Int = 0,

    @SerializedName("data") val data: Data = Data()
) {
    data class Data(

        @SerializedName("font_list") val fontList: List<Font> = listOf(),

        @SerializedName("languages") val languages: List<String> = listOf(),

        @SerializedName("tags") val tags: List<String> = listOf()
    ) {
        data class Font(

            @SerializedName("family_name") val familyName: String = "",

            @SerializedName("languages") val languages: List<String> = listOf(),

            @SerializedName("preview_url") val previewUrl: String = "",

            @SerializedName("variants") val variants: List<Variant> = listOf()
        ) {


            /**
             * type is copied unchanged into FontResourceInfo.type.
             */
            data class Variant(

                @SerializedName("font_name") val fontName: String = "",

                @SerializedName("font_url") val fontUrl: String = "",

                @SerializedName("preview_url") val previewUrl: List<PreviewUrl> = listOf(),

                @SerializedName("tags") val tags: List<String> = listOf(),

                @SerializedName("type") val type: Int = 0
            ) {

                /**
                 * One preview image per language code.
                 */
                data class PreviewUrl(

                    @SerializedName("lang") val lang: String = "",

                    @SerializedName("url") val url: String = ""
                )
            }
        }
    }
}
