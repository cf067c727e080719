/*
 * A frame that holds an ad's views; release detaches all of them, leaving it empty.
 */
package com.bravonex.ad.view

import android.content.Context
import android.widget.FrameLayout

/**
 * Container that holds a rendered ad until it is released.
 */
class AdView(context: Context) : FrameLayout(context) {
    fun release() {
        removeAllViews()
    }
}
