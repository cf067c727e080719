/*
 * Gives access to one view stub through a ViewStubProxy, which keeps a handle to the stub before
 * inflation and to what it inflates afterwards.
 */
package com.bravonex.app.databinding;

import android.view.View;

import androidx.databinding.ViewDataBinding;
import androidx.databinding.ViewStubProxy;

public abstract class AbstractLoadingStubBinding extends ViewDataBinding {
    // views
    public final ViewStubProxy cloudlibLoadingStub;

    protected AbstractLoadingStubBinding(Object _bindingComponent, View _root, int _localFieldCount
        , ViewStubProxy cloudlibLoadingStub
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.cloudlibLoadingStub = cloudlibLoadingStub;
    }

}
