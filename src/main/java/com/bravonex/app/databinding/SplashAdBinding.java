/*
 * Binds the splash ad layout directly, with no separate abstract base. The constructor runs
 * mapBindings over three slots, keeps the two ad frames as public fields and clears the root's own
 * tag. The dirty-flag methods follow the usual cycle, where invalidateAll sets bit 0 and
 * executeBindings clears it, since the layout binds no data.
 */
package com.bravonex.app.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.bravonex.app.R;

/**
 * Binds the splash ad layout: the ad's frame, hidden until an ad shows, and the container the ad
 * is drawn in.
 */
public class SplashAdBinding extends ViewDataBinding {

    @NonNull
    public final FrameLayout adLayout;

    @NonNull
    public final FrameLayout adContainer;

    private static final SparseIntArray VIEW_IDS = new SparseIntArray();

    static {
        // Slot 0 is the root.
        VIEW_IDS.put(R.id.ad_layout, 1);
        VIEW_IDS.put(R.id.ad_container, 2);
    }

    public SplashAdBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        // Null includes: the layout has only the root and the two id-mapped frames.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, null, VIEW_IDS));
    }

    private SplashAdBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // 0 observed fields; the frames are assigned here instead of being passed up.
        super(bindingComponent, root, 0);
        adLayout = (FrameLayout) bindings[1];
        adContainer = (FrameLayout) bindings[2];
        ((View) bindings[0]).setTag(null);
        // Tags the root with this binding once the root's own tag is cleared.
        setRootTag(root);
        invalidateAll();
    }

    private long mDirtyFlags = 0xffffffffffffffffL;

    @Override
    public void invalidateAll() {
        synchronized (this) {
            mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return mDirtyFlags != 0;
        }
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        // The layout declares no variables.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            mDirtyFlags = 0;
        }
    }
}
