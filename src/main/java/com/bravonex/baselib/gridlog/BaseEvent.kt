package com.bravonex.baselib.gridlog

import com.bravonex.baselib.stats.BaseReport

/**
 * Base of the grid events; they are reported through BaseReport.
 */
abstract class BaseEvent : BaseReport()
