/*
 * Builds the light ad content binding from an already inflated root view. The public constructor
 * maps the view tree into a seven-slot array using the id table. The private constructor casts
 * each slot into the base class fields, then stores the binding on the root and marks it dirty.
 * There are no variables or observed fields, so a rebind only clears the dirty flag.
 */
package com.bravonex.app.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

public class AdLightContentBinding extends AdLightContentBaseBinding {

  @Nullable
  private static final IncludedLayouts INCLUDES;

  @Nullable
  private static final SparseIntArray sViewsWithIds;
  static {
    INCLUDES = null;
    // Maps each view id to its slot in the bindings array. Slot 0 is left for the root layout,
    // which is found through its layout tag rather than through this table.
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(com.bravonex.app.R.id.icon_place_holder, 1);
    sViewsWithIds.put(com.bravonex.app.R.id.ad_icon, 2);
    sViewsWithIds.put(com.bravonex.app.R.id.ad_text_content, 3);
    sViewsWithIds.put(com.bravonex.app.R.id.ad_title, 4);
    sViewsWithIds.put(com.bravonex.app.R.id.ad_btn, 5);
    sViewsWithIds.put(com.bravonex.app.R.id.native_ad_adicon, 6);
  }
  // views
  @NonNull
  private final RelativeLayout rootLayout;

  public AdLightContentBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
    // The array has seven slots: the root at 0 plus the six ids in the table.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 7, INCLUDES, sViewsWithIds));
  }
  private AdLightContentBinding(DataBindingComponent bindingComponent, View root,
      Object[] bindings) {
    // The observed-field count is 0, and slots are chosen by the table rather than by parameter
    // order. For example, headline comes from slot 5 (ad_btn) and adTag comes from slot 6.
    super(bindingComponent, root, 0
        , (android.widget.TextView) bindings[5]
        , (android.widget.ImageView) bindings[2]
        , (android.widget.LinearLayout) bindings[3]
        , (android.widget.TextView) bindings[4]
        , (com.bravonex.baselib.view.IconFontTextView) bindings[1]
        , (com.bravonex.app.widget.AdTagLightView) bindings[6]
        );
    this.rootLayout = (android.widget.RelativeLayout) bindings[0];
    // The root's mapping tag is cleared first, so that setRootTag can then attach this binding to
    // the root view.
    this.rootLayout.setTag(null);
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
        // Only bit 0x1 is used. Setting it makes hasPendingBindings true until executeBindings
        // clears it.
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
  }
  // dirty flag
  private  long mDirtyFlags = 0xffffffffffffffffL;
  public boolean setVariable(int variableId, Object variable) {
    // unused
    return true;
  }
}
