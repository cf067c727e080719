/*
 * A shared touch listener that returns false, so it never consumes a touch and the view handles it
 * as usual.
 */
package com.bravonex.app.release

import android.view.MotionEvent
import android.view.View

/**
 * No-op OnTouchListener.
 */
internal object NoOpTouchListener : View.OnTouchListener {
    override fun onTouch(v: View?, event: MotionEvent?): Boolean = false
}
