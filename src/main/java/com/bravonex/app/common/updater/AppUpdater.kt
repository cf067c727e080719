/*
 * Checks whether a newer app build exists on the "website" flavor, then drives the update dialog
 * and the download. startCheck fetches update info from CmsCnApiService on the IO dispatcher and
 * stores it in updateInfo. It then switches to the main thread to compare versions and show either
 * the update dialog fragment or a toast. Failures go through showError to an alert dialog.
 * download and isUpdateDownloaded read updateInfo, so a successful check must come first.
 * Downloading is handed to DownloaderBridge, and cancelDownload cancels the scope that every job
 * here runs in.
 */
package com.bravonex.app.common.updater

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.text.TextUtils
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.bravonex.app.BuildConfig
import com.bravonex.app.R
import com.bravonex.app.cmscn.AppUpdateInfo
import com.bravonex.app.cmscn.CmsCnApiService
import com.bravonex.app.download.ErrorCode
import com.bravonex.baselib.common.DialogUtils
import com.bravonex.baselib.common.TheApplication
import com.bravonex.baselib.common.ToastUtils
import com.bravonex.baselib.network.NetworkUtils
import com.bravonex.baselib.util.AppLog
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppUpdater(val activity: AppCompatActivity) : CoroutineScope {

    companion object

    /**
     * True only for the flavor named "website"; startCheck returns at once on any other flavor.
     */
    val isWebsiteChannel: Boolean
        get() = BuildConfig.FLAVOR == "website"

    /**
     * Delegates to the MainScope below, so a plain launch starts on the main dispatcher, and
     * cancelling this context cancels every job started by this instance.
     */
    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext

    private val scope = MainScope()

    /**
     * Kept so that a second startCheck made while a check is still active returns instead of
     * starting a duplicate request.
     */
    private var checkJob: Job? = null

    /**
     * Kept so that a repeated download call while one is active returns early.
     */
    private var downloadJob: Job? = null

    private var dialog: Dialog? = null

    /**
     * Set only by a successful check; while it is null, download sends ERROR_CHECK's code and
     * isUpdateDownloaded returns false.
     */
    private var updateInfo: AppUpdateInfo? = null

    /**
     * Does nothing itself; the AlertDialog closes itself when its positive button is pressed.
     */
    private object DismissClickListener : DialogInterface.OnClickListener {

        override fun onClick(dialog: DialogInterface, which: Int) {
        }
    }

    /**
     * force skips the 24-hour throttle, and showResult enables the toasts. The guards run in
     * order: flavor first, then throttle, then any already-active job.
     */
    fun startCheck(showResult: Boolean, force: Boolean) {
        if (!isWebsiteChannel) {
            return
        }

        if (!force && isCheckedWithinDay()) {
            return
        }

        if (checkJob?.isActive == true) {
            return
        }

        checkJob = launch(Dispatchers.IO) {
            if (!isNetworkAvailable()) {
                showError(
                    ErrorCode.ERROR_NETWORK,
                    activity.getString(R.string.error_network)
                )
                return@launch
            }
            // A response code other than 0, or null data, is treated as a network error below.
            val response = CmsCnApiService.getUpdateInfo()

            val data = response.data

            if (response.code != 0 || data == null) {
                showError(
                    ErrorCode.ERROR_NETWORK,
                    activity.getString(R.string.error_network)
                )
                return@launch
            }

            updateInfo = data

            // Dialogs and toasts touch views, so this part must run on the main thread.
            withContext(Dispatchers.Main) {
                if (isUpdateAvailable(activity, data)) {
                    // An empty url shows a toast only when showResult is set; in every other case
                    // the update dialog opens.
                    if (TextUtils.isEmpty(data.url) && showResult) {
                        ToastUtils.show(activity, "新版本下载链接出错.")
                    } else {
                        showDialog(
                            2,
                            ""
                        )
                    }
                } else {
                    if (showResult) {
                        ToastUtils.show(activity, "已经是最新版本")
                    }
                }
            }
        }
    }


    /**
     * Relays each progress value from the bridge to the caller's channel and stops after the first
     * value of 100 or more.
     */
    fun download(channel: SendChannel<Int>) {
        if (downloadJob?.isActive == true) {
            return
        }

        AppLog.verbose("Start download...")

        downloadJob = launch(Dispatchers.IO) {
            if (updateInfo == null) {
                channel.send(ErrorCode.ERROR_CHECK.code)
            }

            updateInfo?.let {
                // cancelDownload later passes this same instance to removeUpdater.
                DownloaderBridge.download(this@AppUpdater, it.url, it.version, it.md5)
                val flowProgress = DownloaderBridge.flowProgress
                // The loop ends when the progress source closes or a value reaches 100.
                for (progress in flowProgress) {
                    channel.send(progress)
                    if (progress >= 100) {
                        return@launch
                    }
                }
            }
        }
    }

    /**
     * True only when a check has stored info and the bridge reports a ready file for the same url,
     * version and md5.
     */
    fun isUpdateDownloaded(): Boolean {
        var info = updateInfo
        return if (info != null) {
            DownloaderBridge.isDownloadReady(
                info.url,
                info.version,
                info.md5
            )
        } else {
            false
        }
    }

    fun hasCachedApk(): Boolean {
        val context = TheApplication.getAppContext()
        return DownloaderBridge.installDownloadedApk(context)
    }

    /**
     * 86400000 ms is 24 hours. If the saved time was 10 hours ago, 36000000 < 86400000, so
     * non-forced checks are skipped.
     */
    private fun isCheckedWithinDay() =
        System.currentTimeMillis() - DownloaderBridge.getUpdateTime() < 86400000L

    // 2 shows the update dialog, 4 shows an error dialog with the given text
    private fun showDialog(
        msgID: Int,
        des: String
    ) {
        // Only the error AlertDialog is stored in dialog; the update fragment is not dismissed
        // here.
        dialog?.dismiss()
        when (msgID) {
            2 -> {
                val fragment =
                    UpdaterDialogFragment.Factory.create(this)
                DialogUtils.showDialog(
                    activity.supportFragmentManager,
                    fragment,
                    "AppUpdater"
                )
                // The throttle window starts when the update dialog is shown, not when a check
                // finishes.
                DownloaderBridge.saveUpdateTime()
            }
            4 -> {
                dialog = AlertDialog.Builder(activity)
                    .setTitle(R.string.error_name)
                    .setMessage(des)
                    .setPositiveButton(R.string.confirm, DismissClickListener)
                    .create()

                // Showing a dialog on a finishing activity can fail with a window token error, so
                // it is only created in that case.
                if (!activity.isFinishing) {
                    dialog?.show()
                }
            }
        }
    }

    private fun isNetworkAvailable(): Boolean {
        return NetworkUtils.isNetworkAvailable()
    }

    /**
     * Compares both versions as Floats. For example, local "1.2" against remote "1.3" returns
     * true. A null version name or an unparsable string is caught and gives false.
     */
    private fun isUpdateAvailable(context: Context, info: AppUpdateInfo): Boolean {
        val versionName = DialogUtils.getVersionName(context)
        try {
            val localVersion = versionName!!.toFloat()
            if (localVersion < info.version.toFloat()) {
                return true
            }
        } catch (ignore: Exception) {
        }
        return false
    }

    /**
     * Picks the message text from errCode, then shows the error dialog on the main thread.
     */
    private suspend fun showError(errCode: ErrorCode, msg: String) {
        val error = when (errCode) {
            ErrorCode.ERROR_NETWORK -> activity.getString(R.string.error_network)
            ErrorCode.ERROR_CHECK -> activity.getString(R.string.error_check)
            ErrorCode.ERROR_DOWNLOAD, ErrorCode.ERROR_CANCEL -> activity.getString(R.string.error_download)
            ErrorCode.ERROR_MD5 -> activity.getString(R.string.error_md5)
            ErrorCode.ERROR_USB -> activity.getString(R.string.error_usb)
        }
        withContext(Dispatchers.Main) {
            showDialog(4, error)
        }
    }

    /**
     * Cancelling the shared context ends both the check and the download jobs; any exception is
     * swallowed.
     */
    fun cancelDownload() {
        try {
            DownloaderBridge.removeUpdater(this)
            coroutineContext.cancel(CancellationException("User cancel"))
        } catch (ignored: Exception) {
        }
    }
}
