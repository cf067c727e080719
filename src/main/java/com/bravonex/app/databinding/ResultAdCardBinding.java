/*
 * Binds a card layout with a RelativeLayout root and nineteen other views, among them a Google
 * Mobile Ads MediaView, image views, text views and several relative layouts. The public
 * constructor collects every view into a twenty-slot array in a single walk of the tree. The
 * private one casts each slot and passes the views to the parent in that class's parameter order.
 * After construction the binding is marked dirty once, and a rebind only clears the flags.
 */
package com.bravonex.app.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.bravonex.app.R;

public class ResultAdCardBinding extends AbstractResultAdCardBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts INCLUDES = null;
    @Nullable
    private static final SparseIntArray VIEW_IDS = new SparseIntArray();

    static {
        VIEW_IDS.put(R.id.result_ad_card_divider, 1);
        VIEW_IDS.put(R.id.result_ad_card_ad_area, 2);
        VIEW_IDS.put(R.id.result_ad_card_video, 3);
        VIEW_IDS.put(R.id.result_ad_card_ibanner, 4);
        VIEW_IDS.put(R.id.result_ad_card_layout_ibanner, 5);
        VIEW_IDS.put(R.id.result_ad_card_layout_ibanner_cm, 6);
        VIEW_IDS.put(R.id.result_ad_card_native, 7);
        VIEW_IDS.put(R.id.result_ad_card_title_area, 8);
        VIEW_IDS.put(R.id.result_ad_card_icon, 9);
        VIEW_IDS.put(R.id.result_ad_card_title, 10);
        VIEW_IDS.put(R.id.result_ad_card_title_cta, 11);
        VIEW_IDS.put(R.id.result_ad_card_inmobi_container, 12);
        VIEW_IDS.put(R.id.result_ad_card_content, 13);
        VIEW_IDS.put(R.id.result_ad_card_sep1, 14);
        VIEW_IDS.put(R.id.result_ad_card_img_area, 15);
        VIEW_IDS.put(R.id.image_view_place_holder, 16);
        VIEW_IDS.put(R.id.result_ad_card_big_img, 17);
        VIEW_IDS.put(R.id.result_ad_card_admob_install_media_view, 18);
        VIEW_IDS.put(R.id.bottom_divider, 19);
    }

    public ResultAdCardBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        // The size 20 is the nineteen mapped ids plus the root at slot 0.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 20, INCLUDES, VIEW_IDS));
    }
    private ResultAdCardBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The order follows the parent constructor, not the slot numbers; the first argument is
        // slot 19 cast to a plain View. Casts are checked only at run time, so a slot of the wrong
        // type throws ClassCastException here.
        super(bindingComponent, root, 0
            , (View) bindings[19]
            , (com.bravonex.baselib.view.IconFontTextView) bindings[16]
            , (android.widget.RelativeLayout) bindings[2]
            , (com.google.android.gms.ads.formats.MediaView) bindings[18]
            , (android.widget.ImageView) bindings[17]
            , (android.widget.FrameLayout) bindings[13]
            , (android.view.View) bindings[1]
            , (android.widget.RelativeLayout) bindings[4]
            , (com.bravonex.baselib.view.CircleImageView) bindings[9]
            , (android.widget.RelativeLayout) bindings[15]
            , (android.widget.RelativeLayout) bindings[12]
            , (com.bravonex.baselib.view.RatioFrameLayout) bindings[5]
            , (android.widget.RelativeLayout) bindings[6]
            , (android.widget.RelativeLayout) bindings[7]
            , (android.widget.RelativeLayout) bindings[0]
            , (android.view.View) bindings[14]
            , (android.widget.TextView) bindings[10]
            , (android.widget.LinearLayout) bindings[8]
            , (android.widget.TextView) bindings[11]
            , (android.widget.RelativeLayout) bindings[3]
            );
        // rootLayout is the inherited field filled from slot 0; its layout-file tag is cleared now
        // that mapping is done.
        this.rootLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Bit 0x1 is the only flag and means a full rebind; it replaces the all-ones start
                // value.
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Stays true from construction until executeBindings clears the flags.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // This binding holds no variables; every id is reported as set and nothing is kept.
        boolean variableSet = true;
            return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // With a local field count of 0, no observed objects exist to report changes.
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // Nothing is bound to the views, so clearing the flags completes the rebind.
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): null
        flag mapping end*/

}
