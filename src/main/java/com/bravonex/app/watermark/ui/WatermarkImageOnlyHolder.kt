/*
 * Holds the image view of an image-only watermark row, found once at construction.
 */
package com.bravonex.app.watermark.ui

import android.view.View
import android.widget.ImageView

import com.bravonex.app.R

class WatermarkImageOnlyHolder(itemView: View) : OnClickViewHolder(itemView) {
    val image: ImageView = itemView.findViewById(R.id.image)
}
