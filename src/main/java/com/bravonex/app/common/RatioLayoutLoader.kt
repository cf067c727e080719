/*
 * Supplies the lazy ratioLayout value once. It parses the gridsLayouts/ratioLayout asset as a
 * single JSON object with Gson. On any exception it prints the stack trace and returns an empty
 * JsonObject instead of propagating the error.
 */
package com.bravonex.app.common

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.bravonex.baselib.common.TheApplication
import com.bravonex.baselib.common.openAsset
import java.io.BufferedReader
import java.io.InputStreamReader

object RatioLayoutLoader : () -> JsonObject {
    override fun invoke(): JsonObject {
        return loadRatioLayout()
    }

    private fun loadRatioLayout(): JsonObject {
        try {
            val inputStream = openAsset(TheApplication.getAppContext(), "gridsLayouts/ratioLayout")
            val inputStreamReader = InputStreamReader(inputStream, Charsets.UTF_8)
            return Gson().fromJson(
                BufferedReader(inputStreamReader),
                JsonObject::class.java
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return JsonObject()
    }

}
