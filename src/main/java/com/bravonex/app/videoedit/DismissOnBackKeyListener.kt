/*
 * Dismisses the dialog on the down event of the back key and consumes that event; every other key
 * event is returned as unhandled.
 */
package com.bravonex.app.videoedit

import android.content.DialogInterface
import android.view.KeyEvent

internal object DismissOnBackKeyListener : DialogInterface.OnKeyListener {

    override fun onKey(dialog: DialogInterface, keyCode: Int, event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN && KeyEvent.KEYCODE_BACK == keyCode) {
            dialog.dismiss()
            return true
        }
        return false
    }
}
