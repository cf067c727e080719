/*
 * Builds the splash binding from an inflated root. The mapping fills a five-slot array, the two
 * ViewStub slots are wrapped in ViewStubProxy objects linked back to this binding, and the root is
 * tagged and marked dirty. A rebind clears the dirty flag and then runs the bindings of any stubs
 * that have already been inflated.
 */
package com.bravonex.app.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewStub;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewStubProxy;

public class SplashBinding extends SplashBaseBinding {

  @Nullable
  private static final IncludedLayouts INCLUDES;

  @Nullable
  private static final SparseIntArray sViewsWithIds;
  static {
    INCLUDES = null;
    sViewsWithIds = new SparseIntArray();
    // The logo, both stubs and the premium container take slots 1 to 4; slot 0 is the root.
    sViewsWithIds.put(com.bravonex.app.R.id.splash_ad_view_logo, 1);
    sViewsWithIds.put(com.bravonex.app.R.id.ad_splash, 2);
    sViewsWithIds.put(com.bravonex.app.R.id.native_ad_splash, 3);
    sViewsWithIds.put(com.bravonex.app.R.id.premium_splash, 4);
  }
  // views
  @NonNull
  private final RelativeLayout rootLayout;

  public SplashBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
    this(bindingComponent, root, mapBindings(bindingComponent, root, 5, INCLUDES, sViewsWithIds));
  }
  private SplashBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    // Each stub is wrapped rather than cast, because a ViewStub is replaced by its layout when
    // inflated. The proxy keeps track of the resulting view and its binding.
    super(bindingComponent, root, 0
        , new ViewStubProxy((ViewStub) bindings[2])
        , new ViewStubProxy((ViewStub) bindings[3])
        , (android.widget.FrameLayout) bindings[4]
        , (android.widget.ImageView) bindings[1]
        );
    // Linking each proxy to this binding means a layout inflated later from the stub uses this
    // binding's component. That layout's binding is then executed from executeBindings.
    this.adSplashStub.setContainingBinding(this);
    this.rootLayout = (android.widget.RelativeLayout) bindings[0];
    this.rootLayout.setTag(null);
    this.nativeAdSplashStub.setContainingBinding(this);
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
        mDirtyFlags = 0x1L;
    }
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
        if (mDirtyFlags != 0) {
            return true;
        }
    }
    return false;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    return false;
  }

  @Override
  protected void executeBindings() {
    synchronized(this) {
        mDirtyFlags = 0;
    }
    // only stubs that were already inflated have a binding to execute
    if (adSplashStub.getBinding() != null) {
      executeBindingsOn(adSplashStub.getBinding());
    }
    if (nativeAdSplashStub.getBinding() != null) {
      executeBindingsOn(nativeAdSplashStub.getBinding());
    }
  }
  // dirty flag
  private  long mDirtyFlags = 0xffffffffffffffffL;
  public boolean setVariable(int variableId, Object variable) {
    // unused
    return true;
  }
}
