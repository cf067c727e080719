/*
 * Text input panel over the editor canvas: the bar's field is filled from the "text" argument, and
 * the initial tab, style uid and tab tag also come from the arguments. Confirm or the keyboard's
 * done key goes through applyText, which edits the selected text item or adds a centred new one,
 * then closes the panel through EditorActivity.showTextPanel. Opening the template tab hides the
 * bar's buttons and tab row; showConfirmButtons and setToolBarShown bring them back separately.
 */
package com.bravonex.app.release

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.fragment.app.Fragment
import com.bravonex.app.R
import com.bravonex.app.release.callback.EditableTextItem
import com.bravonex.baselib.common.CommonBaseFragment

/**
 * The editor's text panel (EditorActivity.showTextPanel): an input bar for the text, and tabs that
 * open the text panels above it; tab 2 is the template list, which brings its own cancel
 * button, so the bar's buttons hide while it is open.
 */
class FragmentTextEditNew : CommonBaseFragment() {
    /**
     * Kept so showTab, showConfirmButtons and applyText can reach the panel's views; while it is
     * null those calls change nothing.
     */
    private var rootView: View? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.text_edit_panel, container, false)
        rootView = view
        val input = view.findViewById<EditText>(R.id.edit_text)
        // Missing arguments or a missing key give an empty field.
        input.setText(arguments?.getString("text").orEmpty())
        input.imeOptions = EditorInfo.IME_ACTION_DONE
        input.setSingleLine()
        // The listener returns applyText's result, so an empty field leaves the done action
        // unconsumed and the keyboard handles it as usual.
        input.setOnEditorActionListener { _, actionId, _ -> actionId == EditorInfo.IME_ACTION_DONE && applyText() }
        view.findViewById<View>(R.id.edit_text_fg).visibility = View.GONE
        view.findViewById<View>(R.id.btn_confirm).setOnClickListener { applyText() }
        view.findViewById<View>(R.id.btn_cancel).setOnClickListener { editor()?.showTextPanel(false, false, 0, null, "", "") }
        // List position i opens tab i + 1 (font 1, templates 2, colour 3, opacity 4, curve 5,
        // background 6), so reordering the list changes which panel each button opens; the row
        // passes empty uid and tag, so no template style is preselected.
        listOf(R.id.text_tab_font, R.id.text_tab_template, R.id.text_tab_color, R.id.text_tab_alpha, R.id.text_tab_curve, R.id.text_tab_background)
            .forEachIndexed { i, id -> view.findViewById<View>(id).setOnClickListener { showTab(i + 1, "", "") } }
        // getInt gives 0 for a missing key too, and tab 0 opens nothing.
        showTab(arguments?.getInt("tab") ?: 0, arguments?.getString("uid").orEmpty(), arguments?.getString("tabTag").orEmpty())
        return view
    }

    private fun editor() = activity as? EditorActivity

    /** Opens the panel of tab (1 font, 2 templates, 3 colour, 4 opacity, 5 curve, 6 background) above the bar; 0 none. */
    fun showTab(tab: Int, selectedUid: String, tabTag: String) {
        // Without an EditorActivity host no panel is opened.
        val editor = editor() ?: return
        val panel: Fragment = when (tab) {
            1 -> FragmentTextFont()
            2 -> FragmentTextTemplate().apply {
                arguments = Bundle().apply {
                    putBoolean("from_text_edit_fragment", true)
                    putByte("FROM_SOURCE", 1)
                    putString("SELECTED_STYLE_ITEM_UID", selectedUid)
                    putString("SELECTED_STYLE_TAB", tabTag)
                }
            }
            3 -> FragmentHighLightColor()
            4 -> FragmentTextAlpha()
            5 -> FragmentTextCurve()
            6 -> FragmentBgList().apply { configure(true, false, true, FragmentBgList.MODE_TEXT) }
            else -> return
        }
        // Only the template tab hides these views; inside this class the tab row returns only
        // through setToolBarShown(true).
        if (tab == 2) {
            rootView?.findViewById<View>(R.id.btn_confirm)?.visibility = View.GONE
            rootView?.findViewById<View>(R.id.btn_cancel)?.visibility = View.GONE
            setToolBarShown(false)
        }
        // The tag is the panel's class name, so the same tab always carries the same tag in
        // text_panel_container.
        editor.showFragment(R.id.text_panel_container, panel, panel.javaClass.simpleName)
    }

    /** The bar's cancel and confirm buttons are back (the template list closed). */
    fun showConfirmButtons() {
        rootView?.findViewById<View>(R.id.btn_confirm)?.visibility = View.VISIBLE
        rootView?.findViewById<View>(R.id.btn_cancel)?.visibility = View.VISIBLE
    }

    /** Shows or hides the panel's tab row. */
    fun setToolBarShown(shown: Boolean) {
        rootView?.findViewById<View>(R.id.text_tabs)?.visibility = if (shown) View.VISIBLE else View.GONE
    }

    /** The typed text goes into the selected text item, or onto the canvas as a new one; the panel closes. */
    private fun applyText(): Boolean {
        val editor = editor() ?: return false
        val text = rootView?.findViewById<EditText>(R.id.edit_text)?.text?.toString().orEmpty()
        // Empty text leaves the panel open and returns false, which keeps the done key unconsumed.
        if (text.isEmpty()) return false
        val photoView = editor.photoView
        val selected = photoView.selectedItem
        // Any other selection, or none, leads to a new text item instead.
        if (selected is EditableTextItem) {
            // The same text keeps the colours picked for its letters (FragmentHighLightColor).
            if (text != selected.getTextContent()) selected.updateText(text)
        } else {
            val item = TextItem(editor, text)
            // The new item is sized to the whole photo view and laid out before it is placed; on a
            // 1080 by 1350 view it is centred at (540, 675).
            item.itemWidth = photoView.width
            item.itemHeight = photoView.height
            item.refreshLayout()
            item.moveTo(photoView.width / 2f, photoView.height / 2f)
            photoView.addItem(item)
            photoView.bringItemToFront(item)
        }
        photoView.invalidate()
        // The same call the cancel button makes closes the panel once the text is in place.
        editor.showTextPanel(false, false, 0, null, "", "")
        return true
    }

    companion object {
        const val fragmentTag = "FragmentTextEditNew"
    }
}
