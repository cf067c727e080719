/*
 * Copies the old FreeCrop folder from shared external storage into the app's own FreeCrop path,
 * once, guarded by AppSettings.isMaterialMigrated. upgrade launches the work on the IO dispatcher
 * within a main scope, so callers do not block.
 */
package com.bravonex.app.utils

import android.os.Environment
import com.bravonex.baselib.prefs.AppSettings
import com.bravonex.imagelib.ImageLibConfig
import com.bravonex.imagelib.bitmap.BitmapUtils
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object MaterialMigrateUtil : CoroutineScope by MainScope() {

    private fun getFreeCropDirectory() = "${Environment.getExternalStorageDirectory().absolutePath}/roidapp/.FreeCrop/"

    fun upgrade() {
        this.launch(Dispatchers.IO) {
            if (!AppSettings.isMaterialMigrated) {
                // The flag is set before copying, so a copy that fails partway is not retried.
                AppSettings.isMaterialMigrated = true
                MaterialMigrateUtil.migrateFreeCropFiles()
            }
        }
    }

    private fun migrateFreeCropFiles() {
        val freeCropFileFolder = getFreeCropDirectory()
        File(freeCropFileFolder).let { sourceDir ->
            if (!sourceDir.exists()) {
                return
            }
        }
        val outputPath = BitmapUtils.getAppDirectory() + ImageLibConfig.FileStorage.getFreeCropPath()
        val destDirectory = File(outputPath)
        if (!File(destDirectory.parent).exists()) {
            File(destDirectory.parent).mkdirs()
        }

        File(freeCropFileFolder).listFiles()?.forEach {
            val fileName = it.name
            val src = File(freeCropFileFolder, fileName)
            val dest = File(destDirectory, fileName)
            // Each entry is copied with its subfolders, overwriting files of the same name at the
            // destination.
            src.copyRecursively(dest, true)
        }
    }
}
