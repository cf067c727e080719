/*
 * Holds the four values of a grid_music_save event, renders them as a key=value query string and
 * gives value equality over all four fields.
 */
package com.bravonex.app.infoc.gridplus

import com.bravonex.baselib.gridlog.BaseEvent

/**
 * 音乐保存上报 grid_music_save。
 */
class MusicSaveEvent(
    private val pageType: Byte,
    private val source: Byte,
    private val trackId: Int,
    private val genreId: Int
) : BaseEvent() {

    companion object {
        /**
         * 将特殊的状态值映射为上报值：10000000 → -1，10000002 → -2，其余原样返回。
         */
        @JvmStatic
        fun normalizeStatus(status: Int): Int {
            // Only the two listed values are rewritten, so 10000002 becomes -2 while 10000001
            // passes through unchanged; the 0 branch returns the same value that else would.
            return when (status) {
                0 -> 0
                10000000 -> -1
                10000002 -> -2
                else -> status
            }
        }

    }

    override fun toString(): String =
        "pagetype=$pageType&source=$source&track_id=$trackId&genre_id=$genreId"

    override fun getEventName(): String = "grid_music_save"

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MusicSaveEvent) return false
        return pageType == other.pageType &&
            source == other.source &&
            trackId == other.trackId &&
            genreId == other.genreId
    }

    /**
     * The byte fields widen to Int before the 31-based fold, so events that equals treats as equal
     * get equal hashes.
     */
    override fun hashCode(): Int {
        var result = pageType.toInt()
        result = 31 * result + source
        result = 31 * result + trackId
        result = 31 * result + genreId
        return result
    }
}
