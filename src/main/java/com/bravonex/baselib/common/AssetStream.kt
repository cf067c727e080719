/*
 * Opens a file from the app's packaged assets, returning null instead of throwing on any failure.
 */
package com.bravonex.baselib.common

import android.content.Context
import java.io.InputStream

fun openAsset(context: Context, path: String): InputStream? {
    return try {
        context.assets.open(path)
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }
}
