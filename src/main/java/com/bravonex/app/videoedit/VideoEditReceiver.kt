/*
 * Routes resource broadcasts by action string, passing the whole Intent on. Background insert and
 * delete actions go to BackgroundResourcesManager, and filter insert and delete actions go to
 * FilterGroupManager.
 */
package com.bravonex.app.videoedit

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.bravonex.app.cloud.share.newshare.CrossProcessVideoEditorStubActivity
import com.bravonex.app.resources.bg.BackgroundResourcesManager
import com.bravonex.imagelib.resources.filter.FilterGroupManager

class VideoEditReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A null action or any unmatched action falls through every branch, and the broadcast has
        // no effect.
        val action = intent.action
        if ("com.bravonex.resources.bg.insert" == action ||
                "com.bravonex.resources.bg.delete" == action) {
            BackgroundResourcesManager.getInstance().onBroadcastReceived(intent)
        } else if ("com.bravonex.resources.filter.insert" == action ||
            "com.bravonex.resources.filter.delete" == action) {
            FilterGroupManager.getInstance().handleBroadcast(intent)
        } else if (CrossProcessVideoEditorStubActivity.adClosedAction == action) {
        }
    }
}
