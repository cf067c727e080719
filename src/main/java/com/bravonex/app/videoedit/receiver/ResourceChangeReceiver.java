/*
 * Routes resource broadcasts by action. Insert and delete actions for backgrounds go to the
 * BackgroundResourcesManager singleton, and those for filters go to the FilterGroupManager
 * singleton, each receiving the whole Intent. Any other action is ignored.
 */
package com.bravonex.app.videoedit.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bravonex.app.resources.bg.BackgroundResourcesManager;
import com.bravonex.imagelib.resources.filter.FilterGroupManager;

public class ResourceChangeReceiver extends BroadcastReceiver {

    public ResourceChangeReceiver() {

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Comparing from the constant side keeps a null action from throwing; it simply matches
        // nothing.
        if ("com.bravonex.resources.bg.insert".equals(action)
                || "com.bravonex.resources.bg.delete".equals(action)) {
            BackgroundResourcesManager.getInstance().onBroadcastReceived(intent);
        } else if ("com.bravonex.resources.filter.insert".equals(action)
                || "com.bravonex.resources.filter.delete".equals(action)) {
            FilterGroupManager.getInstance().handleBroadcast(intent);
        }
    }

}
