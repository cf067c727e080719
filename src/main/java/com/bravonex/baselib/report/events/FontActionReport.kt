/*
 * Builds the grid_font_action event. toString gives its parameters as key=value pairs joined by
 * '&', with bytes printed as decimal numbers.
 */
package com.bravonex.baselib.report.events

import com.bravonex.baselib.gridlog.BaseEvent

/**
 * What the user did in a font list (shown, downloaded, how many fonts it holds). The source and
 * action codes are this app's own (ordinal + 1); the event goes to the app's report queue.
 */
class FontActionReport(
    private val page: Byte,
    private val source: Byte,
    private val action: Byte,
    private val fontName: String = "",
    private val count: Int = 0
) : BaseEvent() {
    enum class Source { EDITOR, STORE;
        /**
         * EDITOR sends 1 and STORE sends 2, so reordering the constants changes the codes sent.
         */
        val value: Byte get() = (ordinal + 1).toByte()
    }

    enum class Action { DISPLAY, DOWNLOAD, HAS_FONTS_COUNT;
        /**
         * DISPLAY is 1, DOWNLOAD is 2 and HAS_FONTS_COUNT is 3.
         */
        val value: Byte get() = (ordinal + 1).toByte()
    }

    fun send() = report()

    override fun toString(): String =
        "page=$page&source=$source&action=$action&font_name=$fontName&count=$count"

    override fun getEventName(): String = "grid_font_action"
}
