/*
 * Connects the doodle action panel to a bound DoodleView. It registers itself as the panel's
 * listener in onCreateView. After a panel click, an undo or a successful redo, it reads the sizes
 * of the view's doodleList and redoDoodleList to decide which buttons are enabled. bindDoodleView
 * must run first, because every handler does nothing while the view is null.
 */
package com.bravonex.app.release

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

class FragmentDoodleTop : AbstractFragmentActionPanel(), AbstractFragmentActionPanel.ActionPanelListener {

    private var doodleView : DoodleView? = null;

    fun bindDoodleView(doodleView: DoodleView) {
        this.doodleView = doodleView
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        setListener(this)
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onActionViewClick(v: View) {
        super.onActionViewClick(v)
        doodleView?.run {
            // A non-empty redo list enables redo, and a non-empty stroke list enables undo.
            val canRedo = redoDoodleList.size > 0
            val canUndo = doodleList.size > 0
            updateButtons(canRedo, canUndo)
        }
    }

    override fun onPanelClose() {
        doodleView?.run {
            // Only an edit in progress is finished, and editing is switched off before finishing.
            if(editing) {
                canEdit = false
                finishEdit()
            }
        }
        // Done closes the panel; the strokes stay on the doodle layer.
        (activity as? EditorCallback)?.dismiss()
    }

    override fun onUndo() {
        doodleView?:return
        doodleView?.undo()
        val canRedo = doodleView!!.redoDoodleList.size > 0
        val canUndo = doodleView!!.doodleList.size > 0
        updateButtons(canRedo, canUndo)
    }

    override fun onRedo() {
        doodleView?:return
        // Buttons are refreshed only when redo reports that it actually redid something.
        if (doodleView?.redo() == true) {
            val canRedo = doodleView!!.redoDoodleList.size > 0
            val canUndo = doodleView!!.doodleList.size > 0
            updateButtons(canRedo, canUndo)
        }
    }

    override fun onClear() {
        doodleView?:return
        doodleView!!.canEdit = false
        doodleView!!.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
    }

}
