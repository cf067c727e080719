/*
 * Callback pair receiving either Tenor result items or an error code.
 */
package com.bravonex.baselib.tenor;

import com.bravonex.baselib.tenor.model.TenorResult;

import java.util.List;

public interface TenorListener {
    void onResults(List<TenorResult> results);

    void onError(int code);
}
