/*
 * Decides whether to offer the video-editor trial dialog and records the user's choice in
 * AppPreferences. checkTrial is the entry point and needs the activity to implement TrialCallback.
 * It asks shouldShowTrial, increments the show count and shows the dialog. The dialog's buttons
 * and cancel report back through TrialCallback. Accepting sets the editor mode to 1, which
 * isTrialPurchased reads.
 */
package com.bravonex.app.videoedit.util

import android.content.Context
import android.content.DialogInterface
import android.os.Process
import android.text.TextUtils
import androidx.fragment.app.FragmentActivity
import com.bravonex.app.R
import com.bravonex.baselib.common.AppVersion
import com.bravonex.baselib.common.DialogUtils
import com.bravonex.baselib.dialogs.DialogTemplate13
import com.bravonex.baselib.prefs.AppPreferences
import com.bravonex.baselib.util.AppPrefUtils
import com.bravonex.baselib.util.MccUtils
import com.bravonex.baselib.util.RemoteConfig

/**
 * 试用辅助类，试用入口时会主动弹出对话框
 * 对于编辑过程中，在使用到滤镜调速功能时弹窗
 */
object TrialHelper {
    interface TrialCallback {
        /**
         * 弹窗用户选择
         * @param useTrial true 使用试用 false 未使用
         */
        fun onTrialChoice(useTrial: Boolean)
    
        /**
         * 用户行为：未选择
         */
        fun onTrialCancelled()
    }
    
    /**
     * The double negation reduces to: dialogs may be shown, and either the video trial is enabled
     * or the user is new.
     */
    fun canShowTrial(): Boolean {
        return !(!DialogUtils.canShowDialog() || !(AppPrefUtils.isVideoTrialEnabled() || AppVersion.isNewUser()))
    }
    
    /**
     * The limit is read from AppPrefUtils on each access, so a changed limit applies to the next
     * check. Example: with a limit of 2, a count of 1 shows the dialog and a count of 2 does not.
     */
    private val trialLimit: Int
        get() = AppPrefUtils.getVideoTrialLimit()
    
    /**
     * 是否可弹窗
     */
    fun shouldShowTrial(): Boolean {
        if (canShowTrial()) {
            val prefs = AppPreferences.getInstance()
            return prefs.videoEditTrialStartDialogShowCount < trialLimit && !isTrialPurchased()
        }
        return false
    }
    
    /**
     * 试用状态判断是否需要收费
     */
    fun isTrialPurchased(): Boolean {
        val prefs = AppPreferences.getInstance()
        // Mode 1 is the value the dialog's positive button writes, so once the trial is accepted
        // shouldShowTrial returns false.
        return prefs.preferenceVideoEditorMode == 1
    }
    
    /**
     * 检查试用权限,并会增加弹出的次数
     */
    @JvmStatic
    fun checkTrial(activity: FragmentActivity): Boolean {
        // An activity that does not implement TrialCallback never gets the dialog, and the call
        // returns false.
        if (activity is TrialCallback) {
            if (shouldShowTrial()) {
                val prefs = AppPreferences.getInstance()
                // The count rises before the dialog is shown, so a dialog that is cancelled or
                // declined still counts toward the limit.
                prefs.videoEditTrialStartDialogShowCount = prefs.videoEditTrialStartDialogShowCount + 1
                val n = prefs.videoEditTrialStartDialogShowCount
                showTrialDialog(activity)
                return true
            }
        }
        return false
    }
    
    /**
     * Title, description and image switch together on
     * RemoteConfig.videoEditorSelectPageTrialPopup. A value of 1 picks the speed resources, and
     * any other value picks the filter ones.
     */
    private fun showTrialDialog(activity: FragmentActivity) {
        DialogTemplate13()
                .setTitle(activity.resources.getString(if (RemoteConfig.videoEditorSelectPageTrialPopup != 1) R.string.video_editor_dialog_title_filter else R.string.video_editor_dialog_title_speed))
                .setDescription(activity.resources.getString(if (RemoteConfig.videoEditorSelectPageTrialPopup != 1) R.string.video_editor_dialog_content_filter else R.string.video_editor_dialog_content_speed))
                .setImageRes(if (RemoteConfig.videoEditorSelectPageTrialPopup != 1) R.drawable.video_editor_dialog_filter else R.drawable.video_editor_dialog_speed)
                .setPositiveButton(activity.resources.getString(R.string.smarttech_info_btn),
                        DialogInterface.OnClickListener { dialog, _ ->
                            val prefs = AppPreferences.getInstance()
                            // Only the positive button writes the mode; the negative button and
                            // cancel leave the preferences unchanged.
                            prefs.preferenceVideoEditorMode = 1
                            dialog?.dismiss()
                            if (activity is TrialCallback) (activity as TrialCallback).onTrialChoice(true)
                        })
                .setNegativeButton(activity.resources.getString(R.string.quite_before_save_skip) , DialogInterface.OnClickListener { dialog, _ ->
                    dialog?.dismiss()
                    if (activity is TrialCallback) (activity as TrialCallback).onTrialChoice(false)
                })
                .setOnShowListener(DialogInterface.OnShowListener { })
                .setOnCancelListener(DialogInterface.OnCancelListener {
                    // Cancelling reports onTrialCancelled instead of onTrialChoice, so the
                    // callback can tell a cancel from a decline.
                    if (activity is TrialCallback) (activity as TrialCallback).onTrialCancelled()
                })
                .showInManager(activity.getSupportFragmentManager(), "trial_start")
    }
    
    /**
     * Returns true only when the current process name, looked up by pid, is non-empty and contains
     * "videoedit". A null context returns false.
     */
    @JvmStatic
    fun isVideoEditProcess(context: Context?): Boolean {
        if (context == null) return false
        val processName = MccUtils.getProcessName(context, Process.myPid())
        return !TextUtils.isEmpty(processName) && processName.contains("videoedit")
    }
}
