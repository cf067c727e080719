/*
 * Cancel handler for the premium intro dialog that takes no action.
 */
package com.bravonex.app.release

import android.content.DialogInterface

class PremiumCancelListener : DialogInterface.OnCancelListener {
    override fun onCancel(dialog: DialogInterface?) {

    }
}
