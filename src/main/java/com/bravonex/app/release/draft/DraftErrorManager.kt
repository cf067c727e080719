/*
 * Gathers restore failures as bit flags in one process-wide object and shows at most one dialog
 * per check.
 */
package com.bravonex.app.release.draft

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import com.bravonex.app.R

/**
 * Collects what went wrong while a draft was restored, as bit flags (1 an item, 2 a text style,
 * 4 or 128 a premium layout or background, 8 the blur background, others unknown), and tells the
 * user once per restore.
 */
object DraftErrorManager {
    var error: Int = 0
        private set

    fun reportError(code: Int) {
        // OR keeps earlier flags: reporting 2 and then 8 leaves 10, and reporting the same code
        // again changes nothing.
        error = error or code
    }

    fun setErrorType(code: Int) = reportError(code)

    /** Shows what could not be restored and clears the flags; nothing when all went well. */
    fun checkToShowErrorDialog(activity: FragmentActivity, source: String?) {
        val flags = error
        // When the activity is finishing, this returns before the flags are cleared, so a later
        // check still sees them.
        if (flags == 0 || activity.isFinishing) return
        error = 0
        val message = when {
            // Premium flags take precedence: 5 (1 together with 4) shows the premium message.
            flags and (4 or 128) != 0 -> R.string.draft_error_premium
            flags and (1 or 2 or 8) != 0 -> R.string.draft_error_missing
            else -> R.string.draft_error_unknown
        }
        AlertDialog.Builder(activity).setMessage(message).setPositiveButton(android.R.string.ok, null).show()
    }
}
