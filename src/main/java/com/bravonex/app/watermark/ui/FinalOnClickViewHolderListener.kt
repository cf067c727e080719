package com.bravonex.app.watermark.ui

import android.view.View

/**
 * click listener that runs the given block.
 */
internal class FinalOnClickViewHolderListener internal constructor(
        private val block: () -> Unit) : View.OnClickListener {

    /**
     * The view argument is unused; the block is run just as it was passed in.
     */
    override fun onClick(v: View) {
        block()
    }
}
