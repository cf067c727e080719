/*
 * Captures an editing session and stores it on disk as a draft. The Builder gathers edit state and
 * splits text-like items into WaterMarkSaveItem entries, while every other item is cloned into
 * assets. save builds a timestamped directory and writes a thumbnail into it. It then copies
 * selected media into that directory and points the paths at the copies before serializing. The
 * Gson JSON from toJson is written under the jsonStr property of an outer object, next to
 * thumbnailPath and date. fromJson parses a string in the form toJson produces, using the same
 * BaseItem adapter.
 */
package com.bravonex.app.release.draft

import android.graphics.Bitmap
import android.media.ThumbnailUtils
import android.provider.MediaStore
import android.text.Layout
import android.text.TextUtils
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName
import com.bravonex.app.release.BaseItem
import com.bravonex.app.release.isTextLikeItem
import com.bravonex.app.release.BitmapLoader
import com.bravonex.app.release.EditImage
import com.bravonex.app.release.ImageContainer
import com.bravonex.app.release.WatermarkItem
import com.bravonex.app.release.draft.cat.Adjust
import com.bravonex.app.release.draft.cat.Background
import com.bravonex.app.release.draft.cat.Blur
import com.bravonex.app.release.draft.cat.Border
import com.bravonex.app.release.draft.cat.Doodle
import com.bravonex.app.release.draft.cat.Effects
import com.bravonex.app.release.draft.cat.Filter
import com.bravonex.app.release.draft.cat.Layouts
import com.bravonex.app.release.draft.cat.Music
import com.bravonex.app.release.draft.cat.Ratio
import com.bravonex.app.release.draft.typeadapter.BaseItemTypeAdapter
import com.bravonex.app.watermark.config.ItemIds
import com.bravonex.app.watermark.model.WaterMarkLogoItem
import com.bravonex.app.watermark.model.WaterMarkNameItem
import com.bravonex.app.watermark.model.WaterMarkSaveItem
import com.bravonex.app.watermark.model.WaterMarkSocialItem
import com.bravonex.baselib.common.TheApplication
import com.bravonex.baselib.filelog.StoragePaths
import com.bravonex.baselib.unsplash.UnsplashConfig
import com.bravonex.baselib.util.CrashlyticsUtils
import com.bravonex.imagelib.ImageLibConfig
import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.io.PrintWriter
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Each draft is saved in its own directory named by the save time.
 * folder structure:
 * draft
 * --20231221093154  //draft directory
 * ----20231221093154.draft  //json data
 * ----thumbnail (.jpg) and copied resource files
 */
class Draft private constructor(
    var resMode: Int = 0,
    var isVideoGridSequentialPlay: Boolean = false,
    @SerializedName("images") var images: Array<EditImage>? = null,
    //not serialized
    @Transient var adjust: Adjust? = null,
    var background: Background? = null,
    //blur edit info
    @SerializedName("blur") var blur: Blur? = null,
    @SerializedName("border") var border: Border? = null,
    @SerializedName("doodle") var doodle: Doodle? = null,
    //not serialized
    @Transient var effects: Effects? = null,
    @SerializedName("filter") var filter: Filter? = null,
    //layout info
    @SerializedName("layouts") var layouts: Layouts? = null,
    //grid ratio
    @SerializedName("ratio") var ratio: Ratio? = null,
    //items other than watermarks
    @SerializedName("assets") var assets: List<BaseItem>? = null,
    @SerializedName("watermarks") var watermarks: ArrayList<WaterMarkSaveItem>? = null,
    //music item info
    @SerializedName("music") var music: Music? = null,
) {
    /**
     * DRAFT and STR_DRAFT_EXTENSION name the draft folder and file; the video and image extensions
     * drive thumbnail naming and source detection in createThumbnail.
     */
    companion object {
        const val DRAFT = "draft"
        const val STR_DRAFT_EXTENSION = ".draft"

        const val STR_MP4_EXTENSION = ".mp4"
        const val STR_JPG_EXTENSION = ".jpg"

        const val MAX_DRAFT_SIZE = 50

        const val DIVIDER = "/"

        /**
         * The adapter is registered with registerTypeHierarchyAdapter, so it handles BaseItem and
         * all its subclasses. Each element of assets is therefore read through it, matching what
         * toJson writes.
         */
        fun fromJson(jsonStr: String): Draft {
            val gsonBuilder = GsonBuilder()
            gsonBuilder.registerTypeHierarchyAdapter(BaseItem::class.java, BaseItemTypeAdapter())

            return gsonBuilder.create().fromJson(jsonStr, Draft::class.java)
        }
    }

    /**
     * imagePath is only the thumbnail source; the draft content comes from this object's fields.
     * Two saves within the same second share one directory and file name: the .draft file is
     * overwritten, while the thumbnail and copied files that already exist are kept.
     */
    fun save(imagePath: String) {
        // The yyyyMMddHHmmss pattern gives names like 20231221093154 that sort by time, while the
        // slash date is only stored as display metadata. Both use the default locale and time
        // zone.
        val format = SimpleDateFormat("yyyyMMddHHmmss")
        val dateFormat = SimpleDateFormat("yyyy/MM/dd")

        val nameWithDateFormat = format.format(Date())
        val saveDate = dateFormat.format(Date())

        //create directory
        val saveDraftSubDir = StoragePaths.getDraftDirPath() + nameWithDateFormat + DIVIDER
        val dir = File(saveDraftSubDir)
        if (!dir.exists()) {
            dir.mkdirs()
        }

        // For the name 20231221093154 this gives <draftDir>20231221093154/20231221093154.draft.
        val filePath = saveDraftSubDir + nameWithDateFormat +
                STR_DRAFT_EXTENSION

        // 1. create thumbnail
        val thumbPath = createThumbnail(imagePath, saveDraftSubDir)

        // 2. cache resource
        checkToCacheFiles(saveDraftSubDir)

        // 3. save json string
        val jsonStr = toJson()

        // The draft JSON is embedded as a string value, so it is escaped once more inside the
        // outer object rather than nested as an object.
        val jsonObject = JsonObject()
        jsonObject.addProperty("thumbnailPath", thumbPath)
        jsonObject.addProperty("date", saveDate)
        jsonObject.addProperty("jsonStr", jsonStr)

        // Any write failure is only logged, and the caller gets no signal of it. The directory,
        // thumbnail and copied files created earlier are left in place.
        try {
            PrintWriter(
                BufferedWriter(
                    OutputStreamWriter(FileOutputStream(File(filePath)), Charsets.UTF_8), 8192
                )
            ).use {
                it.print(jsonObject.toString())
            }
        } catch (ex: Exception) {
            CrashlyticsUtils.logException(ex)
        }

    }

    /**
     * @param dir draft directory the resources are copied into
     */
    private fun checkToCacheFiles(dir: String) {
        // A null or empty music path is skipped. A path is copied only if it contains the music
        // directory or ".draft"; otherwise the music keeps pointing at its original file.
        music?.videoMusicPath?.takeIf { it.isNotEmpty() }?.let{
            if (it.contains(ImageLibConfig.FileStorage.getMusicDir()) || it.contains(".draft")) {
                // Copies keep only the source file name, and an existing file of that name is
                // never overwritten. Two sources with the same name in different folders therefore
                // end up pointing at the one copy made first.
                val outPutPath = dir + File(it).name
                if (!File(outPutPath).exists()) {
                    File(it).copyTo(File(outPutPath))
                }

                // The ImageContainer singleton is updated as well as the draft, so the running
                // session also uses the copied file from now on.
                ImageContainer.getInstance().videoMusicPath = outPutPath
                music?.videoMusicPath = outPutPath
            }
        }



        images?.let { images ->
            for (img in images) {
                // Only images from the Unsplash download directory or paths containing ".draft"
                // are copied and re-pointed. Other image paths are saved unchanged.
                if (img.path.contains(UnsplashConfig.absoluteDownloadDir) || img.path.contains(".draft")) {
                    val origLutPath = img.path
                    val outPutPath = dir + File(origLutPath).name
                    if (!File(outPutPath).exists()) {
                        File(origLutPath).copyTo(File(outPutPath))
                    }
                    img.path = outPutPath
                }

                //copy the result image into the draft directory
                val fileStorage = ImageLibConfig.FileStorage.getResultDir(TheApplication.getAppContext())
                // The result image is copied whenever both strings are non-empty. The result
                // directory is only tested for emptiness and is not compared with the result path.
                if (!TextUtils.isEmpty(img.getResultPath()) && !TextUtils.isEmpty(fileStorage)) {
                    val origResultPath = img.getResultPath() ?: ""
                    val outPutPath = dir + File(origResultPath).name
                    if (!File(outPutPath).exists()) {
                        File(origResultPath).copyTo(File(outPutPath))
                    }
                    img.setResultPath(outPutPath)
                }
            }
        }
    }

    /**
     * Returns distFile only after writing it in this call. When the thumbnail file already exists,
     * when no bitmap comes back, or when an exception is thrown, it falls back to srcFilePath.
     */
    private fun createThumbnail(srcFilePath: String, dir: String): String {
        val file = File(srcFilePath)
        val fileNamePrefix = file.name

        // Only the first ".mp4" occurrence matters for video sources; for "clip.mp4" the thumbnail
        // becomes "thumb_clip.jpg". Image names are kept after the prefix, so "a.png" is written as
        // JPEG bytes under "thumb_a.png".
        val fileName = "thumb_" + fileNamePrefix.replace(STR_MP4_EXTENSION, STR_JPG_EXTENSION)
        val distFile = "$dir$fileName"
        if(!File(distFile).exists()) {
            try {
                // The video branch is chosen by ".mp4" appearing anywhere in the path, matching
                // the rename rule above. Video frames use the MINI_KIND size, and images are
                // loaded with a 512 by 512 request.
                val bmp = if(srcFilePath.contains(STR_MP4_EXTENSION)) {
                    ThumbnailUtils.createVideoThumbnail(srcFilePath, MediaStore.Images.Thumbnails.MINI_KIND)
                } else {
                    BitmapLoader.getInstance().loadBitmap(TheApplication.getAppContext(), srcFilePath, 512, 512)
                }

                bmp?.let {
                    val outputStream = FileOutputStream(File(distFile))
                    // Both kinds are written as JPEG at quality 85, whatever the extension of the
                    // target name.
                    it.compress(Bitmap.CompressFormat.JPEG, 85, outputStream)
                    outputStream.flush()
                    outputStream.close()
                    return distFile
                } ?: run {
                    CrashlyticsUtils.logException(
                        Throwable(
                            "create draft thumbnail failed, srcFilePath = $srcFilePath, dst = $distFile"))
                }
            } catch (ex: Exception) {
                CrashlyticsUtils.logException(ex)
            }
        }

        return srcFilePath
    }

    /**
     * Collects state for Draft. watermarks is declared in the class body, so it is left out of the
     * generated equals, hashCode, toString and copy.
     */
    data class Builder(
        var resMode: Int = 0,
        var isVideoGridSequentialPlay: Boolean = false,
        var images: Array<EditImage>? = null,
        var adjust: Adjust? = null,
        var background: Background? = null,
        var blur: Blur? = null,
        var border: Border? = null,
        var doodle: Doodle? = null,
        var effects: Effects? = null,
        var filter: Filter? = null,
        var layouts: Layouts? = null,
        var ratio: Ratio? = null,
        var assets: MutableList<BaseItem>? = null,
        var music: Music? = null,
    ) {
        var watermarks: ArrayList<WaterMarkSaveItem> = arrayListOf()

        fun resMode(arg: Int) = apply {
            this.resMode = arg
        }

        fun isVideoGridSequentialPlay(sequentialPlay: Boolean) = apply {
            this.isVideoGridSequentialPlay = sequentialPlay
        }

        fun images(arg: Array<EditImage>?) = apply {
            this.images = arg
        }

        fun adjust(arg: Adjust) = apply {
            this.adjust = arg
        }

        fun background(arg: Background?) = apply {
            this.background = arg
        }

        fun blur(arg: Blur?) = apply {
            this.blur = arg
        }

        fun border(arg: Border?) = apply {
            this.border = arg
        }

        fun doodle(arg: Doodle?) = apply {
            this.doodle = arg
        }

        fun effects(arg: Effects?) = apply {
            this.effects = arg
        }

        fun filter(arg: Filter?) = apply {
            this.filter = arg
        }

        fun layout(arg: Layouts?) = apply {
            this.layouts = arg
        }

        fun ratio(arg: Ratio?) = apply {
            this.ratio = arg
        }

        /**
         * Items are appended and never replaced: calling this twice, or passing a list into the
         * constructor, grows both assets and watermarks. Text-like items become watermark entries,
         * and a text-like item that is none of the four watermark types is dropped. Every other
         * item is stored as a clone, so later edits to the live item do not reach the draft.
         */
        fun assets(arg: List<BaseItem>?) = apply {
            arg?.forEach {
                if (isTextLikeItem(it)) {
                    if (it is WaterMarkNameItem) {
                        val attrib = it.textAttrib
                        attrib.isSaved = true

                        if (it.watermarkMode == ItemIds.specialId) {
                            // alignType counts from 1 (1 normal, 2 center, 3 opposite), the ordinal from 0
                            attrib.setAlignType(2)
                        }

                        // Name watermarks save their mode, text and info together with the text
                        // attributes marked as saved.
                        val saveItem = WaterMarkSaveItem(
                            it.watermarkMode,
                            it.watermarkText,
                            it.watermarkInfo,
                            attrib,
                        )
                        watermarks.add(saveItem)

                    } else if (it is WaterMarkSocialItem) {
                        val attrib = it.textAttrib
                        attrib.isSaved = true

                        val saveItem = WaterMarkSaveItem(
                            it.watermarkType,
                            it.customText,
                            it.getInfoValue(),
                            attrib,
                        )
                        watermarks.add(saveItem)
                    } else if (it is WaterMarkLogoItem) {
                        // Logo items with a null listener are skipped. Otherwise the listener
                        // serves as the attributes, and the image path and full-size flag are
                        // saved too.
                        it.listener?.let { attrib ->
                            attrib.isSaved = true

                            val saveItem = WaterMarkSaveItem(
                                id = it.watermarkType,
                                name = "",
                                info = it.getInfoValue(),
                                attrib = attrib,
                                imagePath = it.getImagePath(),
                                fromSource = it.getFullSize(),
                            )
                            watermarks.add(saveItem)
                        }
                    } else if (it is WatermarkItem) {
                        // Generic watermark items follow the logo case without an image, and are
                        // skipped when listener is null.
                        it.listener?.let { attrib ->
                            attrib.isSaved = true
                            val saveItem = WaterMarkSaveItem(
                                id = it.watermarkType,
                                name = "",
                                info = it.getInfoValue(),
                                attrib = attrib,
                            )
                            watermarks.add(saveItem)
                        }
                    }
                } else {
                    // The list is created lazily, so assets stays null when no non-text item was
                    // passed.
                    if (assets == null) {
                        assets = arrayListOf()
                    }

                    assets?.add(it.cloneItem(TheApplication.getAppContext()) as BaseItem)
                }
            }
        }

        fun music(arg: Music) = apply {
            this.music = arg
        }

        /**
         * The watermarks list is passed by reference, so items added to the Builder after build
         * also show up in the built Draft.
         */
        fun build() = Draft(
            resMode,
            isVideoGridSequentialPlay,
            images,
            adjust,
            background,
            blur,
            border,
            doodle,
            effects,
            filter,
            layouts,
            ratio,
            assets,
            watermarks,
            music
        )
    }

    /**
     * adjust and effects are JVM transient fields, which Gson skips, so they never appear here.
     * Null fields are left out because serializeNulls is not enabled.
     */
    fun toJson(): String {
        val gsonBuilder = GsonBuilder()
        gsonBuilder.registerTypeHierarchyAdapter(BaseItem::class.java, BaseItemTypeAdapter())
        val draftGson = gsonBuilder.create()

        return draftGson.toJson(this)
    }

    fun reset() {
    }
}
