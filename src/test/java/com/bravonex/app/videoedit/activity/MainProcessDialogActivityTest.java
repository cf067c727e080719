/*
 * Starts the dialog screen the way a caller does, through the static start helper, and checks both
 * outcomes. With a background resource, its dialog fragment is shown under the resource's own
 * fragment tag. With no resource, the screen finishes cancelled.
 */
package com.bravonex.app.videoedit.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import com.bravonex.app.resources.bg.BackgroundResourcesInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The video editor asks the main process to show a resource's unlock dialog; without a resource it cancels. */
@RunWith(RobolectricTestRunner.class)
public class MainProcessDialogActivityTest {
    private static MainProcessDialogActivity startFor(android.os.Parcelable extra) {
        Activity caller = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        MainProcessDialogActivity.start(caller, extra, 7);
        // The intent that start fires from the plain caller is captured and used to build the
        // dialog screen, so the test reads exactly the extras that start writes.
        Intent started = shadowOf(caller).getNextStartedActivity();
        return Robolectric.buildActivity(MainProcessDialogActivity.class, started).setup().get();
    }

    @Test
    public void downloadedBackgroundShowsItsDetailDialog() {
        BackgroundResourcesInfo bg = new BackgroundResourcesInfo("bg_test", "bg_test", 0);
        bg.archieveState = 2;
        MainProcessDialogActivity a = startFor(bg);
        ShadowLooper.idleMainLooper();
        assertFalse(a.isFinishing());
        assertNotNull(a.getSupportFragmentManager().findFragmentByTag(bg.getFragmentTag()));
    }

    @Test
    public void withoutResourceItFinishesCancelled() {
        MainProcessDialogActivity a = startFor(null);
        // The test expects the cancel to have happened during setup, with no looper idle in
        // between.
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
    }
}
