/*
 * Lets a dialog take a cancel listener that does nothing when the dialog is cancelled.
 */
package com.bravonex.app.release

import android.content.DialogInterface

/**
 * No-op OnCancelListener.
 */
internal class NoOpCancelListener : DialogInterface.OnCancelListener {
    override fun onCancel(dialog: DialogInterface) {}
}
