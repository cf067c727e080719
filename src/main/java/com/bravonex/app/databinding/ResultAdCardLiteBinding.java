/*
 * Binds a smaller card layout with a RelativeLayout root and twelve other views, including a
 * Google Mobile Ads MediaView, image views, text views and relative layouts. The views are found
 * in one walk of the tree into a thirteen-slot array, then cast and passed to the parent in that
 * class's parameter order. The binding starts dirty, and each rebind only clears the flags because
 * nothing is bound to the views.
 */
package com.bravonex.app.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.bravonex.app.R;

public class ResultAdCardLiteBinding extends AbstractResultAdCardLiteBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts INCLUDES = null;
    @Nullable
    private static final SparseIntArray VIEW_IDS = new SparseIntArray();

    static {
        VIEW_IDS.put(R.id.result_ad_card_ad_area, 1);
        VIEW_IDS.put(R.id.result_ad_card_video, 2);
        VIEW_IDS.put(R.id.result_ad_card_native, 3);
        VIEW_IDS.put(R.id.result_ad_card_title_area, 4);
        VIEW_IDS.put(R.id.result_ad_card_icon, 5);
        VIEW_IDS.put(R.id.result_ad_card_title, 6);
        VIEW_IDS.put(R.id.result_ad_card_title_cta, 7);
        VIEW_IDS.put(R.id.result_ad_card_sep1, 8);
        VIEW_IDS.put(R.id.result_ad_card_img_area, 9);
        VIEW_IDS.put(R.id.image_view_place_holder, 10);
        VIEW_IDS.put(R.id.result_ad_card_big_img, 11);
        VIEW_IDS.put(R.id.result_ad_card_admob_install_media_view, 12);
    }

    public ResultAdCardLiteBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        // Thirteen slots: the twelve mapped views plus the root.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 13, INCLUDES, VIEW_IDS));
    }
    private ResultAdCardLiteBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The parent's parameter order decides the sequence; for example slot 10 comes first and
        // the root, slot 0, comes eighth. A slot of the wrong type fails with ClassCastException
        // at run time.
        super(bindingComponent, root, 0
            , (com.bravonex.baselib.view.IconFontTextView) bindings[10]
            , (android.widget.RelativeLayout) bindings[1]
            , (com.google.android.gms.ads.formats.MediaView) bindings[12]
            , (android.widget.ImageView) bindings[11]
            , (com.bravonex.baselib.view.CircleImageView) bindings[5]
            , (android.widget.RelativeLayout) bindings[9]
            , (android.widget.RelativeLayout) bindings[3]
            , (android.widget.RelativeLayout) bindings[0]
            , (android.view.View) bindings[8]
            , (android.widget.TextView) bindings[6]
            , (android.widget.LinearLayout) bindings[4]
            , (android.widget.TextView) bindings[7]
            , (android.widget.RelativeLayout) bindings[2]
            );
        // Clears the root's layout-file tag after mapping, then records this binding on the root
        // view.
        this.rootLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // The flag word has one meaningful bit, 0x1, for a full rebind.
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Checked under the lock so a flag set on another thread is seen.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
            // Every variable id is accepted and nothing is stored.
            return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No fields are observed, so changes never mark this binding dirty.
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // Resetting the flags is the whole rebind; hasPendingBindings reports false
            // afterwards.
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): null
        flag mapping end*/

}
