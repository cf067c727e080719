/*
 * Fetches an update APK through the system DownloadManager into the app's external files folder,
 * or into internal files when that folder is absent, keyed by version and checked by MD5. download
 * reuses a file that already matches. Otherwise it drops any earlier download, enqueues a new one,
 * stores the version and MD5 in shared preferences, and polls the row every half second on an IO
 * coroutine, sending progress to the conflated flowProgress. installDownloadedApk later reads
 * those preferences to hand the checked file to the installer. Callers register as updaters, and
 * the download is cancelled when the last one leaves.
 */
package com.bravonex.app.common.updater

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.bravonex.app.download.ErrorCode
import com.bravonex.baselib.common.TheApplication
import com.bravonex.cloudlib.common.UriUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.io.File
import java.security.MessageDigest

/**
 * Downloads a new APK with the system DownloadManager and reports its progress (0..100, or a
 * negative ErrorCode) on flowProgress.
 */
object DownloaderBridge {
    private const val PREFS = "app_updater"
    private const val KEY_UPDATE_TIME = "update_time"
    private const val KEY_APK_VERSION = "apk_version"
    private const val KEY_APK_MD5 = "apk_md5"

    /**
     * Conflated, so a reader sees only the newest value and trySend never suspends the poller.
     */
    val flowProgress = Channel<Int>(Channel.CONFLATED)
    private val updaters = HashSet<AppUpdater>()
    /**
     * -1 means no download is tracked; the poll loop ends once this value changes.
     */
    private var downloadId = -1L

    private val prefs get() = TheApplication.getAppContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * One file name per version, e.g. version 2.1 gives update_2.1.apk, so downloads of different
     * versions don't share a file.
     */
    private fun apkFile(version: String): File =
            File(TheApplication.getAppContext().getExternalFilesDir(null) ?: TheApplication.getAppContext().filesDir,
                    "update_$version.apk")

    fun download(updater: AppUpdater, url: String, version: String, md5: String) {
        updaters.add(updater)
        if (isDownloadReady(url, version, md5)) {
            flowProgress.trySend(100)
            return
        }
        val context = TheApplication.getAppContext()
        val manager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val file = apkFile(version)
        // Only one download is tracked: the earlier one is removed from DownloadManager, and any
        // stale or partial file of this version is deleted before the new request.
        if (downloadId != -1L) manager.remove(downloadId)
        file.delete()
        downloadId = manager.enqueue(DownloadManager.Request(Uri.parse(url)).setDestinationUri(Uri.fromFile(file)))
        // Written after enqueue, so installDownloadedApk checks against the version and MD5 of the
        // latest request.
        prefs.edit().putString(KEY_APK_VERSION, version).putString(KEY_APK_MD5, md5).apply()
        // Captured so the loop stops quietly once a later download or removeUpdater replaces
        // downloadId.
        val id = downloadId
        CoroutineScope(Dispatchers.IO).launch {
            while (id == downloadId) {
                val row = DownloadCursor.queryById(manager, id)
                when (row.status) {
                    DownloadManager.STATUS_SUCCESSFUL -> {
                        // A finished file is hashed again; one that completes with a mismatching
                        // MD5 reports ERROR_MD5 instead of 100.
                        flowProgress.trySend(if (isDownloadReady(url, version, md5)) 100 else ErrorCode.ERROR_MD5.code)
                        return@launch
                    }
                    DownloadManager.STATUS_FAILED -> {
                        flowProgress.trySend(ErrorCode.ERROR_DOWNLOAD.code)
                        return@launch
                    }
                    else -> flowProgress.trySend(row.progress)
                }
                // Other statuses send row.progress and wait 500 ms before the next query.
                delay(500)
            }
        }
    }

    /** True when the APK of this version is already downloaded whole (its MD5 matches). */
    fun isDownloadReady(url: String, version: String, md5: String): Boolean {
        val file = apkFile(version)
        // The comparison ignores case, so an uppercase MD5 still matches the lowercase digest from
        // md5Of.
        return file.isFile && md5Of(file).equals(md5, ignoreCase = true)
    }

    /** Opens the installer for the last downloaded APK; false when there is none. */
    fun installDownloadedApk(context: Context): Boolean {
        val version = prefs.getString(KEY_APK_VERSION, null) ?: return false
        val md5 = prefs.getString(KEY_APK_MD5, null) ?: return false
        val file = apkFile(version)
        // Hashed again here, so a file changed or removed since the download gives false instead
        // of opening the installer.
        if (!file.isFile || !md5Of(file).equals(md5, ignoreCase = true)) return false
        val intent = Intent(Intent.ACTION_VIEW)
                .setDataAndType(UriUtils.getUriForFile(file), "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // FLAG_ACTIVITY_NEW_TASK lets a non-activity context start the installer, and the read
        // grant lets it open the content URI.
        context.startActivity(intent)
        return true
    }

    /**
     * 0 until saveUpdateTime has run; the value is wall-clock milliseconds.
     */
    fun getUpdateTime(): Long = prefs.getLong(KEY_UPDATE_TIME, 0L)

    fun saveUpdateTime() {
        prefs.edit().putLong(KEY_UPDATE_TIME, System.currentTimeMillis()).apply()
    }

    /** The download goes on while some updater still waits for it. */
    fun removeUpdater(updater: AppUpdater) {
        updaters.remove(updater)
        // Cancels only when no updater remains; resetting downloadId also ends the poll loop on
        // its next pass, with no final progress sent.
        if (updaters.isEmpty() && downloadId != -1L) {
            val manager = TheApplication.getAppContext().getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            manager.remove(downloadId)
            downloadId = -1L
        }
    }

    private fun md5Of(file: File): String {
        val digest = MessageDigest.getInstance("MD5")
        file.inputStream().use { input ->
            val buffer = ByteArray(8192)
            while (true) {
                val n = input.read(buffer)
                if (n < 0) break
                digest.update(buffer, 0, n)
            }
        }
        // Each byte becomes two lowercase hex digits, e.g. 0x0f gives "0f", so the 16-byte digest
        // gives 32 characters.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
