/*
 * Sealed outcome of a font list request; callers branch exhaustively on Success or Error, each
 * tagged with a session id.
 */
package com.bravonex.app.cloud.fontlist

import com.bravonex.app.points.api.ApiException

sealed class FontListResult {
    data class Success(var result: ArrayList<Any>, var archiveUrlPrefix: String?, val sessionId: String, var resultV3: FontsInfo?) : FontListResult()
    data class Error(val errorCode:Int, val errorException: ApiException, val sessionId: String) : FontListResult()
}
