/*
 * Calls ShareTargets.shareTo with the Weibo package and follows the started intent into
 * WBShareActivity. It checks that the screen receives the shared content and stays open.
 */
package com.bravonex.cloudlib.weibo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.bravonex.app.R;
import com.bravonex.app.cloud.share.platform.ShareTargets;
import com.bravonex.cloudlib.common.ShareContent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Share to Weibo from the profile's share row: the share screen gets the page; Weibo is not installed here. */
@RunWith(RobolectricTestRunner.class)
public class WeiboShareTest {
    @Test
    public void weiboShareOpensShareScreenWithThePage() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ShareContent content = new ShareContent();
        content.setTitle("My collage");
        content.setTargetUrl("https://share.example/c/1");
        content.setType(R.drawable.ic_weibo);
        new ShareTargets().shareTo(host, content, ShareTargets.getWeiboPackage());

        // shareTo starts an activity from the host. The shadow records the intent instead of
        // launching it, and the test builds WBShareActivity from that same intent so its extras
        // carry the content.
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(WBShareActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<WBShareActivity> controller = Robolectric.buildActivity(WBShareActivity.class, started).setup();
        WBShareActivity screen = controller.get();
        assertEquals("My collage", screen.shareContent.getTitle());
        // The Weibo app is absent under Robolectric, yet the screen must still be open after setup
        // rather than finishing at once.
        assertFalse(screen.isFinishing());
    }
}
