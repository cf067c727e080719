/*
 * Describes one object inside a feed block as Gson reads it. It holds a thumbnail or image list,
 * layout and template lists, an action type with its content string, and display styling whose
 * colours are given as strings.
 */
package com.bravonex.app.newhome.model

import com.google.gson.annotations.SerializedName
import com.bravonex.app.cloud.layouts.CloudLayoutData

data class HomePageDetailData(
        @SerializedName("object_id")
        val objectID:Int = 0,
        @SerializedName("thumbnail")
        val thumbnail:String="",
        @SerializedName("layout")
        var layoutDataList:ArrayList<CloudLayoutData> = arrayListOf(),
        @SerializedName("template")
        var templateDataList:ArrayList<TemplateData> = arrayListOf(),
        @SerializedName("type")
        val actionType:Int=0,
        @SerializedName("images")
        val images: ArrayList<String> = arrayListOf(),
        @SerializedName("action_content")
        val actionContent:String="",
        @SerializedName("title")
        val title:String="",
        @SerializedName("title_color")
        val titleColor:String="",
        @SerializedName("font_color")
        val fontColor:String="",
        @SerializedName("bg_color")
        val bgColor:String="",
        @SerializedName("style")
        val style:Int =0,
        @SerializedName("icon_bg_color")
        val iconBgColor:String ="",
        @SerializedName("visable_for_premium")
        val visableForPremium:Boolean = false
)
