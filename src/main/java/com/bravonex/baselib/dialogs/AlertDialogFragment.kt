package com.bravonex.baselib.dialogs

import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment

class AlertDialogFragment : DialogFragment() {
    /**
     * Held only in memory and never saved. After the fragment is recreated this is null, so the
     * fragment shows no dialog and removes itself.
     */
    private var pendingDialog: Dialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (pendingDialog == null) {
            showsDialog = false
            dismissAllowingStateLoss()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return pendingDialog ?: super.onCreateDialog(savedInstanceState)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {

        /**
         * Wraps a ready-made Dialog so the fragment manager controls its lifecycle.
         */
        fun create(d: Dialog): AlertDialogFragment {
            return AlertDialogFragment().apply {
                this.pendingDialog = d
            }
        }
    }
}
