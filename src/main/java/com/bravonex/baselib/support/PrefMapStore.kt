/*
 * Holds an ordered map that is loaded from and saved to one preference string, with entries joined
 * by the separator and converted by subclass methods.
 */
package com.bravonex.baselib.support

import com.bravonex.baselib.prefs.GlobalPrefManager

abstract class PrefMapStore<K, V>(private val DATA_STORE_PREF_KEY: String, private val separator: Char = '#') {
    private val map: MutableMap<K, V> = LinkedHashMap()

    fun getMap(): MutableMap<K, V> = map

    protected fun loadFromPrefs() {
        val mapValue = GlobalPrefManager.getInstance().getDataStoreData(DATA_STORE_PREF_KEY)
        // Merges into the map without clearing it; entries that parseEntry returns null for are
        // skipped, and a later duplicate key wins.
        val entries = mapValue.split(separator)
        for (entry in entries) {
            val pair = parseEntry(entry) ?: continue
            map[pair.first] = pair.second
        }
    }

    protected fun saveToPrefs() {
        synchronized(map) {
            val builder = StringBuilder()
            for ((key, value) in map) {
                // formatEntry output must not contain the separator, or it splits on load; "a=1"
                // and "b=2" save as "a=1#b=2".
                builder.append(formatEntry(key, value) + separator)
            }
            // Drop the trailing separator
            val string = if (builder.isNotEmpty()) builder.substring(0, builder.length - 1) else ""
            GlobalPrefManager.getInstance().setDataStoreData(DATA_STORE_PREF_KEY, string)
        }
    }

    abstract fun parseEntry(entry: String): Pair<K, V>?

    abstract fun formatEntry(key: K, value: V): String
}
