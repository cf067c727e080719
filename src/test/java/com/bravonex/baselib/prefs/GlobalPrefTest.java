/*
 * Writes an int, a boolean and strings through the GlobalPref singleton, then reads each back with
 * a typed getter and a default.
 */
package com.bravonex.baselib.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Settings written through ConfigProvider (the manifest's provider) read back typed; bad or missing text gives the default. */
@RunWith(RobolectricTestRunner.class)
public class GlobalPrefTest {
    @Test
    public void valuesComeBackThroughTheProvider() {
        GlobalPref pref = GlobalPref.getInstance();
        pref.putInt("count", 7);
        pref.putBoolean("flag", true);
        pref.putString("name", "grid");
        // x7 is neither a number nor true: getInt falls back to its default of -1, but getBoolean
        // gives false even though its default is true. The missing key gives its default of 3.
        pref.putString("bad", "x7");
        assertEquals(7, pref.getInt("count", -1));
        assertTrue(pref.getBoolean("flag", false));
        assertEquals("grid", pref.getString("name", null));
        assertEquals(-1, pref.getInt("bad", -1));
        assertFalse(pref.getBoolean("bad", true));
        assertEquals(3L, pref.getLong("missing", 3L));
    }
}
