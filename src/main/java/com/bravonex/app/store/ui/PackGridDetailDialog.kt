/*
 * Shows the detail dialog for a layout pack: the title, a description with the number of pages,
 * and a two-column grid of page images. The methods that override BasePGDetailDialog hooks supply
 * an empty resource list, the archive path from resource.archivesPath and the fixed type string.
 * GridAdapter reuses rows through ItemViewHolder and shows the default placeholder on each bind.
 * loadPoster hides the placeholder once Glide delivers the image.
 */
package com.bravonex.app.store.ui

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.bravonex.app.R
import com.bravonex.baselib.common.TheApplication
import com.bravonex.baselib.resources.PackGridResourceInfo

/**
 * 排版详情页
 */

class PackGridDetailDialog : BasePGDetailDialog<PackGridResourceInfo>() {
    /**
     * Declared nullable but set to an empty string, and loadArguments maps null to an empty string
     * as well.
     */
    private val resourceType: String? = ""

    /**
     * A new, empty list from inflateView on each call.
     */
    override fun getResourceList(): List<PackGridResourceInfo> {
        return inflateView()
    }

    /**
     * An empty path means either the resource or its archivesPath is null.
     */
    override fun resolveArchivePath(): String {
        return resource?.archivesPath ?: ""
    }

    protected fun inflateView(): ArrayList<PackGridResourceInfo> {
        return ArrayList()
    }

    override fun initTypeState() {
        // resource is used without a null check here, so it must be set before this runs.
        titleView.text = resource.resourceDisplayName

        // The format string receives the number of page names, so six names give num = 6; the same
        // names feed the grid.
        val description = resources.getString(R.string.layouts)
        val num = resource.getPageNames().size
        descriptionView.text = String.format(description, num)

        gridView.numColumns = 2
        gridView.adapter = GridAdapter(resource.getPageNames())
    }

    override fun setupSubviews() {}

    override fun loadArguments(): String {
        return resourceType ?: ""
    }

    /**
     * Null holders and empty URLs are skipped. Both listener callbacks return false, so Glide
     * still sets the image itself; on success the listener only hides defaultImage, and not while
     * the dialog is in an invalid state. Exceptions from the request are caught and ignored.
     */
    private fun loadPoster(img: String?, mViewHolder: ItemViewHolder?) {
        if (mViewHolder == null || TextUtils.isEmpty(img)) {
            return
        }
        try {
            // Glide.with(this) ties the request to this fragment's lifecycle.
            Glide.with(this)
                    .load(img)
                    .dontTransform()
                    .listener(object : RequestListener<Drawable> {
                        override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>, isFirstResource: Boolean): Boolean {
                            return false
                        }

                        override fun onResourceReady(resource: Drawable, model: Any, target: Target<Drawable>?, dataSource: DataSource, isFirstResource: Boolean): Boolean {
                            if (isInvalidState) {
                                return false
                            }
                            mViewHolder?.defaultImage?.visibility = View.GONE
                            return false
                        }
                    })
                    .into(mViewHolder.posterImage)
        } catch (e: Exception) {
        }
    }

    /**
     * Inner so that getView can call the dialog's loadPoster; the inflater uses the application
     * context.
     */
    inner class GridAdapter(private val items: List<String>) : BaseAdapter() {
        private var inflater: LayoutInflater = LayoutInflater.from(TheApplication.getAppContext())

        override fun getCount(): Int {
            return items.size
        }

        override fun getItem(position: Int): Any? {
            return getItemUrl(position)
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var view = convertView
            val holder: ItemViewHolder
            if (view == null) {
                view = inflater.inflate(R.layout.detail_dialog_item_common, parent, false)
                holder = ItemViewHolder()
                holder.posterImage = view.findViewById(R.id.image)
                // CENTER_INSIDE scales page images down to fit the cell without cropping.
                holder.posterImage.scaleType = ImageView.ScaleType.CENTER_INSIDE
                holder.defaultImage = view.findViewById(R.id.default_image)
                view.tag = holder
            } else {
                holder = view.tag as ItemViewHolder
            }

            // Reset to visible on each bind, because a recycled row may have had it hidden by an
            // earlier load.
            holder.defaultImage.visibility = View.VISIBLE
            loadPoster(getItemUrl(position), holder)
            return view
        }

        /**
         * Returns null past the end, which loadPoster treats as empty and loads nothing.
         */
        fun getItemUrl(position: Int): String? {
            return items.getOrNull(position)
        }
    }

    /**
     * getView sets both lateinit fields right after inflation, before any read.
     */
    private class ItemViewHolder {
        lateinit var posterImage: ImageView
        lateinit var defaultImage: View
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Page type 7 identifies this dialog, where the background dialog uses 5.
     */
    override fun getPageType() = 7

    companion object {
        @JvmStatic
        fun newInstance(info: PackGridResourceInfo, sourceType: Byte, isHomeBanner: Boolean): PackGridDetailDialog {
            val dialog = PackGridDetailDialog()
            val args = Bundle()
            args.putParcelable("resourceInfo", info)
            args.putParcelable("resourceInfoJson", info)
            args.putByte("source", sourceType)
            args.putBoolean("is_home_banner", isHomeBanner)
            dialog.arguments = args
            return dialog
        }
    }
}
