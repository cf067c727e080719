/*
 * Dialog click listener that takes no action on any click.
 */
package com.bravonex.app.videoedit

import android.content.DialogInterface

internal object NoOpClickListener : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, which: Int) {
        // No-op
    }
}
