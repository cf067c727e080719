/*
 * Keeps cloud font entries in a synchronized map keyed by lower-cased name, so register and find
 * ignore case; getTypeface asks FontManager and never reads this map.
 */
package com.bravonex.app.release

import android.graphics.Typeface

/** The cloud fonts registered for grid templates, by lower-case font name. */
object FontRegistry {
    private val fonts = HashMap<String, FontItem>()

    @Synchronized
    fun register(name: String, info: FontItem) {
        fonts[name.lowercase()] = info
    }

    @Synchronized
    fun find(name: String): FontItem? = fonts[name.lowercase()]

    fun getTypeface(name: String): Typeface? = FontManager.getTypeface(name)
}
