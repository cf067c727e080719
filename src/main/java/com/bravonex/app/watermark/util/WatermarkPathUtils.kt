/*
 * Builds the watermark folder path under the app's private files directory, creates the folder on
 * every read, and ends the path with a separator.
 */
package com.bravonex.app.watermark.util

import com.bravonex.baselib.common.TheApplication
import java.io.File

/** Where the watermark images (logos the user picked, the bundled default logo) are kept. */
object WatermarkPathUtils {
    val baseDir: String
        get() = File(TheApplication.getAppContext().filesDir, "watermark").apply { mkdirs() }.absolutePath + File.separator
}
