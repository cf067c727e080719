/*
 * Shared singleton listener whose onClick ignores every tap.
 */
package com.bravonex.app.watermark.ui

import android.view.View

internal object NoOpViewClickListener : View.OnClickListener {
    override fun onClick(v: View) { /* no-op */ }
}
