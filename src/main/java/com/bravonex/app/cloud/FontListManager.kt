/*
 * Keeps the app's font catalogue, which combines cloud fonts listed as JSON in the info file under
 * fontsDir with font files the user imported into userFontsDir. getFontList parses that file once
 * into fontCache and appends the user fonts. Later calls return the same list until clearCache
 * empties it. downloadFromServerRx rewrites the info file but leaves the cache alone, so callers
 * clear it to see new entries.
 */
package com.bravonex.app.cloud

import com.google.gson.Gson
import com.bravonex.app.cloud.fontlist.FontListRepository
import com.bravonex.app.cloud.fontlist.FontsInfo
import com.bravonex.app.common.util.PathUtils
import com.bravonex.app.resources.font.FontResourceHelper
import com.bravonex.app.resources.font.FontResourceInfo
import com.bravonex.baselib.common.TheApplication
import com.bravonex.baselib.filelog.StoragePaths
import com.bravonex.baselib.prefs.AppPreferences
import io.reactivex.Completable
import io.reactivex.schedulers.Schedulers
import java.io.File
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.rx2.rxCompletable
import kotlinx.coroutines.withTimeout

object FontListManager : CoroutineScope {

    val fontsDir: String = "${StoragePaths.getBaseDir()}/.Fonts"
    val userFontsDir: String = "${StoragePaths.getBaseDir()}/.User_Fonts"

    val infoFile: File
        get() = File(fontsDir, "info")

    private val job = SupervisorJob()

    override val coroutineContext: CoroutineContext = Dispatchers.IO + job

    private var downloading = false

    private val fontCache = mutableListOf<FontResourceInfo>()

    /**
     * Creates the empty info file only when fontsDir did not exist and mkdirs succeeded; an
     * existing directory is left untouched.
     */
    init {
        File(fontsDir).also {
            if (!it.exists() && it.mkdirs() && !infoFile.exists())
                infoFile.createNewFile()
        }
    }

    /**
     * lang only sets the order on the first fill; once the cache has entries it is returned for
     * any lang. A missing info file loads nothing, including user fonts. The caller gets the cache
     * list itself.
     */
    fun getFontList(lang: String): List<FontResourceInfo> {
        if (fontCache.isEmpty() && infoFile.exists()) {
            fontCache.addAll(parseFontList(infoFile.readText(), lang))
            fontCache.addAll(listUserFonts())
        }
        return fontCache
    }

    fun clearCache() {
        fontCache.clear()
    }

    /**
     * Parses with an empty lang, so no variant is moved ahead. It then keeps fonts where some
     * language string contains the current locale's script as a substring.
     */
    fun filterByLocale(): List<FontResourceInfo> {
        return parseFontList(infoFile.takeIf { it.exists() }?.readText(), "")
            .filter { info ->
                val context = TheApplication.getAppContext()
                val locale = context.resources.configuration.locale
                val lang = FontResourceHelper.scriptForLocale(locale)
                info.languages.any { langs -> langs.contains(lang) }
            }
    }

    /**
     * Any exception while parsing, including a file name without a dot, discards everything and
     * yields an empty list.
     */
    private fun parseFontList(input: String?, lang: String): List<FontResourceInfo> {
        if (input.isNullOrEmpty()) return emptyList()
        try {
            val gson = Gson()
            val fontsInfo = gson.fromJson(input, FontsInfo::class.java)
                ?: return emptyList()
            val fontFamilies = fontsInfo.data?.fontList
                ?: return emptyList()
            val fontList = mutableListOf<FontResourceInfo>()
            fontFamilies.forEach { family ->
                // fonts supporting the requested language come first
                val matchLang = mutableListOf<FontResourceInfo>()
                val missLang = mutableListOf<FontResourceInfo>()
                family.variants.forEach { variant ->
                    val info = FontResourceInfo().also {
                        it.isCloudFont = true
                        it.familyName = family.familyName
                        // The preview URL object is stored as its JSON text.
                        it.previewUrl = gson.toJson(variant.previewUrl)
                        // For a fontUrl of fonts/Roboto-Bold.ttf, fileName becomes Roboto-Bold.ttf
                        // and fontName, the text before the first dot, becomes Roboto-Bold.
                        val startIndex = variant.fontUrl.lastIndexOf("/") + 1
                        it.fileName = variant.fontUrl.substring(startIndex)
                        val indexOfDot = it.fileName.indexOf(".")
                        it.fontName = it.fileName.substring(0, indexOfDot)
                        it.displayName = it.fileName
                        it.logoUrl = family.previewUrl
                        it.archivesUrl = variant.fontUrl
                        it.archivesSize = 0
                        it.versionCode = 0
                        it.type = variant.type
                        it.tags = variant.tags.toMutableSet()
                        it.languages = family.languages.toMutableSet()
                    }
                    if (info.languages.contains(lang)) {
                        matchLang.add(info)
                    } else {
                        missLang.add(info)
                    }
                }
                // Each family's variants are appended as one block, so this language ordering
                // never moves a font across families.
                matchLang.addAll(missLang)
                fontList.addAll(matchLang)
            }
            return fontList
        } catch (e: Exception) {
        }
        return emptyList()
    }

    private fun listUserFonts(): List<FontResourceInfo> {
        val dir = File(userFontsDir)
        if (!dir.exists() || !dir.isDirectory) return emptyList()
        val files = dir.listFiles() ?: return emptyList()
        val userFonts = ArrayList<FontResourceInfo>(files.size)
        // Every directory entry becomes a user font with type 0 and its local path as archivesUrl;
        // a name like My.Font.ttf gives fontName My.
        files.forEach { file ->
            userFonts.add(FontResourceInfo().also {
                it.isUserFont = true
                it.type = 0
                val fileName = file.name
                it.displayName = fileName
                it.archivesUrl = file.path
                val indexOfDot = fileName.indexOf(".")
                it.fontName = fileName.substring(0, indexOfDot)
            })
        }
        return userFonts
    }

    private fun listUserFontNames(): List<String> {
        return listUserFonts().map { it.displayName }
    }

    /**
     * Compares the full file name, extension included.
     */
    fun containsFont(name: String): Boolean {
        return listUserFontNames().contains(name)
    }

    /**
     * Returns null when a file of that name is already imported or the source is missing.
     * Otherwise it copies the file and returns the source file, not the copy.
     */
    fun importUserFont(path: String): File? {
        val src = File(path).takeIf { it.exists() && it.isFile }
        if (File(userFontsDir).list()?.contains(PathUtils.getFileName(path)) == true) return null
        if (src != null) src.copyTo(File("$userFontsDir/${src.name}"), overwrite = true)
        return src
    }

    /**
     * A call made while downloading is set returns without fetching. Errors from the request or
     * the file write are swallowed, and finally always clears the flag so later calls can fetch
     * again.
     */
    private suspend fun downloadFromServer() = launch(Dispatchers.IO) {
        withTimeout(30000) {
            if (downloading) return@withTimeout
            downloading = true
            try {
                val resp = FontListRepository().let {
                    it.api.queryFontListV3Async(
                        it.buildCommonParams(TheApplication.getAppContext())
                    ).await()
                }
                infoFile.writeText(resp.toString())
                AppPreferences.getInstance().markNewApiFontDelLocalFile()
            } catch (e: Throwable) {
            } finally {
                downloading = false
            }
        }
    }

    /**
     * Completes when the launched download Job finishes. Disposing it only stops the waiting,
     * because the Job runs in this object's scope.
     */
    fun downloadFromServerRx(): Completable = rxCompletable { downloadFromServer().join() }.subscribeOn(Schedulers.io())
}
