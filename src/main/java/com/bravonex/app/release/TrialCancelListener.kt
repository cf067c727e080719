/*
 * Cancel handler for the trial dialog that takes no action.
 */
package com.bravonex.app.release

import android.content.DialogInterface

class TrialCancelListener : DialogInterface.OnCancelListener {
    override fun onCancel(dialog: DialogInterface?) {

    }
}
