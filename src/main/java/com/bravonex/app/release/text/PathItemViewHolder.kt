/*
 * Holds the views of one path-list row: the root that takes clicks, an image for the SVG preview,
 * and a clear icon that is shown in place of the image on the first row.
 */
package com.bravonex.app.release.text

import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bravonex.app.R
import com.bravonex.baselib.view.IconFontTextView

class PathItemViewHolder(view: View) :  RecyclerView.ViewHolder(view) {

    val root: View = itemView.findViewById<View>(R.id.path_item_root)

    val image: ImageView = itemView.findViewById<View>(R.id.svg_img) as ImageView

    /**
     * 清除图标
     */
    val clearIcon: IconFontTextView = itemView.findViewById(R.id.clear_icon)
}
