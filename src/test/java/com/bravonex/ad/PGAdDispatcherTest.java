package com.bravonex.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.FrameLayout;

import com.bravonex.ad.loader.AdCallBack;
import com.bravonex.ad.loader.PGAdDispatcher;
import com.bravonex.ad.loader.PostListAdmobAdLoader;
import com.bravonex.ad.loader.SaveDialogNativeAdmobAdLoader;
import com.bravonex.ad.loader.ToponInterstitialAdLoader;
import com.bravonex.ad.manager.AdManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PGAdDispatcherTest {

    @Test
    public void placementsMapToTheirLoaders() {
        PGAdDispatcher d = PGAdDispatcher.INSTANCE;
        assertTrue(d.getAdmobAdLoader("ADMOB_POST_LIST_AD_UNIT_ID") instanceof PostListAdmobAdLoader);
        assertTrue(d.getAdmobAdLoader("ADMOB_SAVE_DIALOG_AD_UNIT_ID") instanceof SaveDialogNativeAdmobAdLoader);
        assertSame(d.getAdmobAdLoader("ADMOB_POST_LIST_AD_UNIT_ID"), d.getAdmobAdLoader("ADMOB_POST_LIST_AD_UNIT_ID"));
        assertNull(d.getAdmobAdLoader("unknown"));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(d.getAdmobInterstitialAdLoader(activity, "TOPON_RESULT") instanceof ToponInterstitialAdLoader);
    }

    @Test
    public void resultInterstitialReportsNoFill() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdManager manager = PGAdDispatcher.INSTANCE.getAdManager(PGAdDispatcher.Placement.RESULT_INTERSTITIAL);
        List<String> events = new ArrayList<>();
        manager.setCallBack(new AdCallBack() {
            public void onAdLoaded() { events.add("loaded"); }
            public void onAdClosed() { events.add("closed"); }
            public void onAdClicked() { events.add("clicked"); }
            public void onError() { events.add("error"); }
        });
        manager.attach(activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("error"), events);
        assertFalse(manager.isAdReady());
        FrameLayout container = new FrameLayout(activity);
        manager.showIn(container);
        assertEquals(0, container.getChildCount());
    }
}
