/*
 * Builds the set of stretch layout ids from the StretchLayouts array of ratioLayout. A missing or
 * malformed array is ignored silently.
 */
package com.bravonex.app.common

import com.bravonex.baselib.util.FeatureFlags

object StretchLayoutIdLoader : () -> HashSet<String> {
    override fun invoke(): HashSet<String> {
        return loadStretchLayoutIds()
    }

    private fun loadStretchLayoutIds(): HashSet<String> {
        val stretchIds = hashSetOf<String>()
        try {
            val asJsonArray = LayoutResourcesViewModel.ratioLayout.getAsJsonArray("StretchLayouts")
            for (element in asJsonArray) {
                stretchIds.add(element.asString)
            }
        } catch (e: Exception) {
        }
        val layoutStretchList2 = FeatureFlags.getLayoutStretchList2()
        if (layoutStretchList2?.isNotEmpty() == true) {
            // A non-empty feature-flag list replaces the asset ids entirely. It is split on commas
            // with empty entries dropped, so "a,,b" yields {a, b}.
            stretchIds.clear()
            try {
                layoutStretchList2.split(",").forEach { id ->
                    if (id.isNotEmpty()) {
                        stretchIds.add(id)
                    }
                }
            } catch (e: Exception) {
            }
        }
        return stretchIds
    }

}
