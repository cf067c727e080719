/*
 * Reads a JSON file named data under a package directory, parses it with Gson into one
 * CustomGridLayout, and returns it in a list after giving each of its custom layouts a full mask
 * file path. A read failure is logged and gives an empty string; a parse failure is logged and
 * gives null.
 */
package com.bravonex.app.utils

import android.content.Context
import com.google.gson.Gson
import com.bravonex.app.release.gridtemplate.config.CustomGridLayout
import com.bravonex.baselib.util.AppLog
import java.io.BufferedInputStream
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream

class CustomGridLayoutLoader {
    companion object {

        @JvmStatic
        fun loadCustomGridLayout(context: Context, packagePath: String): ArrayList<CustomGridLayout>? {
            try {
                val data = readFileToString("$packagePath/data")
                if (data != null) {
                    AppLog.warn("loadCustomGridLayoutInternal parse CustomGridLayout")
                    val customGridLayouts = arrayListOf<CustomGridLayout>()
                    // The file holds one layout object, so the list has at most one entry; a null
                    // parse result leaves it empty.
                    val customGridLayout = Gson().fromJson(data, CustomGridLayout::class.java)
                    if (customGridLayout != null) {
                        customGridLayouts.add(customGridLayout)
                    }
                    customGridLayouts.forEach { g ->
                        g?.let {
                            // Each mask path joins the package path, the layout's path and the
                            // mask name, so /p, grid1 and m.png give /p/grid1/m.png.
                            it.customLayout?.forEach { c ->
                                c.extraInfo = "$packagePath/${g.path}/${c.mask}"
                            }
                        }
                    }

                    return customGridLayouts
                }
            } catch (e: Exception) {
                AppLog.warn("loadCustomGridLayoutInternal parse ex $e")
                return null
            }
            return null
        }

        private fun readFileToString(filePath: String): String {
            var buffer = ""
            var inputStream: InputStream? = null
            try {
                inputStream = BufferedInputStream(FileInputStream(filePath))
                buffer = String(inputStream.readBytes())
            } catch (e: Exception) {
                AppLog.warn("readFileToString ex $e: $filePath")
                e.printStackTrace()
            } finally {
                // Closing in finally releases the file handle even when reading throws.
                closeStream(inputStream)
            }
            return buffer
        }

        private fun closeStream(inputStream: InputStream?) {
            try {
                inputStream?.close()
            } catch (ignore: IOException) {
            }
        }
    }
}
