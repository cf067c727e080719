/*
 * Declares a callback that receives a single string result through onResult.
 */
package com.bravonex.app.cloud

interface FontDownloadListener {
    fun onResult(result: String)
}
