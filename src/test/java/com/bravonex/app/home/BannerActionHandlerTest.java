/*
 * Drives BannerActionHandler.handleBannerClick on a live MainPage with no network. It feeds
 * banners that differ only in type and content, then reads either the intent that was started or
 * the premium dialog found by its fragment tag.
 */
package com.bravonex.app.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.bravonex.app.MainPage;
import com.bravonex.app.iab.IabUtils;
import com.bravonex.app.release.NewPremiumDlgFragment;
import com.bravonex.app.store.ui.StoreActivity;
import com.bravonex.baselib.sns.data.response.indexfeature.BannerFeatureDetailData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A home banner's action type picks the screen it opens; bad content opens nothing. */
@RunWith(RobolectricTestRunner.class)
public class BannerActionHandlerTest {
    /**
     * Sets only the two fields this test varies; everything else keeps the BannerFeatureDetailData
     * defaults.
     */
    private static BannerFeatureDetailData banner(int type, String content) {
        BannerFeatureDetailData data = new BannerFeatureDetailData();
        data.setType(type);
        data.setActionContent(content);
        return data;
    }

    @Test
    public void actionTypesOpenTheirScreens() {
        Context app = RuntimeEnvironment.getApplication();
        // A null active network makes the device look offline for the whole test.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MainPage home = Robolectric.buildActivity(MainPage.class).setup().get();
        // Type 2 must open StoreActivity on tab 0, with the content "77" as the jump id and a
        // premium source byte of 73.
        BannerActionHandler.handleBannerClick(home, banner(2, "77"));
        Intent store = shadowOf(home).getNextStartedActivity();
        assertEquals(StoreActivity.class.getName(), store.getComponent().getClassName());
        assertEquals(0, store.getIntExtra(StoreActivity.EXTRA_TAB, -1));
        assertEquals("77", store.getStringExtra(StoreActivity.EXTRA_JUMP_ID));
        assertEquals(73, store.getByteExtra(StoreActivity.EXTRA_PREMIUM_SOURCE, (byte) 0));

        // Type 33 also passes its content through as the jump id.
        BannerActionHandler.handleBannerClick(home, banner(33, "12"));
        assertEquals("12", shadowOf(home).getNextStartedActivity().getStringExtra(StoreActivity.EXTRA_JUMP_ID));

        // Each getNextStartedActivity call removes one queued start, so the single null check
        // below covers both of these clicks: if either had started anything, it would still be
        // queued.
        BannerActionHandler.handleBannerClick(home, banner(29, "not a tab"));
        BannerActionHandler.handleBannerClick(home, banner(33, ""));
        assertNull(shadowOf(home).getNextStartedActivity());

        // Type 22 adds the premium dialog fragment. Idling the looper commits it so it can be
        // found by tag, and the user must still not be premium afterwards.
        BannerActionHandler.handleBannerClick(home, banner(22, ""));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(home.getSupportFragmentManager().findFragmentByTag(NewPremiumDlgFragment.TAG));
        assertFalse(IabUtils.isPremiumUser());
    }
}
