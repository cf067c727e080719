/*
 * Shows the detail dialog for one background resource: a title, a description built from the
 * preview count, and a two-column grid of preview images. The methods that override
 * BasePGDetailDialog hooks supply the background-specific parts, and the resource arrives through
 * the "resourceInfo" argument that newInstance writes. onViewCreated picks either a premium layout
 * or the normal button area, and logs an operation when it picks the premium one. Starting a
 * download also sets the resource's lock state and unlocks its package in
 * BackgroundResourcesManager. PreviewAdapter sizes square cells from the screen width and loads
 * each URL with Glide.
 */
package com.bravonex.app.store.ui

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.LinearLayout
import com.bumptech.glide.Glide
import com.makeramen.roundedimageview.RoundedImageView
import com.bravonex.ad.loader.ToponRewardedAdLoader
import com.bravonex.app.R
import com.bravonex.app.common.utils.DensityUtils
import com.bravonex.app.iab.IabUtils
import com.bravonex.app.release.EditorActivity
import com.bravonex.app.resources.bg.BackgroundResourcesManager
import com.bravonex.app.resources.bg.BackgroundResourcesInfo
import com.bravonex.app.resources.bg.BackgroundUtils
import com.bravonex.baselib.gridlog.PremiumPlanLog
import com.bravonex.baselib.resources.BaseResourcesInfo

/**
 * 背景详情页
 */
class BackgroundResourceDetailDialog : BasePGDetailDialog<BackgroundResourcesInfo>() {
    /**
     * Returned by loadArguments as the fixed type string "background".
     */
    private val resourceType = "background"

    /**
     * Reads the manager singleton's list on every call, so nothing is cached in the dialog.
     */
    override fun getResourceList() = BackgroundResourcesManager.getInstance().resourceList

    private fun resolveDisplayName(info: BackgroundResourcesInfo) = info.displayName
    /**
     * With no resource, the title keeps whatever text it had, the description gets 0 and the grid
     * has no items.
     */
    override fun initTypeState() {

        resource?.let {
            val title = resolveDisplayName(it)
            // A null display name leaves the title view unchanged rather than clearing it.
            title?.let { titleView.text = it }
        }

        val description = resources.getString(R.string.detail_dialog_background)
        val num: Int = inflateView()
        // The format string receives the preview count, so three preview URLs give num = 3.
        descriptionView.text = String.format(description, num)

        // Two columns matches PreviewAdapter, which divides the free screen width by 2 for each
        // cell.
        gridView.numColumns = 2
        gridView.horizontalSpacing = DensityUtils.dpToPx(12F)
        gridView.verticalSpacing = DensityUtils.dpToPx(12F)

        val context = context
        // A null resource or a null preview array gives an empty list, and so an empty grid.
        val imgUrls = resource?.previewUrl?.toList() ?: emptyList()
        gridView.adapter = PreviewAdapter(context, imgUrls)
    }

    /**
     * The base download runs first, then the resource is marked with lock state 4 and its package
     * is unlocked; a null resource passes an empty package name.
     */
    override fun startDownload() {
        super.startDownload()
        resource?.lockState = 4
        val packageName = resource?.packageName ?: ""
        BackgroundResourcesManager.unlockPackage(packageName)
    }

    /**
     * All three conditions must hold: the host is EditorActivity, the user is not premium, and the
     * resource is not free material.
     */
    override fun shouldShowPremium() = activity is EditorActivity && !IabUtils.isPremiumUser() && !BaseResourcesInfo.isFreeMaterial(resource)

    /**
     * A null resource yields an empty path instead of a lookup.
     */
    // The package's folder, as the sticker and filter details give theirs: the download unpacks into it.
    override fun resolveArchivePath(): String = if (resource == null) "" else BackgroundUtils.getBackgroundPath(resource!!.packageName)

    /**
     * Count of preview URLs, or 0 when the resource or its preview array is null.
     */
    private fun inflateView() = resource?.previewUrl?.size ?: 0

    override fun loadArguments() = resourceType

    /**
     * The two branches are mirror images: the premium branch hides the top bar and button area and
     * shows the one-step close button and container, and the other branch does the reverse. The ?.
     * calls skip any id the layout lacks.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (shouldShowPremium()) {
            view.findViewById<View>(R.id.button_area)?.visibility = View.GONE
            view.findViewById<View>(R.id.top)?.visibility = View.GONE
            view.findViewById<View>(R.id.one_step_close_btn)?.visibility = View.VISIBLE
            view.findViewById<View>(R.id.one_step_container)?.visibility = View.VISIBLE
            PremiumPlanLog.logOperation(41, mapSourceType(source), resource?.id, getPageType().toByte())
        } else {
            view.findViewById<View>(R.id.top)?.visibility = View.VISIBLE
            view.findViewById<View>(R.id.button_area)?.visibility = View.VISIBLE
            view.findViewById<View>(R.id.one_step_close_btn)?.visibility = View.GONE
            view.findViewById<View>(R.id.one_step_container)?.visibility = View.GONE
        }
    }

    /**
     * Only when the premium link is visible does the download button get a bottom margin from
     * cloudlib_dp9; the as? cast leaves params of other types alone.
     */
    override fun setupSubviews() {
        if (bePremiumLink.visibility == View.VISIBLE) {
            val lp = downloadButton.layoutParams as? LinearLayout.LayoutParams
            lp?.let {
                it.bottomMargin = resources.getDimensionPixelSize(R.dimen.cloudlib_dp9)
                downloadButton.layoutParams = it
            }
        }
    }

    /**
     * Nothing happens while isInvalidState is true. Actions 21 and 22 go to subscribe with the
     * mapped source and 4, and every other action goes to startSubscription.
     */
    override fun onAction(action: Byte) {
        if (isInvalidState) {
            return
        }
        if (action.toInt() == 21 || action.toInt() == 22) {
            subscribe(mapSourceType(action), 4)
        } else {
            startSubscription(mapSourceType(action))
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Page type 5 is also sent, as a byte, in the premium log in onViewCreated.
     */
    override fun getPageType() = 5

    /**
     * Nested rather than inner, so it holds no dialog reference. A null context leaves itemSize at
     * 0.
     */
    class PreviewAdapter(
            private val context: Context?,
            private val items: List<String>
    ) : BaseAdapter() {
        private var itemSize = 0

        init {
            // two columns, minus the horizontal paddings and margins around the grid
            val spaceH = DensityUtils.dpToPx(6F) * 2
            val contentSpace = DensityUtils.dpToPx(50F) * 2
            context?.let {
                // Example: if dpToPx gives 6 for 6 dp and 50 for 50 dp, a 1080 px wide screen
                // gives (1080 - 12 - 100) / 2 = 484 px per cell.
                itemSize = (it.resources.displayMetrics.widthPixels - spaceH - contentSpace) / 2
            }
        }

        override fun getCount() = items.size

        override fun getItem(position: Int): Any {
            return getItemUrl(position)
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // A recycled row already holds its RoundedImageView in tag, so only the Glide load is
            // redone, decoded at itemSize by itemSize.
            return if (convertView != null) {
                convertView.apply {
                    val img = convertView.tag as RoundedImageView
                    Glide.with(img)
                            .load(getItemUrl(position))
                            .override(itemSize, itemSize)
                            .into(img)
                }
            } else {
                // A new row gets square layout params of itemSize and stores its image view in tag
                // for later reuse.
                val view = LayoutInflater.from(parent.context).inflate(R.layout.detail_dialog_item_background, parent, false)
                view.layoutParams.apply {
                    height = itemSize
                    width = itemSize
                }

                val img = view.findViewById<RoundedImageView>(R.id.image)
                view.tag = img
                Glide.with(img)
                        .load(getItemUrl(position))
                        .override(itemSize, itemSize)
                        .into(img)

                view
            }
        }

        /**
         * Called by getItem and getView with positions below getCount.
         */
        fun getItemUrl(position: Int): String {
            return items.getOrNull(position)!!
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(
                info: BackgroundResourcesInfo?,
                rewardedAdLoader: ToponRewardedAdLoader?,
                sourceType: Byte,
                selectListener: BaseDetailDialog.SelectListener<*>?,
                tag: String?,
                isHomeBanner: Boolean
        ): BackgroundResourceDetailDialog {

            // The ad loader and select listener are set directly on the instance; the resource,
            // source, home-banner flag and tag go into the arguments, and a null or empty tag is
            // left out.
            val dialog = BackgroundResourceDetailDialog()
            dialog.setRewardedAdLoader(rewardedAdLoader)
            dialog.setSelectListener(selectListener)
            val args = Bundle()
            args.putParcelable("resourceInfo", info)
            args.putByte("source", sourceType)
            args.putBoolean("is_home_banner", isHomeBanner)
            if (!TextUtils.isEmpty(tag)) {
                args.putString("extra_detail_tag", tag)
            }
            dialog.arguments = args
            return dialog
        }

    }
}
