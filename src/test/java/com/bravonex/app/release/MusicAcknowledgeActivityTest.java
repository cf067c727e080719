/*
 * Tapping the license entry on the music credits screen must start an ACTION_VIEW intent for the
 * Creative Commons site, and the home menu item must finish the screen.
 */
package com.bravonex.app.release;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** The music credits screen opens each credit link in a browser, and its up arrow closes it. */
@RunWith(RobolectricTestRunner.class)
public class MusicAcknowledgeActivityTest {
    @Test
    public void creditLinkOpensBrowser() {
        MusicAcknowledgeActivity a = Robolectric.buildActivity(MusicAcknowledgeActivity.class).setup().get();
        a.findViewById(com.bravonex.app.R.id.dec_license).performClick();
        Intent view = Shadows.shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://creativecommons.org/", view.getDataString());
        // A RoboMenuItem with android.R.id.home stands in for the action bar's up arrow; true
        // means the activity handled it.
        assertTrue(a.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(android.R.id.home)));
        assertTrue(a.isFinishing());
    }
}
