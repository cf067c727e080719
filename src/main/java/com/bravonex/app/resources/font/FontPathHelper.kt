/*
 * Builds a font's on-disk folder path and checks whether that folder holds every expected archive
 * entry, returning the status codes listed on checkArchiveState.
 */
package com.bravonex.app.resources.font

import com.bravonex.app.release.FontManager
import com.bravonex.baselib.resources.ResourceFileUtils
import java.io.File

class FontPathHelper {
    companion object {
        fun getArchivePath(info: FontResourceInfo): String {
            return FontManager.getFontDir() + File.separator + info.folderName
        }

        // 1: no directory, 2: every entry present, 5: an entry is missing
        fun checkArchiveState(versionCode: Int, archivePath: String, elements: Array<String>): Int {
            val file = File(archivePath)
            // A missing path or a plain file both give 1, and an empty elements array gives 2 for
            // any existing directory.
            if (file.isDirectory) {
                for (item in elements) {
                    if (!ResourceFileUtils.fileExists(archivePath, item)) {
                        return 5
                    }
                }
                return 2
            }
            return 1
        }
    }
}
