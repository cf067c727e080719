/*
 * Shows a full-screen update prompt that asks the user to update, then downloads the update and
 * shows its progress. The download button checks storage permission and then swaps the prompt card
 * for the download card. It passes a channel to AppUpdater.download and reads progress values from
 * that channel, which move the bar and its percentage label. Tapping the background, pressing
 * cancel or leaving the screen closes the dialog and calls the updater's cancelDownload.
 */
package com.bravonex.app.common.updater

import android.Manifest
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.bravonex.app.R
import com.bravonex.baselib.permission.PermissionRequester
import com.bravonex.baselib.permission.PermissionUtils
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

class UpdaterDialogFragment() : DialogFragment(), CoroutineScope {
    // Set by create(); a prompt the system rebuilds after its screen was saved has none.
    private lateinit var updater: AppUpdater
    /**
     * Provides this fragment's coroutineContext on the main dispatcher. The coroutines below run
     * in the updater's scope instead.
     */
    private val scope = MainScope()
    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext

    companion object Factory {
        /**
         * This is the only place an updater gets attached. The system recreates fragments through
         * the no-argument constructor, so a recreated one has none.
         */
        fun create(updater: AppUpdater): UpdaterDialogFragment = UpdaterDialogFragment().also { it.updater = updater }
    }

    private lateinit var titleTextView: TextView
    private lateinit var contentTextView: TextView
    private lateinit var downloadButton: Button
    private lateinit var cancelButton: Button
    private lateinit var updateVersionCardLayout: View
    private lateinit var downloadCardLayout: View
    private lateinit var progressBar: ProgressBar
    private lateinit var progressTextView: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // No frame and a full-screen style, so the root layout covers the screen and receives taps
        // outside the cards.
        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen)
        // A rebuilt prompt has lost the update it offered, so it closes as leaving the screen does.
        if (!::updater.isInitialized) dismissAllowingStateLoss()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootLayout = inflater.inflate(R.layout.fragment_update_dialog_new, container, false)
        // A tap outside the cards closes the dialog and cancels the download.
        rootLayout.setOnClickListener {
            dismissDialog()
        }
        updateVersionCardLayout = rootLayout.findViewById(R.id.card_layout)
        downloadCardLayout = rootLayout.findViewById(R.id.card_layout_download)
        // A clickable child consumes the tap, so taps inside a card never reach the root's dismiss
        // listener.
        updateVersionCardLayout.setOnClickListener(NoOpClickListenerOne)
        downloadCardLayout.setOnClickListener(NoOpClickListenerTwo)
        progressBar = rootLayout.findViewById(R.id.progressBar3)
        titleTextView = rootLayout.findViewById(R.id.title_textView)
        contentTextView = rootLayout.findViewById(R.id.content_textView)
        downloadButton = rootLayout.findViewById(R.id.download_button)
        cancelButton = rootLayout.findViewById(R.id.cancel_button)
        progressTextView = rootLayout.findViewById(R.id.content_textView_progress)
        // The dialog starts on the prompt card, and startDownload swaps the cards.
        updateVersionCardLayout.visibility = View.VISIBLE
        downloadCardLayout.visibility = View.GONE
        downloadButton.setOnClickListener {
            requestPermissionAndDownload()
        }
        cancelButton.setOnClickListener {
            dismissDialog()
        }
        updateProgress(10)
        return rootLayout
    }

    override fun onResume() {
        super.onResume()
        // 回到当前页面并且已经下载了apk，检查是否需要安装
        if (downloadCardLayout.visibility == View.VISIBLE) {
            updater.launch {
                if (updater.isUpdateDownloaded()) {
                    updater.hasCachedApk()
                }
            }
        }
    }

    override fun onStop() {
        super.onStop()
        dismissDialog()
    }

    private fun dismissDialog() {
        // Allowing state loss lets dismissal also run after the state is saved, as it is when
        // called from onStop.
        dismissAllowingStateLoss()
        updater.cancelDownload()
    }

    private fun requestPermissionAndDownload() {
        // If storage permission is missing, the code requests it and starts on grant. A permanent
        // denial shows a settings dialog, and the rationale callback does nothing.
        if (PermissionUtils.hasStoragePermission(activity)) {
            startDownload()
        } else {
            PermissionRequester(activity, R.string.permission_store_dialog_hint).requestPermissions(
                    object : PermissionRequester.PermissionCallback {
                        override fun onPermissionGranted() {
                            startDownload()
                        }

                        override fun onShowRequestPermissionRationale() {
                        }

                        override fun onDeniedNeverAsk() {
                            PermissionUtils.showStoragePermissionDialog(this@UpdaterDialogFragment)
                        }

                    },
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
    }

    private fun startDownload() {
        updateVersionCardLayout.visibility = View.GONE
        downloadCardLayout.visibility = View.VISIBLE
        // A rendezvous channel: each value the updater sends waits until the loop below receives
        // it.
        val progressChannel = Channel<Int>()
        updater.download(progressChannel)
        // Show every valid progress value the updater reports
        updater.launch {
            // This loop ends only when the updater closes the channel.
            for (progress in progressChannel) {
                // Values outside 0..100 are dropped here.
                if (progress in 0..100) {
                    updateProgress(progress)
                }
            }
        }
    }

    private fun updateProgress(progress: Int) {
        // Values are clamped to 10..100, so for example 5 becomes 10 and 55 stays 55.
        val newProgress = if (progress < 10) 10 else if (progress > 100) 100 else progress
        progressBar.progress = newProgress
        // 百分比微调
        progressTextView.text = "${newProgress}%"
        // The label's right edge sits 13 px left of the filled end. For a 400 px bar at 50%, the
        // filled end is at 200, so a 60 px label gets translationX 200 − 60 − 13 = 127.
        val marginTextView = 13
        val maxWidth = progressBar.width.toFloat()
        val translationX = (maxWidth / 100.0 * newProgress).toFloat()
        progressTextView.translationX = translationX - progressTextView.width - marginTextView
        // This checks the unclamped value, so only exactly 100 can close the dialog, and only when
        // a cached APK is reported.
        if (progress == 100) {
            if (updater.hasCachedApk()) {
                dismissDialog()
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
