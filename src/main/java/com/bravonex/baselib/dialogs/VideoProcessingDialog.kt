/*
 * Shows a non-cancelable dialog with a message and a single cancel button. On attach, it finds a
 * CancelListener in the parent fragment or, failing that, in the host context. The button
 * dismisses the dialog and then notifies that listener.
 */
package com.bravonex.baselib.dialogs

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.bravonex.baselib.FragmentArgumentDelegate
import com.bravonex.baselib.R

class VideoProcessingDialog : DialogFragment() {
    private var listener: CancelListener? = null

    /**
     * The message is read through FragmentArgumentDelegate and shown in onViewCreated.
     */
    private var msg: String by FragmentArgumentDelegate()

    interface CancelListener {
        fun onCancel()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A listener in the parent fragment takes priority over the host context. If neither
        // implements CancelListener, the cancel button only dismisses the dialog.
        listener = parentFragment as? CancelListener ?: context as? CancelListener
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.video_processing_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val cancelBtn = requireView().findViewById<Button>(R.id.cancel_btn)
        // The dialog is dismissed before the listener is notified.
        cancelBtn.setOnClickListener {
            dismissAllowingStateLoss()
            listener?.onCancel()
        }
        val msgView = requireView().findViewById<TextView>(R.id.msg_view)
        msgView.text = msg
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // Back presses and outside touches cannot close the dialog, so the cancel button is the
        // only way to dismiss it.
        isCancelable = false
        dialog.setCanceledOnTouchOutside(false)
        return dialog
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object
}
