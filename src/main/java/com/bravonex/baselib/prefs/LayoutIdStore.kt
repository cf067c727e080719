/*
 * Keeps layout ids by index in a concurrent map, persisting only the latest put as one "index#id"
 * string that is reloaded on first use.
 */
package com.bravonex.baselib.prefs

import java.util.concurrent.ConcurrentHashMap

object LayoutIdStore {

    private val layoutIds = ConcurrentHashMap<Int, String>()

    /**
     * A null or empty token, one without '#', or a non-numeric index leaves the map empty;
     * "3#abc#x" restores 3 → "abc".
     */
    init {
        val prefs = GlobalPrefManager.getInstance()
        val token = prefs.decoyLocalLayoutIdForPremium
        if (token != null) {
            val args = token.split('#')
            if (args.count() >= 2) {
                val layoutIndex: Int? = args[0].toIntOrNull()
                if (layoutIndex != null) {
                    layoutIds[layoutIndex] = args[1]
                }
            }
        }
    }

    fun putLayoutId(layoutIndex: Int, layoutId: String) {
        layoutIds[layoutIndex] = layoutId
        val prefs = GlobalPrefManager.getInstance()
        prefs.setDecoyLocalLayoutIdForPremium("$layoutIndex#$layoutId")
    }

    fun clearLayoutIds() {
        layoutIds.clear()
        val prefs = GlobalPrefManager.getInstance()
        prefs.setDecoyLocalLayoutIdForPremium("")
    }
}
