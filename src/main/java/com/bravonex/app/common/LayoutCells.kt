/*
 * Parses the cell asset once, on first access, into a map from id to cells, and serves every
 * lookup from that map. A missing or unreadable asset leaves an empty map, so every lookup then
 * returns null.
 */
package com.bravonex.app.common

import com.bravonex.baselib.common.TheApplication
import com.bravonex.baselib.common.openAsset
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.InputStreamReader

/**
 * The cells of the grid layouts (GridResources' ids, "g<photo count>_<index>"), read from the
 * gridsLayouts/cells asset: for each id one [x, y, width, height] per photo, in percent of the canvas.
 */
object LayoutCells {
    /**
     * Kotlin's lazy is synchronized by default, so concurrent first calls parse the asset only
     * once.
     */
    private val cells: HashMap<String, Array<FloatArray>> by lazy {
        try {
            Gson().fromJson<HashMap<String, Array<FloatArray>>>(
                InputStreamReader(openAsset(TheApplication.getAppContext(), "gridsLayouts/cells"), Charsets.UTF_8),
                object : TypeToken<HashMap<String, Array<FloatArray>>>() {}.type
            )
        } catch (e: Exception) {
            e.printStackTrace()
            HashMap()
        }
    }

    /** The cells of the layout with this id; null for an id the asset does not hold. */
    @JvmStatic
    fun get(layoutId: String?): Array<FloatArray>? = cells[layoutId]
}
