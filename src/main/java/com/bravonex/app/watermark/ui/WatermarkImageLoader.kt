/*
 * Loads a path or URL, or a drawable resource id, into an ImageView through Glide at immediate
 * priority with center cropping. Both disk and memory caches are bypassed, so each call decodes
 * the source again instead of reusing a cached bitmap.
 */
package com.bravonex.app.watermark.ui

import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.engine.DiskCacheStrategy

fun loadImage(image: ImageView, url : String) {
    Glide.with(image.context)
        .load(url)
        .diskCacheStrategy(DiskCacheStrategy.NONE)
        .skipMemoryCache(true)
        .priority(Priority.IMMEDIATE)
        .dontTransform()
        .centerCrop()
        .into(image)
}

fun loadImageResource(image: ImageView, resId : Int) {
    Glide.with(image.context)
        .load(resId)
        .diskCacheStrategy(DiskCacheStrategy.NONE)
        .skipMemoryCache(true)
        .priority(Priority.IMMEDIATE)
        .dontTransform()
        .centerCrop()
        .into(image)
}
