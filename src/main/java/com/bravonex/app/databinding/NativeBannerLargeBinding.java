/*
 * Builds a large native banner binding whose root is a UnifiedNativeAdView holding one included
 * layout, cloudlib_native_banner_light_large, read as a NativeAdLargeBaseBinding. The mapping
 * places the child binding in slot 1, and the base class registers it as local field 0. Bit 0x2
 * marks a full invalidation and bit 0x1 marks a change reported by the child. Invalidation,
 * pending checks, lifecycle owner and execution all pass on to the child, so both rebind together.
 */
package com.bravonex.app.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.lifecycle.LifecycleOwner;

public class NativeBannerLargeBinding extends NativeBannerLargeBaseBinding {

  @Nullable
  private static final IncludedLayouts INCLUDES;

  @Nullable
  private static final SparseIntArray sViewsWithIds;
  static {
    INCLUDES = new IncludedLayouts(2);
    // The include at the root (view index 0) puts the included layout's binding into slot 1 of the
    // two-slot array.
    INCLUDES.setIncludes(0, 
        new String[] {"cloudlib_native_banner_light_large"},
        new int[] {1},
        new int[] {com.bravonex.app.R.layout.cloudlib_native_banner_light_large});
    sViewsWithIds = null;
  }

  public NativeBannerLargeBinding(@NonNull DataBindingComponent bindingComponent,
      @NonNull View root) {
    this(bindingComponent, root, mapBindings(bindingComponent, root, 2, INCLUDES, sViewsWithIds));
  }
  private NativeBannerLargeBinding(DataBindingComponent bindingComponent, View root,
      Object[] bindings) {
    // The cast of slot 1 requires the included layout's binding to extend
    // NativeAdLargeBaseBinding; otherwise construction throws ClassCastException.
    super(bindingComponent, root, 1
        , (com.google.android.gms.ads.formats.UnifiedNativeAdView) bindings[0]
        , (com.bravonex.app.databinding.NativeAdLargeBaseBinding) bindings[1]
        );
    this.adView.setTag(null);
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
        mDirtyFlags = 0x2L;
    }
    // Invalidating the child after setting 0x2 makes both levels report pending work until the
    // next execution.
    bannerLarge.invalidateAll();
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
        if (mDirtyFlags != 0) {
            return true;
        }
    }
    // Own flags are checked first. If they are clear, a pending child still makes the container
    // report pending work.
    if (bannerLarge.hasPendingBindings()) {
        return true;
    }
    return false;
  }

  @Override
  public void setLifecycleOwner(@Nullable LifecycleOwner lifecycleOwner) {
    super.setLifecycleOwner(lifecycleOwner);
    // The owner is passed on so that the included binding follows the same lifecycle as its
    // container.
    bannerLarge.setLifecycleOwner(lifecycleOwner);
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    switch (localFieldId) {
      case 0 :
        return onChangeBannerLarge((com.bravonex.app.databinding.NativeAdLargeBaseBinding) object, fieldId);
    }
    return false;
  }
  private boolean onChangeBannerLarge(NativeAdLargeBaseBinding BannerLarge, int fieldId) {
    // field id 0 stands for a change of the whole included binding
    if (fieldId == 0) {
      synchronized(this) {
              mDirtyFlags |= 0x1L;
          }
          return true;
    }
    return false;
  }

  @Override
  protected void executeBindings() {
    synchronized(this) {
        mDirtyFlags = 0;
    }
    // The included binding runs its own pending bindings after this binding's flags are reset.
    executeBindingsOn(bannerLarge);
  }
  // dirty flag
  private  long mDirtyFlags = 0xffffffffffffffffL;
  public boolean setVariable(int variableId, Object variable) {
    // unused
    return true;
  }
}
