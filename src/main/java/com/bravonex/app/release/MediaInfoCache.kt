/*
 * Returns a video's duration and resolution for a file path through a process-wide singleton. It
 * tries an in-memory map first, then a MediaStore query, then MediaMetadataRetriever on the file
 * itself. Whatever the two lookups produce is stored in the map under the path, including the
 * result of a failed retriever read. It also measures the screen from an Activity and reuses those
 * numbers.
 */
package com.bravonex.app.release

import android.app.Activity
import android.content.ContentResolver
import android.content.Context
import android.media.MediaMetadataRetriever
import android.provider.MediaStore
import android.text.TextUtils
import android.util.DisplayMetrics
import com.bravonex.app.videogrid.VideoBasicInfo
import com.bravonex.baselib.common.TheApplication
import com.bravonex.baselib.util.AppLog
import com.bravonex.baselib.util.CrashlyticsUtils
import java.util.concurrent.ConcurrentHashMap

class MediaInfoCache {

    // Screen size is measured once and kept
    private var sh = 0
    private var sw = 0

    /**
     * Keyed by file path; ConcurrentHashMap lets several threads read and write entries without
     * outside locking, while sw and sh are plain fields.
     */
    val cache = ConcurrentHashMap<String, VideoBasicInfo>()

    /**
     * An empty path gets a fresh VideoBasicInfo(0, "") that is not cached.
     */
    fun getVideoInfo(path: String): VideoBasicInfo {
        if (TextUtils.isEmpty(path)) {
            return VideoBasicInfo(0, "")
        }

        // Try to get durations from cache
        var cachedInfo = cache[path]
        // A cached entry is reused when it has a resolution or a zero duration. An entry with an
        // empty resolution and a nonzero duration is looked up again.
        if (cachedInfo != null && (!TextUtils.isEmpty(cachedInfo.resolution)
                        || cachedInfo.duration == 0)) {
            // todo deal with duration == 0
            return cachedInfo
        }

        try {
            // The run block yields the MediaStore result or null. The following ?.run caches that
            // result and returns from getVideoInfo, while null or any exception falls through to
            // the retriever.
            run {
                val projection = arrayOf(MediaStore.Video.Media.DATA, MediaStore.Video.Media.RESOLUTION,
                        MediaStore.Video.Media.DURATION)
                val resolver: ContentResolver = TheApplication.getAppContext().contentResolver
                val cursor = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection,
                        MediaStore.Video.Media.DATA + " = ?",
                        arrayOf(path), null)
                // With no matching row, getInt below throws, and the outer catch turns that into
                // the retriever fallback.
                cursor?.moveToFirst()
                if (cursor != null) {
                    try {
                        val duration = cursor.getInt(
                                cursor.getColumnIndex(MediaStore.Video.Media.DURATION))
                        val dimensions = cursor.getString(
                                cursor.getColumnIndex(MediaStore.Video.Media.RESOLUTION))

                        return@run VideoBasicInfo(duration, dimensions)
                    } finally {
                        cursor.close()
                    }
                }
                return@run null
            }?.run {
                cache[path] = this
                return this
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Retrieve duration using MediaMetadataRetriever
        var duration = 0
        var width = ""
        var height = ""
        MediaMetadataRetriever().apply {
            try {
                // A failure keeps whatever was read before it: if setDataSource throws, duration
                // stays 0 and the resolution becomes "x".
                try {
                    setDataSource(path)
                    val metadata = extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                    width = extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
                    height = extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
                    duration = metadata.toInt()
                } catch (iae: RuntimeException) {
                    AppLog.verbose("MediaMetadataRetriever failed to get duration for $path",
                            iae)
                    CrashlyticsUtils.logException(iae)
                }
            } finally {
                try {
                    release()
                } catch (e: RuntimeException) {
                }
            }
        }
        val calculateResolution = "${width}x${height}"

        // Failed reads are cached too. With duration 0 they pass the cache check above and are
        // returned later without another attempt.
        cache[path] = VideoBasicInfo(duration, calculateResolution)
        return cache[path]!!
    }

    fun getScreenSize(ctx: Context): Pair<Int, Int> {
        // Measures only for an Activity while either size is still 0; a non-Activity context
        // before that gets (0, 0).
        if (ctx is Activity && (sw == 0 || sh == 0)) {
            val dm = DisplayMetrics()
            ctx.windowManager?.defaultDisplay?.getMetrics(dm)
            sw = dm.widthPixels
            sh = dm.heightPixels
        }

        return Pair(sw, sh)
    }


    /**
     * The holder object creates the single instance the first time getInstance is used.
     */
    private object SingletonHolder {
        private val instance = MediaInfoCache()

        fun getInstance(): MediaInfoCache {
            return instance
        }
    }

    companion object {
        fun getInstance() = SingletonHolder.getInstance()
        const val DEFAULT_CAPACITY = 5
    }
}
