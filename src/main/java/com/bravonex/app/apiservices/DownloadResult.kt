/*
 * Carries a download's success flag and target file path to channel receivers.
 */
package com.bravonex.app.apiservices

data class DownloadResult(val success: Boolean, val filename: String)
