/*
 * Keeps a header row's title view, looked up once by id; it is null when the layout has no view
 * with that id.
 */
package com.bravonex.app.release

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bravonex.app.R

class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val titleView: TextView? = itemView.findViewById(R.id.title)
}
