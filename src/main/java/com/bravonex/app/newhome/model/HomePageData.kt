/*
 * One feed block parsed by Gson: its id, a type code, a title and the objects shown inside it.
 */
package com.bravonex.app.newhome.model

import com.google.gson.annotations.SerializedName

data class HomePageData(
        @SerializedName("block_id")
        val blockID: Int = 0,
        @SerializedName("type")
        val type: Int = 0,
        @SerializedName("title")
        val title: String = "",
        @SerializedName("objects")
        val detailDataList: ArrayList<HomePageDetailData> = arrayListOf())
