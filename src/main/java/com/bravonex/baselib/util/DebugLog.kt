/*
 * Both methods pass the message unchanged to AppLog.debug, so either one can be used.
 */
package com.bravonex.baselib.util

/** Debug-level messages, through AppLog. */
object DebugLog {
    @JvmStatic
    fun d(message: String) = AppLog.debug(message)

    @JvmStatic
    fun log(message: String) = AppLog.debug(message)
}
