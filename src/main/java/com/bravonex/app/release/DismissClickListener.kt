/*
 * A shared click handler that closes the dialog whichever button was pressed.
 */
package com.bravonex.app.release

import android.content.DialogInterface

internal object DismissClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
