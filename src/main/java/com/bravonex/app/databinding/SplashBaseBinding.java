/*
 * Holds typed references to a splash screen's views: two ViewStubProxy wrappers for ad layouts
 * inflated on demand, a premium splash container and the logo image. The subclass builds the
 * proxies and passes them, together with the views, to the protected constructor.
 */
package com.bravonex.app.databinding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.ViewStubProxy;

public abstract class SplashBaseBinding extends ViewDataBinding {

  @NonNull
  public final ViewStubProxy adSplashStub;

  @NonNull
  public final ViewStubProxy nativeAdSplashStub;

  @NonNull
  public final FrameLayout premiumSplash;

  @NonNull
  public final ImageView splashLogo;

  protected SplashBaseBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ViewStubProxy adSplashStub, ViewStubProxy nativeAdSplashStub, FrameLayout premiumSplash,
      ImageView splashLogo) {
    super(_bindingComponent, _root, _localFieldCount);
    this.adSplashStub = adSplashStub;
    this.nativeAdSplashStub = nativeAdSplashStub;
    this.premiumSplash = premiumSplash;
    this.splashLogo = splashLogo;
  }
}
