/*
 * Checks how PGAdDispatcher.INSTANCE maps placement names to loader classes, and how each ad path
 * behaves when no ad can be filled in the test environment. Callbacks report an error, nothing is
 * added to a container, and draw handles stay null. The same name always yields the same loader
 * object, and an unknown name yields null.
 */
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
import com.bravonex.ad.loader.SplashAdmobAdLoader;
import com.bravonex.ad.loader.ToponInterstitialAdLoader;
import com.bravonex.ad.callback.ToponRewardedCallback;
import com.bravonex.ad.data.ToponRewardedDataHandle;
import com.bravonex.ad.loader.ToponRewardedAdLoader;
import com.bravonex.ad.manager.AdManager;
import com.bravonex.app.R;
import com.bravonex.app.dialog.DialogTemplateBannerAd;
import com.bravonex.app.release.SubscriptionDetailsActivity;
import com.anythink.core.api.ATAdInfo;
import android.view.View;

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
        // This TOPON_ name still maps to SplashAdmobAdLoader; with nothing loaded, its drawHandle
        // is null.
        assertTrue(d.getAdmobAdLoader("TOPON_SPLASH_PLACEMENT_ID") instanceof SplashAdmobAdLoader);
        assertNull(d.getAdmobAdLoader("TOPON_SPLASH_PLACEMENT_ID").drawHandle());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Interstitial loaders are looked up with an Activity as well as the placement name.
        assertTrue(d.getAdmobInterstitialAdLoader(activity, "TOPON_RESULT") instanceof ToponInterstitialAdLoader);
    }

    @Test
    public void resultInterstitialReportsNoFill() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdManager manager = PGAdDispatcher.INSTANCE.getAdManager(PGAdDispatcher.Placement.RESULT_INTERSTITIAL);
        List<String> events = new ArrayList<>();
        // Records every callback in order, so the test can check that onError was the only one to
        // fire.
        manager.setCallBack(new AdCallBack() {
            public void onAdLoaded() { events.add("loaded"); }
            public void onAdClosed() { events.add("closed"); }
            public void onAdClicked() { events.add("clicked"); }
            public void onError() { events.add("error"); }
        });
        manager.attach(activity);
        // After attach and one idle of the main looper, the only event is error.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("error"), events);
        assertFalse(manager.isAdReady());
        FrameLayout container = new FrameLayout(activity);
        // showIn with no ad ready adds no child view.
        manager.showIn(container);
        assertEquals(0, container.getChildCount());
    }

    @Test
    public void bannerNativeAndRewardedReportNoFill() {
        // A real app activity is built so its fragment manager can show the dialog and serve the
        // rewarded loader.
        SubscriptionDetailsActivity activity = Robolectric.buildActivity(SubscriptionDetailsActivity.class).setup().get();
        DialogTemplateBannerAd banner = new DialogTemplateBannerAd.Builder().setTitle(R.string.base_ok)
                .show(activity.getSupportFragmentManager(), "banner");
        shadowOf(Looper.getMainLooper()).idle();
        // With no banner ad, the dialog hides its logo_layout.
        assertEquals(View.GONE, banner.getView().findViewById(R.id.logo_layout).getVisibility());

        List<String> events = new ArrayList<>();
        AdManager nativeCard = PGAdDispatcher.INSTANCE.getAdManager(PGAdDispatcher.Placement.RESULT_AD_CARD);
        nativeCard.setCallBack(new AdCallBack() {
            public void onAdLoaded() { events.add("native loaded"); }
            public void onAdClosed() { }
            public void onAdClicked() { }
            public void onError() { events.add("native error"); }
        });
        nativeCard.attach(activity);

        // initVideoAd sets up the rewarded loaders that getRewardedAdLoader then returns by
        // placement name.
        activity.initVideoAd();
        ToponRewardedAdLoader rewarded = activity.getRewardedAdLoader("TOPON_REWARDED_PLACEMENT_ID");
        rewarded.setAdCallback(new ToponRewardedCallback() {
            public void onAdLoaded(ToponRewardedDataHandle h) { events.add("rewarded loaded"); }
            public void onRewarded(ToponRewardedDataHandle h, ATAdInfo info) { events.add("rewarded"); }
            public void onAdFailed(int code) { events.add("rewarded error"); }
            public void onAdClosed(ToponRewardedDataHandle h) { }
            public void onPlayFailed(int code) { }
            public void onPlayStarted(ToponRewardedDataHandle h) { }
        });
        shadowOf(Looper.getMainLooper()).idle();
        // The looper is idled twice: the first idle leaves the rewarded loader with no handle, and
        // the second lets the remaining failure callbacks arrive.
        assertNull(rewarded.drawHandle());
        shadowOf(Looper.getMainLooper()).idle();
        // Both loaders report errors, native first and rewarded second, and neither reports a
        // load.
        assertEquals(List.of("native error", "rewarded error"), events);
    }
}
