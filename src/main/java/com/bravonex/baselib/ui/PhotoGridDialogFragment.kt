package com.bravonex.baselib.ui

import androidx.fragment.app.DialogFragment

/**
 * Open base dialog that gives subclasses a shared validity check before touching the UI.
 */
open class PhotoGridDialogFragment : DialogFragment() {


    /** @return Whether the fragment is in an invalid state: no activity,
     * the activity is finishing, or the fragment is not added
     */
    protected val isInvalidState: Boolean
        get() = activity == null || activity!!.isFinishing || !isAdded
}
