/*
 * Decides whether to show an update dialog: only when remote config enables the check, the dialog
 * was not already shown for the installed version name, and the cloud version is newer.
 */
package com.bravonex.app.utils

import android.content.Context
import com.bravonex.baselib.common.DialogUtils
import com.bravonex.baselib.prefs.AppPreferences
import com.bravonex.baselib.util.RemoteConfig

object VersionChecker {
    fun shouldShowUpdate(context: Context): Boolean{
        if (!RemoteConfig.isUpdateDialogCheckEnabled){
            return false
        }
        val version = DialogUtils.getVersionName(context)
        if (version == AppPreferences.getInstance().updateDialogShowedVersion) {
            return false
        }
        val cloudVersion = RemoteConfig.appUpdateCloudVersion
        return try {
            // Versions compare segment by segment as integers; a name that fails to parse
            // returns false.
            isOlderVersion(version, cloudVersion)
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Missing segments count as zero, so 1.2 against 1.2.1 is older, while 1.10 against 1.9 is
     * not, since 10 is greater than 9.
     */
    private fun isOlderVersion(current: String, remote: String): Boolean {
        val a = current.trim().split(".").map { it.trim().toInt() }
        val b = remote.trim().split(".").map { it.trim().toInt() }
        for (i in 0 until maxOf(a.size, b.size)) {
            val x = a.getOrElse(i) { 0 }
            val y = b.getOrElse(i) { 0 }
            if (x != y) return x < y
        }
        return false
    }
}
