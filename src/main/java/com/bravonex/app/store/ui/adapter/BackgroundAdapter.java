/*
 * Store adapter for background resources. Row creation, binding and click handling all come from
 * BaseStoreAdapter; this class only adds a SparseArray of background infos that can be read or
 * replaced wholesale.
 */
package com.bravonex.app.store.ui.adapter;

import android.content.Context;
import android.util.SparseArray;

import com.bravonex.app.resources.bg.BackgroundResourcesInfo;

public class BackgroundAdapter extends BaseStoreAdapter<BackgroundResourcesInfo> {

    private SparseArray<BackgroundResourcesInfo> infos = new SparseArray<>();
    public BackgroundAdapter(Context context) {
        super(context);
    }

    public SparseArray<BackgroundResourcesInfo> getInfos() {
        return infos;
    }

    public void setInfos(SparseArray<BackgroundResourcesInfo> infos) {
        this.infos = infos;
    }
}
