/*
 * Gson fills an entry's fields from a home-page answer; the subclasses name the block kind and add
 * one field at most. equals and hashCode use only id, type and actionContent. So two entries with
 * different images, titles or positions still count as the same entry in sets and maps.
 */
package com.bravonex.baselib.sns.data.response.indexfeature

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** One entry of a home-page block: what it shows and the action its type names. */
open class BannerFeatureDetailData {
    @Expose @SerializedName("id") var id: Int? = null
    @Expose @SerializedName("type") var type: Int? = null
    /**
     * Starts empty, so images can be iterated when the key is absent.
     */
    @Expose @SerializedName("images") var images: MutableList<String> = ArrayList()
    @Expose @SerializedName("thumbnail") var thumbnail: String? = null
    @Expose @SerializedName("title") var title: String? = null
    @Expose @SerializedName("description") var description: String? = null
    @Expose @SerializedName("position") var position: Int? = null
    @Expose @SerializedName("action_content") var actionContent: String? = null
    @Expose @SerializedName("tab") var tab: String? = null
    @Expose @SerializedName("is_ad") var isAd: Int? = null
    @Expose @SerializedName("block_id") var blockId: Int = 0
    @Expose @SerializedName("bg_color") var bg_color: String? = null
    @Expose @SerializedName("title_color") var titleColor: String? = null
    @Expose @SerializedName("tailid") var tailid: String? = null
    @Expose @SerializedName("block_type") var blockType: String? = null
    @Expose @SerializedName("times") var times: Int = 0

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Comparing javaClass keeps a HotFeatureDetailData from equalling a plain
        // BannerFeatureDetailData that has the same id, type and action.
        if (other !is BannerFeatureDetailData || javaClass != other.javaClass) return false
        return id == other.id && type == other.type && actionContent == other.actionContent
    }

    /**
     * Leaving type out is allowed because equal entries share id and actionContent. A null id
     * counts as 0, so id 2 with action "x" hashes to 62 plus the hash of "x".
     */
    override fun hashCode(): Int = 31 * (id ?: 0) + (actionContent?.hashCode() ?: 0)
}
