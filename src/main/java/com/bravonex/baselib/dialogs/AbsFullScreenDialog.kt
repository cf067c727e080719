/*
 * Builds a frameless, title-less dialog window that fills its parent, closes on an outside touch
 * and draws backgroundColor as its window background.
 */
package com.bravonex.baselib.dialogs

import android.app.Dialog
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.ViewGroup
import android.view.Window
import androidx.fragment.app.DialogFragment
import com.bravonex.baselib.R

open class AbsFullScreenDialog : DialogFragment() {
    open val backgroundColor: Int = 0xaa000000.toInt()
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        setStyle(STYLE_NO_FRAME, R.style.FullScreenDialogStyle)
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCanceledOnTouchOutside(true)
        // Dim is zero so the backgroundColor drawable is the only shading behind the content;
        // subclasses change that color by overriding backgroundColor.
        dialog.window?.setDimAmount(0f)
        dialog.window?.setBackgroundDrawable(ColorDrawable(backgroundColor))
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        return dialog
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
