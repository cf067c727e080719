/*
 * Maps a device locale to a font script key, gives a display label for each key, and builds two
 * kinds of tag object, one flagged `hot` and one flagged `fallback`. `createDefaultTag` fills
 * `AppSettings.font_language` from the current configuration locale through `scriptForLocale`, but
 * only while that setting is empty. After that, every call reuses the stored key.
 */
package com.bravonex.app.resources.font

import android.text.TextUtils
import com.bravonex.app.R
import com.bravonex.baselib.common.TheApplication
import com.bravonex.baselib.prefs.AppSettings
import java.util.Locale

class FontResourceHelper {
	var hot = false
	var fallback = false
	var name: String = ""
	val tags: Set<String> = LinkedHashSet()

	companion object {

		// Returns "latin" if reading the locale throws, for example when `isO3Country` finds no
		// three-letter country code.
		fun scriptForLocale(lang: Locale): String {
			var tag = "latin"
			try {
				val rawTag = lang.language
				tag = mapLanguageToScript(rawTag, lang.isO3Country)
			} catch (ignore: Exception) {
			}
			return tag
		}

		// Only "zh" uses the country code: "CHN" gives simplified, while any other code or null
		// gives traditional (zh with "TWN" gives "chinese-traditional"). Unlisted languages such
		// as "en" fall to "latin".
		private fun mapLanguageToScript(tag: String, countryIsoCode: String?): String {
			return when (tag) {
				"ru", "uk", "bg", "sr", "uz", "az" -> "cyrillic"
				"ko" -> "korean"
				"ja" -> "japanese"
				"hi" -> "latin-ext"
				"th" -> "thai"
				"el" -> "greek"
				"ar" -> "arabic"
				"bn" -> "bengali"
				"vi" -> "vietnamese"
				"zh" -> if ("CHN" == countryIsoCode) "chinese-simplified" else "chinese-traditional"
				"he" -> "hebrew"
				"no", "nb", "nl", "pl", "ca", "pt", "cs", "fr", "da", "fi", "de", "eu", "it", "hu", "es", "sl", "sk", "sv", "tr" -> "latin-ext" // latin-extended
				else ->
					// latin
					"latin"
			}
		}

		// Unknown keys give "latin". "cyrillic" and "latin-ext" return the key itself.
		fun nativeScriptName(script: String): String {
			return when (script) {
				"cyrillic" -> "cyrillic"
				"korean" -> "한국어" // korean
				"japanese" -> "日本語" // japanese
				"thai" -> "ภาษาไทย" // thai
				"greek" -> "\u0388\u03bb\u03bb\u03b7\u03bd\u03b9\u03ba\u03ac" // greek
				"arabic" -> "العربية" // arabic
				"hebrew" -> "שפת עברית" // hebrew
				"bengali" -> "Bengali" // bengali
				"vietnamese" -> "Việt" // vietnamese
				"chinese-traditional" -> "繁體中文" // chinese traditional
				"chinese-simplified" -> "简体中文" // chinese simplified
				"latin-ext" -> "latin-ext"
				else ->
					// latin
					"latin"
			}
		}

		fun createHotTag(): FontResourceHelper {
			val tag = FontResourceHelper()
			tag.hot = true
			// Needs the application context to be available, because the name comes from a string
			// resource.
			tag.name = TheApplication.getAppContext().resources.getString(R.string.cloud_tag_hot)
			return tag
		}

		fun createDefaultTag(): FontResourceHelper {
			val tag = FontResourceHelper()
			tag.fallback = true
			// `isEmpty` is true for both null and "", so only the first call with no stored key
			// writes one, and later calls keep whatever was saved.
			if (TextUtils.isEmpty(AppSettings.font_language)) {
				val locale = TheApplication.getAppContext().resources.configuration.locale
				AppSettings.font_language = scriptForLocale(locale)
			}
			tag.name = AppSettings.font_language
			return tag
		}
	}
}
