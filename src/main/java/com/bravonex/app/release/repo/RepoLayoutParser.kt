/*
 * Receives a resource JSON response and decodes the layout packages and the per-tab layout counts
 * found under its "data" object. onResult decodes the "packages" array into RepoLayoutInfo objects
 * through LayoutListToken, and the "tabs" array into TabLayoutCountItem objects through
 * TabListToken. Callers read packages and tabs after onResult has run; when an array is absent,
 * its property keeps its previous value, which starts as null.
 */
package com.bravonex.app.release.repo

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.bravonex.baselib.resources.ResourceJsonListener
import org.json.JSONObject

class RepoLayoutParser : ResourceJsonListener {

    var packages: ArrayList<RepoLayoutInfo>? = null
        private set

    var tabs: ArrayList<TabLayoutCountItem>? = null
        private set

    /**
     * Only json is used; the other arguments are ignored. A null json or a missing "data" object
     * returns at once and leaves both lists unchanged.
     */
    override fun onResult(json: JSONObject?, fromBackImg: Boolean, isDefault: Boolean, nSubId: Int) {
        val data = json?.optJSONObject("data")
        data ?: return
        val packagesArray = data.optJSONArray("packages")
        packagesArray?.let {
            // The TypeToken subclass keeps the element type that type erasure would otherwise
            // drop, so Gson builds RepoLayoutInfo objects and not maps.
            val type = LayoutListToken().type
            packages = Gson().fromJson(it.toString(), type)
        }
        val tabsArray = data.optJSONArray("tabs")
        tabsArray?.let {
            val type = TabListToken().type
            tabs = Gson().fromJson(it.toString(), type)
        }
    }

    /**
     * Holds one tab's layout count and the integer package ids listed in that tab; equality and
     * hashing depend on both values.
     */
    class TabLayoutCountItem(
        @SerializedName("layout_count")
        val layout_count: Int? = 0,
        @SerializedName("packages")
        val packages: ArrayList<Int>? = null
    ) {

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            return other is TabLayoutCountItem &&
                    layout_count == other.layout_count &&
                    packages == other.packages
        }

        override fun hashCode(): Int {
            var result = 0
            result = 31 * result + (layout_count?.hashCode() ?: 0)
            result = 31 * result + (packages?.hashCode() ?: 0)
            return result
        }

        override fun toString(): String {
            return "TabLayoutCountItem(layout_count=$layout_count," +
                    " packages=$packages" +
                    ")"
        }
    }

}
