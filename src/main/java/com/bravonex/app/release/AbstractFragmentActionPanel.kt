package com.bravonex.app.release

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.bravonex.app.R

/** A tool panel with undo, redo, clear and close buttons that it hands to its listener. */
open class AbstractFragmentActionPanel : Fragment() {

    interface ActionPanelListener {
        fun onUndo()
        fun onRedo()
        fun onClear()
        fun onPanelClose()
    }

    private var listener: ActionPanelListener? = null
    private var undoView: View? = null
    private var redoView: View? = null

    fun setListener(listener: ActionPanelListener?) {
        this.listener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.fragment_action_panel, container, false)
        undoView = root.findViewById(R.id.action_undo)
        redoView = root.findViewById(R.id.action_redo)
        for (id in intArrayOf(R.id.action_undo, R.id.action_redo, R.id.action_clear, R.id.action_close)) {
            root.findViewById<View>(id).setOnClickListener { onActionViewClick(it) }
        }
        updateButtons(false, false)
        return root
    }

    open fun onActionViewClick(v: View) {
        when (v.id) {
            R.id.action_undo -> listener?.onUndo()
            R.id.action_redo -> listener?.onRedo()
            R.id.action_clear -> listener?.onClear()
            R.id.action_close -> listener?.onPanelClose()
        }
    }

    fun updateButtons(canRedo: Boolean, canUndo: Boolean) {
        redoView?.isEnabled = canRedo
        undoView?.isEnabled = canUndo
    }
}
