/*
 * Keeps in memory a set of the secondary ids seen for each primary. Each new pair is persisted
 * through PrefMapStore as a "key,value" string.
 */
package com.bravonex.app.release.layoutpreview

import com.bravonex.baselib.support.PrefMapStore

class ImpressionRecorder : PrefMapStore<Int, Int>(
    "layout_preview_item_impression_record"
) {
    
    private val viewedItems = mutableMapOf<Int, MutableSet<Int>>()

    init {
        loadFromPrefs()
    }

    override fun formatEntry(key: Int, value: Int): String = "$key,$value"

    override fun parseEntry(dataString: String): Pair<Int, Int>? {
        val parts = dataString.split(',')
        return if (parts.size >= 2) {
            Pair(parts[0].toInt(), parts[1].toInt())
        } else {
            null
        }
    }

    fun recordImpression(primary: Int, secondary: Int) {
        val set = viewedItems.getOrPut(primary) { mutableSetOf() }
        if (secondary !in set) {
            set += secondary
            // The stored map holds one value per primary, so the newest secondary replaces the
            // earlier one there. The in-memory set keeps all of them.
            viewedItems[primary] = set
            getMap()[primary] = secondary
            saveToPrefs()
        }
    }
}
