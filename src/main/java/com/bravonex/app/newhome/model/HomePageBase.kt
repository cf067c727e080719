/*
 * Gson model of the feed's data object: index blocks and config entries, both defaulting to empty
 * lists.
 */
package com.bravonex.app.newhome.model

import com.google.gson.annotations.SerializedName

data class HomePageBase(
        @SerializedName("index")
        val indexList: ArrayList<HomePageData> = arrayListOf(),
        @SerializedName("config")
        val configList: ArrayList<HomeConfig> = arrayListOf()
)
