/*
 * Writes log lines to dated files through XLog and appends network details and a resolved host
 * address to each message passed to writeLog. The object's initializer configures XLog once from
 * StoragePaths.fileLogPath(). It clears the enabled flag if that path is empty or setup throws,
 * and later writeLog calls then return at once. writeLog checks storage permission and creates the
 * log folder if it is missing. It then launches the write on the IO dispatcher inside the object's
 * MainScope, so it returns before the line is written. latestLogFile reads the same directory to
 * pick one file.
 */
package com.bravonex.baselib.filelog

import android.content.Context
import android.net.ConnectivityManager
import android.os.Build
import android.text.TextUtils
import com.elvishew.xlog.LogConfiguration
import com.elvishew.xlog.XLog
import com.elvishew.xlog.printer.file.FilePrinter
import com.elvishew.xlog.printer.file.backup.FileSizeBackupStrategy
import com.elvishew.xlog.printer.file.clean.FileLastModifiedCleanStrategy
import com.elvishew.xlog.printer.file.naming.DateFileNameGenerator
import com.bravonex.baselib.common.TheApplication
import com.bravonex.baselib.permission.PermissionUtils
import com.bravonex.baselib.util.AppLog
import com.bravonex.baselib.util.CrashlyticsUtils
import java.io.File
import java.net.InetAddress
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

object FileLogger : CoroutineScope by MainScope() {

    /**
     * Only the initializer changes this, and only to false, so after a failed setup writeLog stays
     * a no-op for as long as the process runs.
     */
    private var enabled: Boolean = true

    init {
        try {
            AppLog.verbose("IOUtils.getFileLogPath() = ${StoragePaths.fileLogPath()}")
            if (!TextUtils.isEmpty(StoragePaths.fileLogPath())) {
                // logLevel(3) with tag applog. Files are named by date, a backup is made once a
                // file reaches 20L * 1024 * 1024 = 20,971,520 bytes, and files not modified for 7
                // days are cleaned.
                XLog.init(
                    LogConfiguration.Builder().logLevel(3).tag("applog").enableThreadInfo().enableStackTrace(20).enableBorder().build(),
                    FilePrinter.Builder(StoragePaths.fileLogPath())
                        .fileNameGenerator(DateFileNameGenerator())
                        .backupStrategy(FileSizeBackupStrategy(20L * 1024 * 1024))
                        .cleanStrategy(FileLastModifiedCleanStrategy(TimeUnit.DAYS.toMillis(7)))
                        .build()
                )
            } else {
                enabled = false
                AppLog.verbose("FileLogger init failed #1")
            }
        } catch (ex: Exception) {
            CrashlyticsUtils.logException(ex)
            AppLog.verbose("FileLogger init failed #2")
            enabled = false
        }
    }

    fun flush() {
    }

    fun writeLog(outputLog: String?) {
        if (!enabled) return
        if (!PermissionUtils.hasStoragePermission(TheApplication.getAppContext())) return

        val fileLogPath = File(StoragePaths.fileLogPath())
        // The mkdirs result is only recorded, and the write is launched whether or not the folder
        // could be created.
        if (!fileLogPath.exists()) {
            CrashlyticsUtils.log("FileLogger, create folder before writing log, result = ${fileLogPath.mkdirs()}")
        }
        try {
            // The outer try only covers launching the coroutine. Exceptions raised while the line
            // is built or written happen on the IO thread and reach the inner catch, which logs
            // only the exception message.
            launch(Dispatchers.IO) {
                try {
                    // The helpers do blocking work, including a DNS lookup, which is why this runs
                    // on Dispatchers.IO. The extra text follows the message with no separator, and
                    // a null outputLog is concatenated as "null".
                    XLog.d(outputLog + describeNetwork() + getServerIp())
                } catch (ex: Exception) {
                    XLog.d(ex.message)
                }
            }
        } catch (ex: Exception) {
            CrashlyticsUtils.log("FileLogger, writing failed")
            CrashlyticsUtils.logException(ex)
        }
    }

    fun latestLogFile(): File? {
        val logRoot = File(StoragePaths.fileLogPath())
        val logDir = if (logRoot.exists() && logRoot.isDirectory) {
            logRoot
        } else {
            null
        }
        // Returns null if the path is missing, is not a directory, or listFiles gives null or no
        // entries. maxOrNull compares File objects by path, so the file whose name sorts last
        // wins, not the one modified most recently.
        return logDir?.listFiles()?.maxOrNull()
    }

    /**
     * Resolves one fixed host name. If lookup throws or hostAddress is null, the placeholder text
     * is returned instead.
     */
    private fun getServerIp(): String {
        var ip = "NO IP ADDRESS : cdn.service.example"
        try {
            val address: InetAddress = InetAddress.getByName("cdn.service.example")
            ip = address.hostAddress ?: ip
        } catch (ex: Exception) {
            XLog.d(ex.message)
            ex.printStackTrace()
        }
        return ip
    }

    /**
     * Adds the proxy host and port (or " no proxy") only on API 23 and later, then extraInfo and
     * subtypeName of the active network. On older APIs with no active network the result is an
     * empty string.
     */
    private fun describeNetwork(): String {
        val sb = StringBuilder()
        val connectivityManager =
            TheApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val proxyInfo = connectivityManager.defaultProxy
            if (null != proxyInfo) {
                sb.append("proxy host = ${proxyInfo.host}, port = ${proxyInfo.port}\n")
            } else {
                sb.append(" no proxy\n")
            }
        }

        val networkInfo = connectivityManager.activeNetworkInfo
        if (null != networkInfo) {
            sb.append("activeNetworkInfo.extraInfo = ${networkInfo.extraInfo}\n")
            sb.append("activeNetworkInfo.subtypeName = ${networkInfo.subtypeName}\n")
        }
        return sb.toString()
    }
}
