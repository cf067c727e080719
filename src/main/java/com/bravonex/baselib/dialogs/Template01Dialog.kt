/*
 * Displays a full-screen dialog with an optional header image, title, body text and call-to-action
 * button, each read from a nullable property backed by OptionalFragmentArgument. onViewCreated
 * fills the views from those values. It also wires the close and call-to-action buttons, which
 * both dismiss the dialog before notifying the optional listener. findCachedView keeps a per-id
 * lookup map for the current view hierarchy, and onDestroyView empties it so a recreated view is
 * searched afresh.
 */
package com.bravonex.baselib.dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bravonex.baselib.OptionalFragmentArgument
import com.bravonex.baselib.R
import com.bravonex.baselib.view.IconFontTextView

class Template01Dialog : AbsFullScreenDialog() {
    companion object {
        private val TAG = "Template01Dialog"
    }

    val headerImageRes: Int? by OptionalFragmentArgument()
    val headerImageUrl: String? by OptionalFragmentArgument()
    val titleStr: String? by OptionalFragmentArgument()
    val contentStr: String? by OptionalFragmentArgument()
    val ctaStr: String? by OptionalFragmentArgument()

    interface Listener {
        fun onCta()
        fun onClose()
    }

    @set:Suppress("unused")
    var listener: Listener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.common_dialog_01, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val imageView = view.findViewById<ImageView>(R.id.imageView)
        // fall back to the URL when no resource id was given
        if (headerImageRes?.let { Glide.with(imageView).load(it).into(imageView) } == null) {
            // Glide's into returns a non-null target, so this line runs only when headerImageRes
            // is null; with neither value the layout's own image stays.
            headerImageUrl?.let { Glide.with(imageView).load(it).into(imageView) }
        }

        val titleView = view.findViewById<TextView>(R.id.title)
        // A null title hides the view, but an empty string leaves it shown with no text.
        if (titleStr != null) {
            titleView.text = titleStr
        } else {
            titleView.visibility = View.GONE
        }
        val contentView = view.findViewById<TextView>(R.id.content)
        if (contentStr != null) {
            contentView.text = contentStr
        } else {
            contentView.visibility = View.GONE
        }
        val ctaView = view.findViewById<TextView>(R.id.cta_btn)
        // Without ctaStr the button keeps the layout's text and stays visible.
        if (ctaStr != null) {
            ctaView.text = ctaStr
        }

        (findCachedView(R.id.close_btn) as IconFontTextView).setOnClickListener {
            // The dialog is dismissed before the callback runs, and the callback is skipped when
            // no listener was set.
            dismissAllowingStateLoss()
            listener?.onClose()
        }

        ctaView.setOnClickListener {
            dismissAllowingStateLoss()
            listener?.onCta()
        }
    }

    private var cachedViews: HashMap<Int, View?>? = null

    /**
     * Checks the map first and calls findViewById only on a miss; returns null while the fragment
     * has no view, and a stored null is looked up again on the next call.
     */
    fun findCachedView(id: Int): View? {
        if (cachedViews == null) cachedViews = hashMapOf()
        var cachedView: View? = cachedViews!![id]
        if (cachedView == null) {
            val view = view ?: return null
            cachedView = view.findViewById(id)
            cachedViews!![id] = cachedView
        }
        return cachedView
    }

    fun clearViewCache() {
        cachedViews?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }
}
