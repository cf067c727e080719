/*
 * Builds a native banner binding whose root is a UnifiedNativeAdView holding one included light ad
 * content layout. The include table tells the mapping to build the child binding into slot 1, and
 * the child is then observed as local field 0. Dirty bit 0x2 marks a full invalidation and bit 0x1
 * marks a change reported by the child. invalidateAll, hasPendingBindings, setLifecycleOwner and
 * executeBindings each also reach the child, so the pair behaves as one unit.
 */
package com.bravonex.app.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.lifecycle.LifecycleOwner;

public class NativeBannerBinding extends NativeBannerBaseBinding {

  @Nullable
  private static final IncludedLayouts INCLUDES;

  @Nullable
  private static final SparseIntArray sViewsWithIds;
  static {
    INCLUDES = new IncludedLayouts(2);
    // The include at the root (view index 0) uses layout cloudlib_native_banner_light, and its
    // binding goes into slot 1 of the two-slot array.
    INCLUDES.setIncludes(0, 
        new String[] {"cloudlib_native_banner_light"},
        new int[] {1},
        new int[] {com.bravonex.app.R.layout.cloudlib_native_banner_light});
    sViewsWithIds = null;
  }

  public NativeBannerBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
    this(bindingComponent, root, mapBindings(bindingComponent, root, 2, INCLUDES, sViewsWithIds));
  }
  private NativeBannerBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    // A local field count of 1 covers the included binding, which the base constructor registers
    // as field 0.
    super(bindingComponent, root, 1
        , (com.google.android.gms.ads.formats.UnifiedNativeAdView) bindings[0]
        , (com.bravonex.app.databinding.AdLightContentBaseBinding) bindings[1]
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
    // The child is invalidated too, so both levels report pending work until the next execution.
    bannerLight.invalidateAll();
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
        if (mDirtyFlags != 0) {
            return true;
        }
    }
    // Own flags are checked first. If they are clear, a pending child still makes this binding
    // report pending work.
    if (bannerLight.hasPendingBindings()) {
        return true;
    }
    return false;
  }

  @Override
  public void setLifecycleOwner(@Nullable LifecycleOwner lifecycleOwner) {
    super.setLifecycleOwner(lifecycleOwner);
    // The owner is passed on so that the included binding follows the same lifecycle as its
    // container.
    bannerLight.setLifecycleOwner(lifecycleOwner);
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    switch (localFieldId) {
      case 0 :
        return onChangeBannerLight((com.bravonex.app.databinding.AdLightContentBaseBinding) object, fieldId);
    }
    return false;
  }
  private boolean onChangeBannerLight(AdLightContentBaseBinding BannerLight, int fieldId) {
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
    executeBindingsOn(bannerLight);
  }
  // dirty flag
  private  long mDirtyFlags = 0xffffffffffffffffL;
  public boolean setVariable(int variableId, Object variable) {
    // unused
    return true;
  }
}
