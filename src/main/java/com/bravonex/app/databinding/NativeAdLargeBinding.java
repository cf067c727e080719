/*
 * Builds the large native ad binding from an inflated root. The public constructor maps the tree
 * into an eleven-slot array using the id table. The private constructor casts ten slots into the
 * base fields and keeps slot 0 as its own root, then tags the root with this binding and marks it
 * dirty. With no variables or observed fields, executeBindings just clears the flag, so
 * hasPendingBindings is true only between invalidateAll and the next rebind.
 */
package com.bravonex.app.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

public class NativeAdLargeBinding extends NativeAdLargeBaseBinding {

  @Nullable
  private static final IncludedLayouts INCLUDES;

  @Nullable
  private static final SparseIntArray sViewsWithIds;
  static {
    INCLUDES = null;
    // Slots 1 to 10 come from these ids. Slot 0 is reserved for the tagged root, which is why the
    // array has eleven entries.
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(com.bravonex.app.R.id.native_ad_image, 1);
    sViewsWithIds.put(com.bravonex.app.R.id.image_view_place_holder, 2);
    sViewsWithIds.put(com.bravonex.app.R.id.imageselector_ad_card_big_img, 3);
    sViewsWithIds.put(com.bravonex.app.R.id.imageselector_ad_card_admob_install_media_view, 4);
    sViewsWithIds.put(com.bravonex.app.R.id.linearLayout3, 5);
    sViewsWithIds.put(com.bravonex.app.R.id.icon_place_holder, 6);
    sViewsWithIds.put(com.bravonex.app.R.id.ad_icon, 7);
    sViewsWithIds.put(com.bravonex.app.R.id.ad_text_content, 8);
    sViewsWithIds.put(com.bravonex.app.R.id.ad_title, 9);
    sViewsWithIds.put(com.bravonex.app.R.id.ad_btn, 10);
  }
  // views
  @NonNull
  private final RelativeLayout rootLayout2;

  public NativeAdLargeBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
    this(bindingComponent, root, mapBindings(bindingComponent, root, 11, INCLUDES, sViewsWithIds));
  }
  private NativeAdLargeBinding(DataBindingComponent bindingComponent, View root,
      Object[] bindings) {
    // Slot order does not follow parameter order. For example, headline is slot 10 (ad_btn),
    // mainImage is slot 3, and the base rootLayout is slot 1 (native_ad_image).
    super(bindingComponent, root, 0
        , (android.widget.TextView) bindings[10]
        , (android.widget.ImageView) bindings[7]
        , (android.widget.LinearLayout) bindings[8]
        , (android.widget.TextView) bindings[9]
        , (com.bravonex.baselib.view.IconFontTextView) bindings[6]
        , (com.bravonex.baselib.view.IconFontTextView) bindings[2]
        , (com.google.android.gms.ads.formats.MediaView) bindings[4]
        , (android.widget.ImageView) bindings[3]
        , (android.widget.LinearLayout) bindings[5]
        , (android.widget.RelativeLayout) bindings[1]
        );
    // rootLayout2 holds the actual root. It is kept apart from the base class's rootLayout field,
    // which refers to a different view.
    this.rootLayout2 = (android.widget.RelativeLayout) bindings[0];
    this.rootLayout2.setTag(null);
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
  }
  // dirty flag
  private  long mDirtyFlags = 0xffffffffffffffffL;
  public boolean setVariable(int variableId, Object variable) {
    // unused
    return true;
  }
}
