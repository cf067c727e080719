/*
 * Holds the views of one image row and offers small setters that the adapter calls on each bind to
 * toggle the tags, the download bar and progress, and to load a thumbnail with Glide.
 */
package com.bravonex.app.release

import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bravonex.app.R

class ImageItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    lateinit var image: ImageView
    lateinit var imageNewTag: ImageView
    lateinit var imagePremiumTag: ImageView
    lateinit var downloadBarMain : View
    lateinit var progressView: ProgressBar
    lateinit var resourceTypeView: TextView

    /**
     * Views are looked up once per holder, and every later setter reuses these references across
     * rebinds.
     */
    init {
        image = itemView.findViewById(R.id.image)
        imageNewTag = itemView.findViewById(R.id.new_tag)
        imagePremiumTag = itemView.findViewById(R.id.premium2)
        downloadBarMain = itemView.findViewById(R.id.download_bar_main)
        progressView = itemView.findViewById(R.id.progress_bar)
        resourceTypeView = itemView.findViewById(R.id.resourceType)
    }

    /**
     * Each call replaces the item view's previous listener, so a recycled holder runs only the
     * block from its latest bind.
     */
    fun setOnItemClick(block: () -> Unit) {
        itemView.setOnClickListener { block() }
    }

    fun setPremiumVisible(visible: Boolean) {
        imagePremiumTag?.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun setNewTagVisible(visible: Boolean) {
        imageNewTag?.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun setDownloadBarVisible(visible: Boolean) {
        // INVISIBLE rather than GONE keeps the bar's space in the layout, so toggling it does not
        // shift the row.
        downloadBarMain?.visibility = if (visible) View.VISIBLE else View.INVISIBLE
    }

    fun setProgress(progress: Int) {
        progressView?.progress = progress
    }

    /**
     * Caches the fetched source data on disk, requests immediate priority, skips the fade-in and
     * center-crops to fill the image view.
     */
    fun loadImage(url: String) {
        Glide.with(image.context)
                .load(url)
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .priority(Priority.IMMEDIATE)
                .dontAnimate()
                .centerCrop()
                .into(image)
    }
}
