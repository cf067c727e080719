/*
 * Feeds two background-insert broadcasts straight to the receiver's onReceive, one stamped with
 * this process's name and one with a ':videoedit' suffix. It then reads the background manager's
 * shared list.
 */
package com.bravonex.app.videoedit.receiver;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;

import androidx.test.core.app.ApplicationProvider;

import com.bravonex.app.resources.bg.BackgroundResourcesInfo;
import com.bravonex.app.resources.bg.BackgroundResourcesManager;
import com.bravonex.baselib.common.RuntimeCheck;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** A background added in another process reaches this process's list; this process's own echo is dropped. */
@RunWith(RobolectricTestRunner.class)
public class ResourceChangeReceiverTest {
    /**
     * Builds the insert broadcast: the sender's process name and the resource info both travel as
     * extras.
     */
    private static Intent insert(String pkg, String fromProcess) {
        return new Intent("com.bravonex.resources.bg.insert")
                .putExtra("extra_process_name", fromProcess)
                .putExtra("extra_res_info", new BackgroundResourcesInfo(pkg, pkg, 0));
    }

    @Test
    public void backgroundInsertFromOtherProcessIsApplied() {
        Context ctx = ApplicationProvider.getApplicationContext();
        ResourceChangeReceiver receiver = new ResourceChangeReceiver();
        receiver.onReceive(ctx, insert("bg.own", RuntimeCheck.getProcessName()));
        receiver.onReceive(ctx, insert("bg.other", RuntimeCheck.getProcessName() + ":videoedit"));

        List<String> names = new ArrayList<>();
        for (BackgroundResourcesInfo i : BackgroundResourcesManager.getInstance().getResourceList()) names.add(i.packageName);
        // The exact-list check needs the manager's list to hold nothing else; a 'bg.own' entry
        // would mean the echo had been applied.
        assertEquals(java.util.Collections.singletonList("bg.other"), names);
    }
}
