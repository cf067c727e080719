/*
 * Dismisses the dialog when its negative button is pressed, doing nothing else.
 */
package com.bravonex.app.store.ui

import android.content.DialogInterface

internal object CancelClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
