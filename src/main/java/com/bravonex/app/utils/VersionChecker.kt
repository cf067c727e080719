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
        // Once shown for the installed version, the dialog is not offered again for it.
        if (version == AppPreferences.getInstance().updateDialogShowedVersion) {
            return false
        }
        val cloud_version = RemoteConfig.appUpdateCloudVersion
        return try {
            // Versions compare as floats, so a name with more than one dot fails to parse and
            // returns false.
            version.toFloat() < cloud_version.toFloat()
        } catch (e: Exception) {
            false
        }
    }
}
