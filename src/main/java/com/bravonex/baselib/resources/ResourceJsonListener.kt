/*
 * Receives a JSON result, flagged by whether it came from cache and whether that cache is valid.
 */
package com.bravonex.baselib.resources

import org.json.JSONObject

interface ResourceJsonListener {

    fun onResult(json: JSONObject?, isFromCache: Boolean, isCacheValid: Boolean, flag: Int)
}
