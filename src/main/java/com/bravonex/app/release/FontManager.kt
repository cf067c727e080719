/*
 * Lists the fixed system families followed by the .ttf and .otf files in the download and user
 * font directories, and resolves a name to a Typeface. The directory scan runs lazily once and
 * again on reload. Typefaces are cached under the lowercased native name.
 */
package com.bravonex.app.release

import android.graphics.Typeface
import com.bravonex.app.cloud.FontListManager
import java.io.File

/**
 * The fonts the text tools offer: the system families and the font files downloaded into getFontDir().
 * Looked up by native name or display name, case-insensitive; typefaces are cached.
 */
object FontManager {
    class FontInfo(val nativeName: String, val fontName: String, val filePath: String?) {
        val name: String get() = fontName
    }

    private val systemFonts = listOf(
        FontInfo("sans-serif", "Regular", null),
        FontInfo("sans-serif-light", "Light", null),
        FontInfo("sans-serif-condensed", "Condensed", null),
        FontInfo("sans-serif-medium", "Medium", null),
        FontInfo("serif", "Serif", null),
        FontInfo("monospace", "Monospace", null),
        FontInfo("cursive", "Cursive", null)
    )
    private var downloaded: List<FontInfo>? = null
    private val typefaces = HashMap<String, Typeface>()

    /**
     * Asks for the directory to be created on each call before returning its absolute path.
     */
    fun getFontDir(): String = File(FontListManager.fontsDir).apply { mkdirs() }.absolutePath

    /** Scans the font directory again, e.g. after a download or a delete. */
    @Synchronized
    fun reload() {
        // Files from both directories are merged and sorted by file name. Each file's name without
        // its extension serves as both its native name and its display name.
        downloaded = listOf(getFontDir(), FontListManager.userFontsDir)
            .flatMap { dir -> File(dir).listFiles { f -> f.isFile && f.extension.lowercase() in setOf("ttf", "otf") }.orEmpty().toList() }
            .sortedBy { it.name }
            .map { FontInfo(it.nameWithoutExtension, it.nameWithoutExtension, it.absolutePath) }
        // This drops cached typefaces whose font is no longer listed, so a deleted file's typeface
        // is not served again.
        typefaces.keys.retainAll(getFontInfos().map { it.nativeName.lowercase() }.toSet())
    }

    fun getSystemFonts(): List<FontInfo> = systemFonts

    @Synchronized
    fun getDownloadedFonts(): List<FontInfo> = downloaded ?: run { reload(); downloaded!! }

    fun getFontInfos(): List<FontInfo> = systemFonts + getDownloadedFonts()

    fun getFontCount(): Int = getFontInfos().size

    fun isFontAvailable(name: String?): Boolean = find(name) != null

    @Synchronized
    fun getTypeface(name: String?): Typeface? {
        val info = find(name) ?: return null
        // If a file font cannot be loaded, the family is created by its native name instead, and
        // either result is cached.
        return typefaces[info.nativeName.lowercase()] ?: (info.filePath?.let { loadTypeface(File(it)) }
            ?: Typeface.create(info.nativeName, Typeface.NORMAL))?.also { typefaces[info.nativeName.lowercase()] = it }
    }

    fun loadTypeface(file: File): Typeface? = try {
        if (file.isFile) Typeface.createFromFile(file) else null
    } catch (e: RuntimeException) {
        null
    }

    /**
     * Null or empty names match nothing. System fonts are searched before downloaded ones, so a
     * system name wins a tie.
     */
    private fun find(name: String?): FontInfo? =
        if (name.isNullOrEmpty()) null
        else getFontInfos().firstOrNull { it.nativeName.equals(name, true) || it.fontName.equals(name, true) }
}
