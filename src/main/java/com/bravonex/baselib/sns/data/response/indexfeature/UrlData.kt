/*
 * Holds a banner's link data; startIntent is its only behaviour.
 */
package com.bravonex.baselib.sns.data.response.indexfeature

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.google.gson.annotations.SerializedName

/** A banner's link: the url to view, in the named app when that app is installed. */
class UrlData {
    @SerializedName("url") var url: String? = null
    @SerializedName("package") var packageName: String? = null

    fun startIntent(context: Context) {
        // Without a url nothing starts.
        val link = url ?: return
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link))
        // The package is set only when that app has a launch intent; otherwise any app that
        // handles the url may open it.
        packageName?.let { if (context.packageManager.getLaunchIntentForPackage(it) != null) intent.setPackage(it) }
        // A failed start, such as when no app handles the url, is printed and ignored.
        try {
            context.startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
