/*
 * Fills a grid of search-result images, each loaded asynchronously with Glide while a progress bar
 * shows. Binding stores the item's category index on the view holder. A tap on the image reads
 * that stored index and passes it to the listener set through setListener. The premium tag is set
 * visible or gone on every bind, so a recycled row never keeps a stale tag.
 */
package com.bravonex.app.store.ui.search

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.bravonex.app.R
import com.bravonex.baselib.search.SearchResults

class SearchResultAdapter(
    private val context: Context,
    private val dataList: List<SearchResults.SearchResultItem>
) : RecyclerView.Adapter<SearchResultAdapter.ResultViewHolder>() {

    /**
     * Null until setListener is called; until then, taps do nothing because of the safe call.
     */
    private var listener: OnResultClickListener? = null

    interface OnResultClickListener {
        fun onResultClick(categoryIndex: Int)
    }

    inner class ResultViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        // Value reported to the listener when the image is clicked
        private var categoryIndex = 0

        val loadingProgress: ProgressBar? = itemView.findViewById(R.id.result_img_loading_progress)
        val resultImage: ImageView? = itemView.findViewById(R.id.result_img)
        val premiumTag: View? = itemView.findViewById(R.id.premium_tag)

        fun getCategoryIndex(): Int {
            return categoryIndex
        }

        fun setCategoryIndex(categoryIndex: Int) {
            this.categoryIndex = categoryIndex
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ResultViewHolder {
        return ResultViewHolder(LayoutInflater.from(context).inflate(R.layout.search_result_item, parent, false))
    }

    override fun getItemCount(): Int {
        return dataList.size
    }

    /**
     * Every bind shows the spinner again because holders are recycled; it is hidden only when the
     * new image is ready.
     */
    override fun onBindViewHolder(holder: ResultViewHolder, position: Int) {
        holder.loadingProgress?.visibility = View.VISIBLE

        Glide.with(context).load(dataList[position].imageUrl).diskCacheStrategy(DiskCacheStrategy.RESOURCE).listener(object :
            RequestListener<Drawable> {
            // Returning false lets Glide apply its own failure handling; the progress bar is not
            // hidden on this path and stays visible.
            override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>, isFirstResource: Boolean): Boolean {
                return false
            }

            override fun onResourceReady(
                resource: Drawable,
                model: Any,
                target: Target<Drawable>?,
                dataSource: DataSource,
                isFirstResource: Boolean
            ): Boolean {
                // Returning false afterwards lets Glide still put the drawable into the image
                // view.
                holder.loadingProgress?.visibility = View.GONE
                return false
            }
        })
            .centerCrop()
            .into(holder.resultImage!!)

        // Stored on the holder so the click lambda reads the index of the item currently bound to
        // it.
        holder.setCategoryIndex(dataList[position].categoryIndex)

        holder.resultImage?.setOnClickListener { v ->
            listener?.onResultClick(holder.getCategoryIndex())
        }

        // Types 1 and 2 show the premium tag
        if(dataList[position].premiumType == 1 || dataList[position].premiumType == 2) {
            holder.premiumTag?.visibility = View.VISIBLE
        } else {
            // Any other premium type, including 0, hides the tag.
            holder.premiumTag?.visibility = View.GONE
        }

    }

    fun setListener(newListener: OnResultClickListener) {
        listener = newListener
    }

}
