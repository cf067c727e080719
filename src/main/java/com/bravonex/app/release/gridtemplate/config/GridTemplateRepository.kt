/*
 * Unpacks a grid template pack into a folder under the storage base directory and builds a
 * GridTemplateData from the JSON part files found there. It also loads background resources and
 * the filter group list. loadGridTemplateAsync runs the unpack-and-parse path on a background
 * coroutine. A marker file, written after a successful parse, lets later calls reuse the unpacked
 * folder instead of unpacking again. Any exception escaping that path is logged and turns into the
 * shared default template, which getDefaultTemplate also returns.
 */
package com.bravonex.app.release.gridtemplate.config

import android.content.Context
import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.bravonex.app.R
import com.bravonex.app.common.LayoutState
import com.bravonex.app.resources.bg.BackgroundResourcesList
import com.bravonex.app.resources.bg.BackgroundResourcesManager
import com.bravonex.baselib.filelog.StoragePaths
import com.bravonex.baselib.resources.ValueCallback
import com.bravonex.baselib.support.ShareStateSnapshot
import com.bravonex.baselib.util.AppLog
import com.bravonex.baselib.util.CrashlyticsUtils
import com.bravonex.imagelib.filter.FilterCatalog
import com.bravonex.imagelib.resources.filter.FilterGroupInfo
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class GridTemplateRepository {

    private val loadingState = MutableLiveData<LayoutState>()

    /**
     * Runs in GlobalScope on Dispatchers.Default, so the work is not tied to any screen.
     * loadGridTemplateInternal catches every Throwable, so await() gives the default template
     * rather than throwing.
     */
    fun loadGridTemplateAsync(context: Context, packPath: String): Deferred<GridTemplateData> =
            GlobalScope.async(Dispatchers.Default) { loadGridTemplateInternal(context, packPath) }

    suspend fun loadBeiJingResourcesListAsync(): BackgroundResourcesList {
        return loadBgResources()
    }

    /**
     * Creates the folder and its parents. The mkdirs result and any exception are both discarded,
     * so the caller cannot tell whether it succeeded.
     */
    private fun ensureDirectory(file: File) {
        try {
            file.mkdirs()
        } catch (e: Exception) {
        }
    }

    /**
     * Returns DEFAULT_TEMPLATE when anything throws or when unpacking reports false. A missing
     * part file leaves only its field null or empty. Malformed work or template JSON throws to the
     * outer catch and yields the default, while errors in the layer, text, sticker and bundle
     * parts are contained.
     */
    private fun loadGridTemplateInternal(context: Context, templatePath: String): GridTemplateData {
        var decryptData: GridTemplateData = DEFAULT_TEMPLATE
        var inputStream: InputStream? = null
        val fixTemplatePath = StoragePaths.getDirName(templatePath)
        // The output folder is the base directory plus the name StoragePaths derives from the pack
        // path, and the checkComplete marker sits inside it.
        val templateOutputDir = StoragePaths.getBaseDir()+fixTemplatePath+"/"
        val templateOutputCompleteMarker = templateOutputDir+"/"+"checkComplete"
        try {
            val file = File(templatePath)
            // The pack is opened before the marker check, so the pack file must exist even when
            // the unpacked copy will be reused. A missing pack throws into the outer catch.
            inputStream = FileInputStream(file)

            var shouldParse = false
            val outputDir = File(templateOutputDir)
            val markerFile = File(templateOutputCompleteMarker)

            // the marker file shows that the package was already unpacked completely
            if (outputDir.exists() && markerFile.exists()){
                shouldParse = true
            }else{
                ensureDirectory(outputDir)
                // A false return from unpack skips parsing, so the default template comes back and
                // no marker is written.
                shouldParse = ShareStateSnapshot.unpack(inputStream,templateOutputDir)
            }

            if (shouldParse){
                // readFileToString returns an empty string, not null, for a missing file, so these
                // branches still run. Gson returns null for empty input, which leaves the field
                // null.
                val workJson: String? = readFileToString(templateOutputDir+"/"+"work")
                var resourceWork: GridWork? = null
                if (workJson != null) {
                    AppLog.error("loadGridTemplateInternal parse wrok")
                    resourceWork = Gson().fromJson(workJson, GridWork::class.java)
                }
                val templateJson: String? = readFileToString(templateOutputDir+"/"+"template")
                var resourceTemplate: Template? = null
                if (templateJson != null) {
                    AppLog.error("loadGridTemplateInternal parse template")
                    resourceTemplate = Gson().fromJson(templateJson, Template::class.java)
                }
                val layerJson: String? = readFileToString(templateOutputDir + "/" + "layer")
                var resourceLayer: ArrayList<ImageLayer>? = null
                if (layerJson != null) {
                    AppLog.error("loadGridTemplateInternal parse layer")
                    // These part files hold JSON arrays of strings, and parseArray skips items
                    // that fail instead of discarding the whole list.
                    resourceLayer = parseArray(layerJson, ImageLayer::class.java, "loadGridTemplateInternal parse layer")
                }
                val textJson: String? = readFileToString(templateOutputDir + "/" + "text")
                var resourceText: ArrayList<TextItem2>? = null
                if (textJson != null) {
                    AppLog.error("loadGridTemplateInternal parse text")
                    resourceText = parseArray(textJson, TextItem2::class.java, "loadGridTemplateInternal parse text")
                }
                val stickerJson: String? = readFileToString(templateOutputDir + "/" + "sticker")
                var resourceSticker: ArrayList<Sticker>? = null
                if (stickerJson != null) {
                    AppLog.error("loadGridTemplateInternal parse Sticker")
                    resourceSticker = parseArray(stickerJson, Sticker::class.java, "loadGridTemplateInternal parse Sticker")
                }
                val watermarkJson: String? = readFileToString(templateOutputDir + "/" + "watermark")
                val resourceWatermark: GridStyle? = null
                if (watermarkJson != null) {
                    AppLog.error("loadGridTemplateInternal parse watermark")
                    try {
                        Gson().fromJson(watermarkJson, GridStyle::class.java)
                    } catch (e: Exception) {
                    }
                }


                val templateBundleDataStr: String? = readFileToString(templateOutputDir + "/templateBundle/data")
                var resourceTemplateBundle: CustomGridLayout? = null
                if (templateBundleDataStr != null) {
                    try {
                        resourceTemplateBundle = Gson().fromJson(templateBundleDataStr, CustomGridLayout::class.java)
                        val bundleDir = File(templateOutputDir, "templateBundle")
                        resourceTemplateBundle?.customLayout?.forEach {
                            val maskPath = "$templateOutputDir/templateBundle/${resourceTemplateBundle?.path}/${it.mask}"
                            // With a one-segment bundle path, a mask of ../../x.png resolves
                            // outside templateBundle and throws. The catch then sets the whole
                            // bundle to null rather than keeping the other layouts.
                            if (!isInsideDir(bundleDir, File(maskPath))) {
                                throw IOException("mask path outside template bundle: $maskPath")
                            }
                            it.extraInfo = maskPath
                        }
                    } catch (e: Exception) {
                        resourceTemplateBundle = null
                    }
                }

                decryptData = GridTemplateData(
                        resourceWork,
                        resourceTemplate,
                        resourceLayer,
                        resourceText,
                        resourceSticker,
                        resourceWatermark,
                        null,
                        "",
                        resourceTemplateBundle)
                decryptData.outputPath = templateOutputDir

                try {
                    // The marker is written only after parsing. If writing it fails, the next call
                    // unpacks the pack again, because the marker check fails.
                    File(templateOutputCompleteMarker).createNewFile()
                } catch (e: Exception) {
                }
            }
        } catch (e: Throwable) {
            // Errors are caught as well as exceptions. Crashlytics gets a new Throwable carrying
            // only the message, and the result stays the default template.
            AppLog.error("loadGridTemplateInternal parse data ex " + e)
            e.printStackTrace()
            CrashlyticsUtils.logException(Throwable("loadGridTemplateInternal parse data ex " + e))
        } finally {
            closeQuietly(inputStream)
        }
        return decryptData
    }

    /**
     * Canonical paths resolve .. segments and symbolic links, so a path that leaves the folder
     * through either is rejected. The separator is appended before the prefix test so that
     * /a/templateBundle2 is not counted as inside /a/templateBundle.
     */
    private fun isInsideDir(baseDir: File, target: File): Boolean {
        val basePath = baseDir.canonicalPath
        val targetPath = target.canonicalPath
        return targetPath == basePath || targetPath.startsWith(basePath + File.separator)
    }

    /**
     * A null stream, as when opening failed, is skipped, and only an IOException from close is
     * ignored.
     */
    private fun closeQuietly(fd: InputStream?) {
        try {
            if (fd != null) (fd).close()
        } catch (e: IOException) {
            // ignored
        }
    }

    /**
     * Suspends until the manager calls onResult. A second onResult on the same continuation would
     * make resume throw IllegalStateException.
     */
    suspend fun loadBgResources(): BackgroundResourcesList = suspendCoroutine { cont ->
        BackgroundResourcesManager.getInstance().loadList(3, 0, 20, true, ResourceCallback(cont))
    }


    /**
     * Each call creates a new FilterCatalog and new silhouette and sky groups, then inserts them
     * into the list that groupList returned.
     */
    suspend fun loadFilterGroups(context: Context): ArrayList<FilterGroupInfo> {
        val groupInfos = FilterCatalog().groupList
        val silhouetteGroup: FilterGroupInfo = FilterGroupInfo(R.string.filter_silhouette_name,
                R.drawable.thumb_silhouette, R.color.silhouette_filter_color, FilterCatalog.createSilhouetteFilters(), 24)

        // The order of these inserts decides the final list head. The silhouette group goes in at
        // 0 and sky at 1, leaving the list as silhouette, sky, then the catalog groups.
        groupInfos.add(0, silhouetteGroup)

        val skyGroup: FilterGroupInfo = FilterGroupInfo(R.string.filter_sky_name,
                R.drawable.thumb_sky_filter, R.color.sky_filter_color, FilterCatalog.createSkyFilters(), 23)
        groupInfos.add(1, skyGroup)

        return groupInfos
    }


    /**
     * Resumes the suspended loadBgResources call with the list the manager delivers.
     */
    private class ResourceCallback internal constructor(private val cont: Continuation<BackgroundResourcesList>) : ValueCallback<BackgroundResourcesList> {
        override fun onResult(infos: BackgroundResourcesList) {
            cont.resume(infos)
        }
    }
    /**
     * Reads the whole file into memory and decodes it as UTF-8. Any failure, including a missing
     * file, is logged and returns an empty string.
     */
    private fun readFileToString(filePath: String): String? {
        var stream: BufferedInputStream? = null
        try {
            stream = BufferedInputStream(FileInputStream(filePath))
            val builder = stream.readBytes()
            return String(builder, Charsets.UTF_8)
        } catch (e: Exception) {
            AppLog.error("readFileToString ex " + e + ": " + filePath)
            e.printStackTrace()
            return ""
        } finally {
            closeQuietly(stream)
        }

    }
    /**
     * Parses the text as a JSON array whose elements are strings, then decodes each string as
     * targetCls. For example, ["{...}", {...}] yields one item, because an object element has no
     * string form and is logged and skipped. Null results are dropped. Empty text or a non-array
     * gives an empty list.
     */
    private fun <T> parseArray(jsonArrayStr: String, targetCls: Class<T>, defaultMsg: String): ArrayList<T> {
        val ret: ArrayList<T> = arrayListOf()
        try {
            val gson = Gson()
            val jsonElement: JsonElement = gson.fromJson(jsonArrayStr, JsonElement::class.java)
            val jsonArray = jsonElement.asJsonArray
            for (obj in jsonArray) {
                // each element holds the JSON of one item as a string
                try {
                    val t = gson.fromJson<T>(obj.asString, targetCls)
                    if (t != null) {
                        ret.add(t)
                    }
                } catch (e: Exception) {
                    AppLog.error("$defaultMsg exception $e")
                }

            }
        } catch (e: Exception) {
            AppLog.error("$defaultMsg exception 2 $e")
        }

        return ret
    }
    companion object {
        /**
         * The same instance is the failure result and getDefaultTemplate's return, so a failed
         * load can be detected by reference comparison.
         */
        private val DEFAULT_TEMPLATE = GridTemplateData()

        fun getDefaultTemplate(): GridTemplateData {
            return DEFAULT_TEMPLATE
        }
    }
}
