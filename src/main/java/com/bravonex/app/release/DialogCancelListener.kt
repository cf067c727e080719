/*
 * A cancel listener that runs no code when its dialog is cancelled.
 */
package com.bravonex.app.release

import android.content.DialogInterface

internal class DialogCancelListener : DialogInterface.OnCancelListener {
    override fun onCancel(dialog: DialogInterface) {}
}
