package com.bravonex.app.watermark.ui

import android.view.View

/**
 * click listener that runs the given block.
 */
internal class OnClickViewHolderListener internal constructor(
        private val block: () -> Unit) : View.OnClickListener {

    /**
     * The clicked view is ignored; the block captures whatever state it needs.
     */
    override fun onClick(v: View) {
        block()
    }
}
