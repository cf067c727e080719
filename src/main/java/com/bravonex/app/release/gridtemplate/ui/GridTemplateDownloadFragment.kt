package com.bravonex.app.release.gridtemplate.ui

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProviders
import com.google.gson.Gson
import com.bravonex.app.R
import com.bravonex.app.apiservices.DownloadFileRepository
import com.bravonex.app.apiservices.DownloadResult
import com.bravonex.app.release.StickerLoadingDialog
import com.bravonex.app.release.gridtemplate.GridTemplateLaunchInfo
import com.bravonex.app.release.gridtemplate.GridTemplateResult
import com.bravonex.app.release.gridtemplate.viewmodel.GridTemplateModel
import com.bravonex.baselib.common.DialogUtils
import com.bravonex.baselib.filelog.StoragePaths
import com.bravonex.baselib.gridlog.SocialTemplateReport
import com.bravonex.baselib.support.DigestHelper
import com.bravonex.baselib.support.HashAlgorithm
import com.bravonex.baselib.util.AppLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import java.io.File
import kotlin.coroutines.CoroutineContext

class GridTemplateDownloadFragment : Fragment(), CoroutineScope {

    /**
     * These channels are unbounded, so the downloader and decoder can send without suspending. The
     * loops in onCreate and decodeTemplate consume them.
     */
    private lateinit var downloadChannel: Channel<DownloadResult>
    private lateinit var decodeChannel: Channel<GridTemplateResult>

    private var viewModel: GridTemplateViewModel? = null

    private lateinit var session: String
    private var loadingDialog: LoadingDialog? = null
    private var launchInfo: GridTemplateLaunchInfo? = null

    private var darkStyle: Boolean = false

    private val job = Job()
    override val coroutineContext: CoroutineContext = Dispatchers.Main.immediate + job

    private val templateDecoder = GridTemplateModel()

    companion object {
        fun newInstance(gridTemplateLaunchInfo: GridTemplateLaunchInfo,
                        session: String, darkStyle: Boolean): GridTemplateDownloadFragment {
            // The launch info travels as a JSON string under DOWNLOAD_URI, and onCreate parses it
            // back.
            return GridTemplateDownloadFragment().also { fragment ->
                val bundle = Bundle()
                bundle.putString("DOWNLOAD_URI", Gson().toJson(gridTemplateLaunchInfo))
                bundle.putString("DOWNLOAD_SESSION", session)
                bundle.putBoolean("DARK_STYLE", darkStyle)
                fragment.arguments = bundle
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        downloadChannel = Channel(Channel.UNLIMITED)
        decodeChannel = Channel(Channel.UNLIMITED)

        // A parse failure is swallowed, leaving launchInfo null, which then takes the empty-URL
        // branch below.
        try {
            val gson = Gson()
            launchInfo = gson.fromJson(arguments?.getString("DOWNLOAD_URI"),
                    GridTemplateLaunchInfo::class.java)
        } catch (e: Exception) {
        }

        session = arguments?.getString("DOWNLOAD_SESSION") ?: ""
        darkStyle = arguments?.getBoolean("DARK_STYLE", false)!!

        // With no package URL, status 2 is posted and the fragment removes itself without
        // launching a coroutine.
        val uri = if (launchInfo?.pkgUrl.isNullOrEmpty()) {
            viewModel?.templateSelection?.value = Triple(session, 2, null)
            dismissAndClose()
            return
        } else {
            launchInfo?.pkgUrl
        }

        launch {

            showLoading(true)
            if (uri!!.startsWith("file://")) {
                decodeTemplate(uri.replace("file://", "/"), launchInfo?.appVersion)
            } else {
                startDownload(uri, launchInfo?.fileName)
            }

            // This loop suspends for each download result until dismissAndClose cancels the
            // channel. A failed download posts status 101.
            for (data in downloadChannel) {
                AppLog.warn("download result $data")
                if (data.success) {
                    decodeTemplate(data.filename, launchInfo?.appVersion)
                } else {
                    viewModel?.templateSelection?.value = Triple(session, 101, null)
                    dismissAndClose()
                }
            }
        }
    }

    /**
     * In the light style, at most one dialog is shown: once loadingDialog is set, later calls such
     * as the one in startDownload return at once. The dark style keeps no reference to its dialog.
     */
    private fun showLoading(downloading: Boolean) {
        if (loadingDialog != null) {
            return
        }

        if (darkStyle) {
            DialogUtils.showDialog(childFragmentManager,
                    StickerLoadingDialog(), tag)
        } else {
            loadingDialog = LoadingDialog()
                    .apply {
                        listener = createCancelListener()
                        setDeleting(!downloading)
                    }
            DialogUtils.showDialog(childFragmentManager,
                    loadingDialog!!, tag)
        }
    }

    private fun createCancelListener(): DialogInterface.OnClickListener {
        // Cancelling from the dialog posts status 135, sends a report and closes, like any other
        // outcome.
        return DialogInterface.OnClickListener { _, _ ->
            viewModel?.templateSelection?.value = Triple(session, 135, null)
            SocialTemplateReport.report(2.toByte(), launchInfo?.fileName,
                    4.toByte())
            dismissAndClose()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Because the view model is scoped to the activity, the host activity sees
        // templateSelection. onAttach runs before onCreate, so viewModel is already set when
        // onCreate posts.
        if (context is FragmentActivity) {
            viewModel = ViewModelProviders.of(context).get(GridTemplateViewModel::class.java)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.smart_tech_generation_layout, container, false)
    }

    override fun onDestroy() {
        AppLog.warn("onDestroy")
        super.onDestroy()
        job.cancel()
    }

    private suspend fun startDownload(uri: String, filename: String?) {
        AppLog.warn("startDownload from $uri")
        val fileDownloader = DownloadFileRepository()
        // The path is the default directory plus the file name. If the name is null or empty, the
        // MD5 hash of the URI is used instead, so the same URI always maps to the same file.
        val fullDir =
                StoragePaths.defaultDirectory() + File.separator + (if (filename.isNullOrEmpty()) {
                    DigestHelper.hashString(uri,
                            HashAlgorithm.Md5)
                } else {
                    filename
                })
        val downloadFile = File(fullDir)
        // An existing file counts as downloaded: a success result is queued and decoding starts at
        // once.
        if (!downloadFile.exists()) {
            showLoading(downloading = false)
            fileDownloader.getFile(uri, fullDir, downloadChannel)
        } else {
            downloadChannel.send(DownloadResult(true, fullDir))
            decodeTemplate(fullDir, launchInfo?.appVersion)
        }
    }

    private suspend fun decodeTemplate(filename: String, version: String?) {
        AppLog.warn("startDownload")
        // Results arrive on decodeChannel. Success posts status 0 with its decoder, Failure posts
        // its own error code, and any other result is ignored.
        templateDecoder.loadGridTemplate(this.context!!, filename, decodeChannel, version)

        for (data in decodeChannel) {
            AppLog.warn("decodeTemplate result $data")
            when (data) {
                is GridTemplateResult.Success -> {
                    viewModel?.templateSelection?.value =
                            Triple(session, 0, data.gridTemplateDecoder)
                    dismissAndClose()
                }
                is GridTemplateResult.Failure -> {
                    viewModel?.templateSelection?.value =
                            Triple(session, data.errorCode, null)
                    dismissAndClose()
                }
                else -> {}
            }
        }
    }

    private fun dismissAndClose() {
        // Cancelling both channels ends the receive loops in onCreate and decodeTemplate.
        downloadChannel.cancel()
        decodeChannel.cancel()

        activity?.let {
            if (!it.isFinishing) {
                // commitAllowingStateLoss lets the removal go through even after the activity has
                // saved its state. A finishing activity is left alone.
                it.supportFragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
