package com.bravonex.app.newhome.model

import com.google.gson.annotations.SerializedName

/**
 * Every field has a default, so a config missing keys still parses with zeros and empty URLs.
 */
data class HomeConfig(
        @SerializedName("config_id")
        val configID:Long =0,
        @SerializedName("title")
        val title:String ="",
        @SerializedName("start_time")
        val startTime:Long=0,
        @SerializedName("end_time")
        val endTime:Long=0,
        @SerializedName("config_type")
        val configType:Long=0,
        @SerializedName("premium")
        val premiumUrl:String = "",
        @SerializedName("non_premium")
        val nonPremiumUrl:String="",
        @SerializedName("premium_upgrade")
        val premiumUpgradeUrl:String = "",
        @SerializedName("non_premium_upgrade")
        val nonPremiumUpgradeUrl:String = ""
)
