/*
 * Promotional dialog fragment that inflates its layout through view binding and closes itself when
 * its OK button is tapped; the style is set in onCreate before any view exists, and the binding is
 * created in onCreateView and then used in onViewCreated.
 */
package com.bravonex.app.common

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import com.bravonex.app.databinding.DialogNewFunctionPromoteBinding

class NewFunctionPromoteDialog : DialogFragment() {
    companion object {
        private const val TAG = "NewFunctionPromoteDialog"

        /**
         * Returns the fixed TAG constant for callers that show or look up this dialog by tag.
         */
        fun getTag(): String {
            return TAG
        }
    }

    /**
     * Assigned only in onCreateView, so reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var viewBinding: DialogNewFunctionPromoteBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before the view is created; it removes the dialog frame and title bar.
        setStyle(STYLE_NO_FRAME, android.R.style.Theme_Translucent_NoTitleBar)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        viewBinding = DialogNewFunctionPromoteBinding.inflate(inflater, container, false)

        return viewBinding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The only listener wired here; it simply dismisses the dialog.
        viewBinding.okButton.setOnClickListener {
            dismiss()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
