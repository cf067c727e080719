/*
 * Holds process-wide settings for the image library in a singleton object; host, premium flag and
 * sticker activity are set from outside and read back through the helpers. Path helpers ask the
 * host first and fall back to the external storage root when the host is unset or returns null.
 * FileStorage is a static facade for Java callers: it delegates to these helpers, adds fixed
 * folder names, forwards reports to the host and keeps picked preview sizes in memory.
 */
package com.bravonex.imagelib

import android.content.Context
import android.os.Environment
import com.bravonex.imagelib.resources.facesticker.FaceStickerInfo

/**
 * The image library's storage layout and its link to the app: the app sets [host] at start, and the library asks it
 * for save paths, sizes and screens it can't know itself; without a host the app's own folder is used.
 */
object ImageLibConfig {
    /**
     * Null until the app assigns it; every host-backed helper then takes its fallback or does
     * nothing.
     */
    @JvmStatic
    var host: ImageEditHost? = null

    /** Premium state the app reports (billing decides it; unpaid until then). */
    @JvmStatic
    var premiumEnabled = false

    /** Activity the camera's face-sticker store button opens. */
    @JvmStatic
    var stickerActivityClass: Class<*>? = null

    private const val SUB_FOLDER = "PhotoGrid"

    /**
     * A host path gets a trailing slash when it lacks one, so "/data/x" becomes "/data/x/"; with
     * no host or a null path the external storage root plus "/" is returned.
     */
    @JvmStatic
    fun getStoragePath(context: Context): String =
        host?.getDefaultPath(context)?.let { if (it.endsWith("/")) it else "$it/" }
            ?: (Environment.getExternalStorageDirectory().absolutePath + "/")

    @JvmStatic
    fun getSubFolderName() = SUB_FOLDER

    @JvmStatic
    fun getFreeCropFolder() = "/.FreeCrop/"

    /**
     * The host's save path wins; otherwise the storage path, which already ends with a slash.
     */
    fun getSaveBasePath(context: Context): String = host?.getSavePath(context) ?: getStoragePath(context)

    fun getSaveFolder() = "/$SUB_FOLDER/"

    /** Longest-side sizes to try when saving the picture at [path], largest first. */
    fun getMaxSizes(context: Context, path: String): Array<Int>? =
        host?.getSaveLengths(context, path) ?: arrayOf(1660, 1280, 960, 640)

    object FileStorage {
        @JvmStatic fun getRootPath(context: Context) = getStoragePath(context)
        @JvmStatic fun getStoragePath(context: Context) = ImageLibConfig.getStoragePath(context)
        @JvmStatic fun getStorageRoot(context: Context) = ImageLibConfig.getStoragePath(context)
        @JvmStatic fun getResultDir(context: Context) = getSaveBasePath(context) + getSaveFolder()
        @JvmStatic fun getSubDirectory() = "/$SUB_FOLDER"
        @JvmStatic fun getDirectory() = SUB_FOLDER
        @JvmStatic fun getFileDirectory() = "$SUB_FOLDER/Export"
        @JvmStatic fun getRelativePath() = "/.temp/"
        @JvmStatic fun getTempFolderName() = ".temp/"
        @JvmStatic fun getTempDirName() = ".temp"
        @JvmStatic fun getTextFolderName() = ".text/"
        @JvmStatic fun getGifFolder() = ".gif/"
        @JvmStatic fun getMusicDir() = ".music"
        @JvmStatic fun getFreeCropPath() = getFreeCropFolder()
        @JvmStatic fun isPremiumEnabled() = premiumEnabled
        // A class set on stickerActivityClass takes priority over the host's storeClass; null when
        // neither is set.
        @JvmStatic fun getStickerActivityClass(): Class<*>? = stickerActivityClass ?: host?.storeClass
        // These three forwards do nothing when no host is set.
        @JvmStatic fun openFreeCrop(context: Context, sticker: FaceStickerInfo) { host?.toFreeCrop(context, sticker) }
        @JvmStatic fun reportFramebufferError(width: Int, height: Int, status: Int) { host?.reportIncompleteFrameBuffer(width, height, status) }
        @JvmStatic fun reportPreviewSize(width: Int, height: Int, cameraType: Int) { host?.reportResolutionToInfoc(width, height, cameraType) }

        /** Remembers the preview size picked for a camera, so the next start picks it at once. */
        @JvmStatic fun savePreviewSize(width: Int, height: Int, cameraId: Int) {
            // A new size for the same camera id overwrites the old one; the map lives only in
            // memory, so sizes are lost when the process ends.
            previewSizes[cameraId] = intArrayOf(width, height)
        }

        // Null when no size was saved for that camera id.
        @JvmStatic fun getSavedPreviewSize(cameraId: Int): IntArray? = previewSizes[cameraId]

        private val previewSizes = HashMap<Int, IntArray>()
    }
}
