/*
 * Builds the text tool bar binding from an inflated root. The public constructor maps the tree
 * into a thirteen-slot array. The private constructor casts slots 1 to 12 into the base fields and
 * keeps slot 0 as its own root, then tags the root with this binding and marks it dirty. There are
 * no variables or observed fields, so a rebind only clears the dirty flag. hasPendingBindings is
 * true only between invalidateAll and that rebind.
 */
package com.bravonex.app.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

public class TextToolBarBinding extends TextToolBarBaseBinding {

  @Nullable
  private static final IncludedLayouts INCLUDES;

  @Nullable
  private static final SparseIntArray sViewsWithIds;
  static {
    INCLUDES = null;
    // Ids from more than one R class are mapped to slots 1 to 12 in this order; for example,
    // edit_text goes to slot 4 and mask to slot 12. The constructor reads the views back by these
    // numbers.
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(com.bravonex.app.R.id.base_container, 1);
    sViewsWithIds.put(com.bravonex.cloudlib.R.id.btn_cancel, 2);
    sViewsWithIds.put(com.bravonex.app.R.id.btn_confirm, 3);
    sViewsWithIds.put(com.elmevia.collagemaker.R.id.edit_text, 4);
    sViewsWithIds.put(com.bravonex.app.R.id.text_tool_bar, 5);
    sViewsWithIds.put(com.bravonex.app.R.id.textRecent, 6);
    sViewsWithIds.put(com.bravonex.app.R.id.text_template, 7);
    sViewsWithIds.put(com.bravonex.app.R.id.btn_left_align, 8);
    sViewsWithIds.put(com.bravonex.app.R.id.btn_center_align, 9);
    sViewsWithIds.put(com.bravonex.app.R.id.btn_right_align, 10);
    sViewsWithIds.put(com.bravonex.app.R.id.bottom_bar, 11);
    sViewsWithIds.put(com.bravonex.app.R.id.mask, 12);
  }
  // views
  @NonNull
  private final RelativeLayout rootLayout;

  public TextToolBarBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
    this(bindingComponent, root, mapBindings(bindingComponent, root, 13, INCLUDES, sViewsWithIds));
  }
  private TextToolBarBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    // Slots are matched to parameters through the table above, not by position. For example,
    // btnCenterAlign is slot 9 while btnLeftAlign is slot 8.
    super(bindingComponent, root, 0
        , (androidx.constraintlayout.widget.ConstraintLayout) bindings[1]
        , (android.widget.FrameLayout) bindings[11]
        , (android.widget.RelativeLayout) bindings[2]
        , (com.bravonex.baselib.view.IconFontTextView) bindings[9]
        , (android.widget.RelativeLayout) bindings[3]
        , (com.bravonex.baselib.view.IconFontTextView) bindings[8]
        , (com.bravonex.baselib.view.IconFontTextView) bindings[10]
        , (com.bravonex.app.release.EditTextWithKeyListener) bindings[4]
        , (android.view.View) bindings[12]
        , (android.widget.TextView) bindings[6]
        , (android.widget.TextView) bindings[7]
        , (androidx.constraintlayout.widget.ConstraintLayout) bindings[5]
        );
    this.rootLayout = (android.widget.RelativeLayout) bindings[0];
    this.rootLayout.setTag(null);
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
        // Bit 0x1 is the only dirty bit. invalidateAll sets it, and requestRebind schedules
        // executeBindings, which clears it.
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
