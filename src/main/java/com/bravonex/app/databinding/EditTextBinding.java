/*
 * Builds the edit-text panel binding over an inflated root. The public constructor maps the tree
 * into a seven-slot array using the id table. The private constructor passes the cast slots up,
 * including slot 0 as the base rootLayout, then registers itself on the root and marks itself
 * dirty. executeBindings only clears that flag, since there are no variables or observed fields.
 */
package com.bravonex.app.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

public class EditTextBinding extends EditTextBaseBinding {

  @Nullable
  private static final IncludedLayouts INCLUDES;

  @Nullable
  private static final SparseIntArray sViewsWithIds;
  static {
    INCLUDES = null;
    // Ids come from more than one R class. Each id is mapped to its slot, leaving slot 0 for the
    // root.
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(com.bravonex.cloudlib.R.id.btn_cancel, 1);
    sViewsWithIds.put(com.bravonex.app.R.id.btn_cancel_img, 2);
    sViewsWithIds.put(com.elmevia.collagemaker.R.id.edit_text, 3);
    sViewsWithIds.put(com.bravonex.app.R.id.edit_text_fg, 4);
    sViewsWithIds.put(com.bravonex.app.R.id.btn_confirm, 5);
    sViewsWithIds.put(com.bravonex.app.R.id.btn_confirm_img, 6);
  }

  public EditTextBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
    this(bindingComponent, root, mapBindings(bindingComponent, root, 7, INCLUDES, sViewsWithIds));
  }
  private EditTextBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    // The root LinearLayout from slot 0 is handed to the base class. The constructor body
    // therefore reaches it through the inherited rootLayout field rather than a field of its own.
    super(bindingComponent, root, 0
        , (android.widget.FrameLayout) bindings[1]
        , (android.widget.ImageView) bindings[2]
        , (android.widget.FrameLayout) bindings[5]
        , (android.widget.ImageView) bindings[6]
        , (android.widget.LinearLayout) bindings[0]
        , (com.bravonex.baselib.view.ClearEditText) bindings[3]
        , (android.widget.TextView) bindings[4]
        );
    this.rootLayout.setTag(null);
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
        // Bit 0x1 is the only dirty bit. requestRebind schedules executeBindings, which resets the
        // flags to 0.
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
