/*
 * Holds one clip's trim, crop, rotation and in-cell playback state as plain mutable fields. ofClip
 * builds an untrimmed entry, and reset returns the edits to that state. The clip getter converts
 * the trim range into the start and length the video render takes, and drops the sound when the
 * clip has none, sound is off or it is muted.
 */
package com.bravonex.app.release

import com.bravonex.videolib.util.VideoClip

/**
 * The video clip a grid cell plays instead of a still photo: its trim range, crop, rotation, size
 * and the cell's playback state (position, zoom, fit, volume).
 */
class AttachmentInfo {
    /**
     * Trim bounds and duration are in milliseconds: the clip getter passes trimStart as
     * startTimeMs and divides the range by 1000 to get seconds.
     */
    @JvmField var trimStart: Long = 0
    @JvmField var trimEnd: Long = 0
    @JvmField var duration: Long = 0
    @JvmField var rotation: Int = 0
    @JvmField var cropLeft: Float = 0f
    @JvmField var cropTop: Float = 0f
    @JvmField var cropRight: Float = 0f
    @JvmField var cropBottom: Float = 0f
    @JvmField var trimmed: Boolean = false
    @JvmField var width: Int = 0
    @JvmField var height: Int = 0
    var baseWidth: Float = 0f
    var baseHeight: Float = 0f
    var translateX: Float = 0f
    var translateY: Float = 0f
    /**
     * reset restores zoomScale to 1 and zoomStatus to 0, so those are the unzoomed values.
     */
    var zoomScale: Float = 1f
    var zoomStatus: Int = 0
    var fit: Boolean = true
    var dirty: Boolean = false
    var volume: Float = 1f
    var muted: Boolean = false

    /** The clip file, and what the trim screen reports back with it: tracks, sound, and the strip's scroll and slider state to restore. */
    @JvmField var path: String? = null
    @JvmField var videoTrackIndex: Int = -1
    @JvmField var audioTrackIndex: Int = -1
    @JvmField var soundOn: Boolean = true
    @JvmField var scrollIndex: Int = -1
    @JvmField var scrollOffset: Int = -1
    @JvmField var progressLow: Float = 0f
    @JvmField var progressHigh: Float = 100f

    /** Playback in the grid cell: whether the clip has played through, its metadata (retriever key to value) and whether it has sound. */
    @JvmField var loaded: Boolean = false
    @JvmField var metadata: MutableMap<Int, String>? = null
    @JvmField var hasAudio: Boolean = false
    /** Place of the clip in the video grid's mix; clips with higher order come first when they don't play in sequence. */
    @JvmField var order: Int = 0

    /** Where the clip plays in the last saved picture, in its pixels (the render leaves that cell clear). */
    @JvmField var cell: android.graphics.Rect? = null

    /** The trimmed clip as the ffmpeg command takes it. */
    val clip: VideoClip
        get() = VideoClip().also {
            it.path = path
            it.cell = cell
            it.fit = fit
            it.rotation = rotation
            it.startTimeMs = trimStart.toInt()
            // The length is in seconds: trimStart 2000 and trimEnd 7500 give 5.5.
            it.duration = (trimEnd - trimStart) / 1000f
            it.hasAudio = hasAudio && soundOn && !muted
        }

    /** Drops the user's edits of the clip: position, zoom, crop, rotation and trim; the clip itself stays. */
    fun reset() {
        translateX = 0f
        translateY = 0f
        zoomScale = 1f
        zoomStatus = 0
        fit = true
        rotation = 0
        cropLeft = 0f
        cropTop = 0f
        cropRight = 0f
        cropBottom = 0f
        trimStart = 0
        // An untrimmed clip ends at its full duration, the same as ofClip sets.
        trimEnd = duration
        trimmed = false
        // dirty is set here and never cleared within this class.
        dirty = true
    }

    companion object {
        /** A picked clip, whole: its length from the media info the picker reads. */
        @JvmStatic
        fun ofClip(path: String) = AttachmentInfo().apply {
            this.path = path
            // duration has to be known before trimEnd copies it on the next line.
            duration = MediaInfoCache.getInstance().getVideoInfo(path).duration.toLong()
            trimEnd = duration
        }
    }
}
