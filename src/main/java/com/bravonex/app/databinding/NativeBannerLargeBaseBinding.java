/*
 * Pairs a Google Mobile Ads UnifiedNativeAdView with the binding of an included large native ad
 * layout, typed as NativeAdLargeBaseBinding.
 */
package com.bravonex.app.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;

import com.google.android.gms.ads.formats.UnifiedNativeAdView;

public abstract class NativeBannerLargeBaseBinding extends ViewDataBinding {

  @NonNull
  public final UnifiedNativeAdView adView;

  @NonNull
  public final NativeAdLargeBaseBinding bannerLarge;

  protected NativeBannerLargeBaseBinding(Object _bindingComponent, View _root,
      int _localFieldCount, UnifiedNativeAdView adView, NativeAdLargeBaseBinding bannerLarge) {
    super(_bindingComponent, _root, _localFieldCount);
    this.adView = adView;
    this.bannerLarge = bannerLarge;
    // Registering the child as contained lets this binding observe it and rebind it together with
    // itself.
    setContainedBinding(this.bannerLarge);
  }
}
