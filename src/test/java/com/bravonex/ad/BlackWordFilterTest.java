/*
 * Checks BlackWordFilter.isTextAllowed against its built-in word list, and against a list stored
 * through AdPrefs that takes the place of the built-in one.
 */
package com.bravonex.ad;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.bravonex.ad.banner.AdPrefs;
import com.bravonex.ad.banner.BlackWordFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BlackWordFilterTest {

    @Test
    public void defaultListBlocksScareWordsAndLinks() {
        BlackWordFilter filter = BlackWordFilter.getInstance();
        assertFalse(filter.isTextAllowed("Your phone has a virus!"));
        assertFalse(filter.isTextAllowed("visit http://x.example"));
        assertTrue(filter.isTextAllowed("Collage templates for spring"));
        // Empty text has no blocked word, so it is allowed.
        assertTrue(filter.isTextAllowed(""));
    }

    @Test
    public void storedListReplacesDefault() {
        Context ctx = RuntimeEnvironment.getApplication();
        // Stores a comma-separated list under splash_ad / splash_block_list before getInstance is
        // called.
        AdPrefs.getInstance().putString(ctx, "splash_ad", "splash_block_list", "casino,lottery");
        BlackWordFilter filter = BlackWordFilter.getInstance();
        assertFalse(filter.isTextAllowed("Win the lottery"));
        // Once a stored list is present, words that only the built-in list holds no longer block.
        assertTrue(filter.isTextAllowed("Your phone has a virus!"));
    }
}
