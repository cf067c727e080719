/*
 * Lists a leading clear entry followed by one row per ItemSelectionTracker, and draws each row's
 * preview SVG in a selected or unselected colour depending on selectedKey. Binding reports each
 * row's key to TemplateDetailEvent at most once. A click stores the row's key as selectedKey and
 * passes the key and the h value to the listener; both are null for the clear entry. It then
 * rebinds every row so the highlight moves.
 */
package com.bravonex.app.release.text

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.caverock.androidsvg.h
import com.bravonex.app.R
import com.bravonex.baselib.gridlog.TemplateDetailEvent
import com.bravonex.imagelib.ItemSelectionTracker
import com.bravonex.imagelib.SvgBitmapRenderer

class TextPathAdapter(private val context: Context?, svgItemList: ArrayList<ItemSelectionTracker>)
    : RecyclerView.Adapter<PathItemViewHolder>() {

    interface OnPathSelectListener {
        fun onPathSelected(key: String?, svg: h?)
    }

    private val svgItems = svgItemList

    /**
     * Keys already reported, so that rebinding a row does not report it again; "1" is the entry
     * for the clear row.
     */
    private val loggedKeys = ArrayList<String>()

    /**
     * A null value selects the clear entry at position 0.
     */
    var selectedKey: String? = null

    private var listener: OnPathSelectListener? = null

    fun setOnPathSelectListener(listener: OnPathSelectListener) {
        this.listener = listener
    }

    override fun onBindViewHolder(holder: PathItemViewHolder, position: Int) {
        bindItem(holder, position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PathItemViewHolder {
        return inflateViewHolder(parent, viewType)
    }


    fun inflateViewHolder(parent: ViewGroup, viewType: Int): PathItemViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_text_path, parent, false)
        return PathItemViewHolder(view)
    }

    override fun getItemCount(): Int {
        return svgItems.size + 1 // path items + invisibility item
    }

    fun bindItem(holder: PathItemViewHolder, position: Int) {
        // Position 0 is the clear entry, so list rows are read at position - 1; for example,
        // position 3 shows svgItems[2].
        val isInvisibilityItem = position == 0

        if (isInvisibilityItem) { // invisibility item
            holder.image.visibility = View.GONE
            holder.clearIcon.visibility = View.VISIBLE
            if (selectedKey == null) {
                holder.clearIcon.setTextColor(context?.resources?.getColor(R.color.text_item_color_banner_clicked)!!)
            } else {
                holder.clearIcon.setTextColor(context?.resources?.getColor(R.color.text_path_item_unselected)!!)
            }
            if (!loggedKeys.contains("1")) {
                loggedKeys.add("1")
                TemplateDetailEvent.report(4.toByte(), "1")
            }

        } else {
            holder.image.visibility = View.VISIBLE
            holder.clearIcon.visibility = View.GONE
            if (svgItems[position - 1].getKey() == selectedKey) {
                holder.image.setImageBitmap(
                    SvgBitmapRenderer.instance().render(
                        svgItems[position - 1].getPreviewSvg(),
                        context?.resources?.getColor(R.color.text_item_color_banner_clicked),
                        25f
                    )
                )

            } else {
                holder.image.setImageBitmap(
                    SvgBitmapRenderer.instance().render(
                        svgItems[position - 1].getPreviewSvg(),
                        context?.resources?.getColor(R.color.text_path_item_unselected),
                        25f
                    )
                )

            }
            // Keys that convert to null or an empty string are not reported.
            val key = SvgBitmapRenderer.toKey(svgItems[position - 1].getKey())
            if (!key.isNullOrEmpty() && !loggedKeys.contains(key)) {
                loggedKeys.add(key)
                TemplateDetailEvent.report(4.toByte(), key)
            }

        }
        // The position and isInvisibilityItem captured here come from this bind.
        // notifyDataSetChanged then rebinds all rows so that both the old and the new selection
        // repaint.
        holder.root.setOnClickListener({
            var svg: h?
            if (isInvisibilityItem) {
                svg = null
            } else {
                svg = svgItems[position - 1].getPathSvg()
            }

            var key: String? = null

            if (isInvisibilityItem) {
                key = null
            } else {
                key = svgItems[position - 1].getKey()
            }
            selectedKey = key
            listener?.onPathSelected(key, svg)
            notifyDataSetChanged()
        })
    }
}
