/*
 * Pairs a Google Mobile Ads UnifiedNativeAdView with the binding of an included light ad content
 * layout.
 */
package com.bravonex.app.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;

import com.google.android.gms.ads.formats.UnifiedNativeAdView;

public abstract class NativeBannerBaseBinding extends ViewDataBinding {

  @NonNull
  public final UnifiedNativeAdView adView;

  @NonNull
  public final AdLightContentBaseBinding bannerLight;

  protected NativeBannerBaseBinding(Object _bindingComponent, View _root, int _localFieldCount,
      UnifiedNativeAdView adView, AdLightContentBaseBinding bannerLight) {
    super(_bindingComponent, _root, _localFieldCount);
    this.adView = adView;
    this.bannerLight = bannerLight;
    // Registering the included binding as contained lets this binding observe it and rebind it
    // together with itself.
    setContainedBinding(this.bannerLight);
  }
}
