/*
 * Declares the per-group contract: build a FilterItemAdapter for a FilterGroupInfo, give a title,
 * and take show, hide, seek-finished and release callbacks.
 */
package com.bravonex.imagelib.filter;

import android.content.Context;

import com.bravonex.imagelib.resources.filter.FilterGroupInfo;

/**
 * Per Group filter adapter factory method
 *
 */

public interface FilterAdapterFactory {

    FilterItemAdapter createAdapter(FilterGroupInfo group, Context context);

    String getTitle();

    void onShow();

    void onHide();

    void release();

    void onSeekFinished();
}
