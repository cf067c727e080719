package com.bravonex.baselib.gridlog

import com.bravonex.baselib.stats.BaseReport

/**
 * Every event built on this class is dropped when reported, so its companion helpers have no
 * effect.
 */
abstract class BaseEvent : BaseReport() {

    // Grid events are not sent: reporting does nothing.
    override fun report() {
    }

    override fun reportImmediately() {
    }
}
