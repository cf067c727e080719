/*
 * Checks that a view intent whose link matches no known entry makes DeepLinkActivity finish during
 * onCreate without starting any other activity.
 */
package com.bravonex.app.deeplink;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkActivityTest {

    @Test
    public void linkWithNoEntryFinishesWithoutOpeningAScreen() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.invalid/unknown"));
        // Only create() is driven, so the finishing state is read right after onCreate, before
        // start or resume.
        Activity activity = Robolectric.buildActivity(DeepLinkActivity.class, link).create().get();

        assertTrue(activity.isFinishing());
        // A null here means nothing at all was started since the activity was built.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
