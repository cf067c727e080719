package com.bravonex.app.watermark.ui

import android.widget.ImageView
import com.bumptech.glide.i
import com.bumptech.glide.load.b.j

/**
 * Loads the image at the path or url into the view at IMMEDIATE priority.
 */
fun loadImage(image: ImageView, url : String) {
    com.bumptech.glide.e_2.b(image.context)
        .a(url )
        .a(j.b)
        .b(true)
        .a(i.IMMEDIATE)
        .j()
        .n()
        .a(image);
}

/**
 * Same load chain as loadImage, for a bundled resource id.
 */
fun loadImageResource(image: ImageView, resId : Int) {
    com.bumptech.glide.e_2.b(image.context)
        .a(resId)
        .a(j.b)
        .b(true)
        .a(i.IMMEDIATE)
        .j()
        .n()
        .a(image);
}
