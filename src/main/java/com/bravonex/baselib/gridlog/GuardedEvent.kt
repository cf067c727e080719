package com.bravonex.baselib.gridlog

import com.bravonex.baselib.stats.BaseReport

/**
 * Unlike BaseEvent, subclasses of this class forward reporting to BaseReport.
 */
abstract class GuardedEvent : BaseReport() {

    // The guard is always true, so the event is always reported.
    override fun report() {
        true.takeIf { it }?.let {
            super.report()
        }
    }

    override fun reportImmediately() {
        true.takeIf { it }?.let {
            super.reportImmediately()
        }
    }

}
