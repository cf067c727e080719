package com.bravonex.app.download

/**
 * Why an update check or download failed. The codes are negative so they never look like a
 * download progress (0..100) on the same channel.
 */
enum class ErrorCode(val code: Int) {
    ERROR_NETWORK(-1),
    ERROR_CHECK(-2),
    ERROR_DOWNLOAD(-3),
    ERROR_CANCEL(-4),
    ERROR_MD5(-5),
    ERROR_USB(-6)
}
