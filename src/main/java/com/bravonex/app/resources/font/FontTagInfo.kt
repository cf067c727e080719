/*
 * Describes a font store tab and turns a language key into that language's name for itself.
 */
package com.bravonex.app.resources.font

import java.util.Locale

/** A tab of the font store: a plain tag, the "Selected" tag, or the language tag (fonts by language). */
class FontTagInfo(val name: String, val isLanguageTag: Boolean = false, val isSelectedTag: Boolean = false) {
    companion object {
        /** The language's own name for a language key such as "ja" or "pt-BR". */
        @JvmStatic
        fun getLanguageName(key: String): String {
            val locale = Locale.forLanguageTag(key)
            val name = locale.getDisplayName(locale)
            // The name is shown in its own locale and title-cased by that locale's rules; an empty
            // display name, as for an empty key, falls back to the key.
            return if (name.isEmpty()) key else name.replaceFirstChar { it.titlecase(locale) }
        }
    }
}
