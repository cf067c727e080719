/*
 * Sealed outcome of the V3 font list request, like FontListResult but Success holds typed
 * FontResourceInfo entries in read-only fields.
 */
package com.bravonex.app.cloud.fontlist

import com.bravonex.app.points.api.ApiException
import com.bravonex.app.resources.font.FontResourceInfo

sealed class FontListV3Result {
    data class Success(val fontList: List<FontResourceInfo>, val sessionId: String, val resultV3: FontsInfo?) : FontListV3Result()
    data class Error(val errorCode:Int, val errorException: ApiException, val sessionId: String) : FontListV3Result()
}
