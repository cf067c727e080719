/*
 * Shows interstitial ads through a loader obtained from PGAdDispatcher, gated by
 * AdManager.shouldHideAds. preload binds the loader for an activity and starts loading. show draws
 * a ready handle from that loader and passes it to showWithHandle, which rebinds the loader,
 * installs callbacks and displays the handle. Shown and closed events reach the caller's
 * InterstitialCallback, and a missing loader or handle ends in onAdFailed. The loader field is the
 * state shared between these steps, so show relies on an earlier preload having set it.
 */
package com.bravonex.ad.banner;

import android.app.Activity;

import com.bravonex.ad.callback.AdCallback;
import com.bravonex.ad.data.AdScopeOwner;
import com.bravonex.ad.data.ToponInterstitialDataHandle;
import com.bravonex.ad.loader.AdmobAdBaseLoader;
import com.bravonex.ad.loader.PGAdDispatcher;
import com.bravonex.ad.loader.ToponInterstitialAdLoader;
import com.bravonex.baselib.util.Singleton;
import com.bravonex.cloudlib.ads.AdManager;

public class InterstitialAdManager {

    private static Singleton<InterstitialAdManager> instanceHolder = new Singleton<InterstitialAdManager>() {
        @Override
        protected InterstitialAdManager create() {
            return new InterstitialAdManager();
        }
    };

    /**
     * Set only by bindLoader and kept across calls. It stays null until the dispatcher returns a
     * ToponInterstitialAdLoader.
     */
    private ToponInterstitialAdLoader loader;

    public static InterstitialAdManager getInstance() {
        return instanceHolder.get();
    }

    /**
     * Keeps the dispatcher's loader only if it is a ToponInterstitialAdLoader. Otherwise the
     * previous loader, possibly null, stays in place.
     */
    private void bindLoader(Activity activity) {
        AdmobAdBaseLoader admobInterstitialAdLoader =
                PGAdDispatcher.INSTANCE.getAdmobInterstitialAdLoader(activity, "YOUR_TOPON_PLACEMENT_ID");
        if (admobInterstitialAdLoader instanceof ToponInterstitialAdLoader) {
            this.loader = (ToponInterstitialAdLoader) admobInterstitialAdLoader;
        }
    }

    /**
     * When AdManager.shouldHideAds returns true, nothing is bound or loaded.
     */
    public void preload(final Activity activity, int scenario, boolean force) {
        if (AdManager.shouldHideAds()) {
            return;
        }

        bindLoader(activity);

        if (loader != null) {
            loader.load();
        }
    }

    /**
     * Reports onAdFailed while no preload has bound a loader yet. immediately is unused.
     */
    public void show(final Activity activity, final boolean immediately,
                     final InterstitialCallback callback) {

        // This handle is passed to showWithHandle, which shows it.
        ToponInterstitialDataHandle toponInterstitialDataHandle = loader != null ? loader.drawHandle() : null;
        // A null handle from drawHandle goes straight to onAdFailed.
        if (toponInterstitialDataHandle != null) {
            showWithHandle(activity, callback, toponInterstitialDataHandle);
        } else {
            if (callback != null) {
                callback.onAdFailed();
            }
        }
    }

    /**
     * Rebinding ties the loader to this activity before showing. If the loader is still null
     * afterwards, the caller gets onAdFailed even though a handle was drawn.
     */
    private void showWithHandle(Activity activity, final InterstitialCallback callback, ToponInterstitialDataHandle toponInterstitialDataHandle) {
        if (toponInterstitialDataHandle == null) {
            if (callback != null) {
                callback.onAdFailed();
            }
            return;
        }

        bindLoader(activity);

        if (loader != null) {
            // Relays only shown and closed events to the caller; load and failure events are
            // dropped. The casts assume the loader reports ToponInterstitialDataHandle owners.
            loader.setAdCallback(new AdCallback() {
                @Override
                public void onAdLoaded(AdScopeOwner ownerHandle) {
                    onLoaded((ToponInterstitialDataHandle) ownerHandle);
                }

                @Override
                public void onAdShown(AdScopeOwner ownerHandle) {
                    onShown((ToponInterstitialDataHandle) ownerHandle);
                }

                @Override
                public void onAdClosed(AdScopeOwner ownerHandle) {
                    onClosed((ToponInterstitialDataHandle) ownerHandle);
                }

                @Override
                public void onAdFailed(int errorCode) {
                }

                private void onLoaded(ToponInterstitialDataHandle handle) {
                }

                private void onShown(ToponInterstitialDataHandle handle) {
                    if (callback != null) {
                        callback.onAdShown();
                    }
                }

                private void onClosed(ToponInterstitialDataHandle handle) {
                    if (callback != null) {
                        callback.onAdClosed();
                    }
                }
            });
            // Shows the handle drawn in show().
            if (toponInterstitialDataHandle != null) {
                // Handle close events are relayed to onAdClosed.
                toponInterstitialDataHandle.setCallback(new ToponInterstitialDataHandle.ToponInterstitialCallback() {
                    @Override
                    public void onAdLoaded(ToponInterstitialDataHandle toponInterstitialDataHandle) {
                    }

                    @Override
                    public void onAdClosed(ToponInterstitialDataHandle toponInterstitialDataHandle) {
                        if (callback != null) {
                            callback.onAdClosed();
                        }
                    }
                });
                // showAd runs after both callbacks are set, so events raised during display reach
                // them. A close can reach the caller through both the handle callback and the
                // loader's onAdClosed if both fire.
                toponInterstitialDataHandle.showAd(activity);
            }
        } else {
            if (callback != null) {
                callback.onAdFailed();
            }
        }
    }

    /**
     * onAdClicked is never invoked from this class.
     */
    public interface InterstitialCallback {
        void onAdFailed();
        void onAdShown();
        void onAdClosed();
        void onAdClicked();
    }
}
