/*
 * Keeps Unsplash settings in one companion object: the download folder under external storage,
 * referral and client-id query strings, the page size, and checks for already downloaded files.
 */
package com.bravonex.baselib.unsplash

import android.os.Environment
import java.io.File

class UnsplashConfig {
    companion object {
        val folderName = "unsplash"
        val relativeDownloadDir =  "/gridplusapp/download/$folderName/"
        val absoluteDownloadDir = Environment.getExternalStorageDirectory().absolutePath + relativeDownloadDir
        val utmQuery = "?utm_source=photogridplus&utm_medium=referral"
        /**
         * Starts with "&" so it can follow an existing query; utmQuery starts with "?" for a URL
         * that has none.
         */
        val utmSuffix = "&utm_source=photogridplus&utm_medium=referral"
        val accessKey = "YOUR_UNSPLASH_ACCESS_KEY";
        val clientIdQuery = "?client_id=${accessKey}"
        val pageSize = 20


        var downloadDirCreated: Boolean = false

        /**
         * Creates the folder if it is missing and reports false then, since a new folder cannot
         * hold the file yet.
         */
        fun isDownloaded(targetPath: String): Boolean {
            if (!downloadDirCreated) {
                ensureDownloadDir()
            }
            val folder = File(absoluteDownloadDir)

            if (!folder.exists()) {
                folder.mkdirs()
                return false
            }

            val targetImage = File(targetPath)

            return targetImage.exists()
        }

        /**
         * The directory already ends in a slash, so the id "abc" gives
         * ".../gridplusapp/download/unsplash/abc".
         */
        fun getDownloadPath(unsplashId: String): String {
            return absoluteDownloadDir + unsplashId

        }

        fun ensureDownloadDir() {
            val file =
                File(absoluteDownloadDir)
            if (!file.exists()) {
                downloadDirCreated = file.mkdirs()
            }
        }

    }
}
