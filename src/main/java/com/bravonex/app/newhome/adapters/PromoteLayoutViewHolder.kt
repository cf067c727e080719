/*
 * Holds the views of one layout cell, found by id once when the holder is created so each bind can
 * reuse them.
 */
package com.bravonex.app.newhome.adapters

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bravonex.app.R

class PromoteLayoutViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    val image = itemView.findViewById<ImageView>(R.id.img)
    /**
     * Clicks attach to this view, not to the root item view.
     */
    val clickArea = itemView.findViewById<View>(R.id.img_click_area)
    val name = itemView.findViewById<TextView>(R.id.name)
    val hot_tag = itemView.findViewById<ImageView>(R.id.hot_tag)
    val premium_tag = itemView.findViewById<ImageView>(R.id.premium_tag)

}
