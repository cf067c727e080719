/*
 * Holds one process-wide MutableLiveData for the purchase state; every caller of getState gets the
 * same static instance, so writers and observers share it.
 */
package com.bravonex.baselib.iab;

import androidx.lifecycle.MutableLiveData;

import com.bravonex.app.iab.IabPurchaseState;

public class IabStateHolder {

    private static MutableLiveData<IabPurchaseState> state = new MutableLiveData<>();

    public static MutableLiveData<IabPurchaseState> getState() {
        return state;
    }
}
