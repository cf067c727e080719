/*
 * Binds one font entry of the store list to its row views, either as a collapsible group or as a
 * single font. A group inflates one child row per child font and binds each with its own nested
 * FontViewHolder. A single font gets an action button, a progress bar and a downloaded marker that
 * follow its download state. bind first sets text, click tags and visibility, then picks a preview
 * image and hands it to Glide, whose listener swaps between the image and the plain title.
 * getArchiveState turns the local copy and the progress into an ArchiveState, and
 * applyArchiveState shows exactly one matching control.
 */
package com.bravonex.app.store.ui.holder

import android.content.Context
import android.graphics.ColorMatrixColorFilter
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.google.gson.Gson
import com.bravonex.app.R
import com.bravonex.app.cloud.fontlist.FontsInfo
import com.bravonex.app.common.utils.DensityUtils
import com.bravonex.app.iab.IabUtils
import com.bravonex.app.resources.ResourceRepository
import com.bravonex.app.resources.ResourceInfoHelper
import com.bravonex.app.resources.font.FontResourceInfo
import com.bravonex.baselib.prefs.AppSettings
import com.bravonex.baselib.resources.BaseResourcesInfo

class FontViewHolder(private val context: Context, itemView: View) :
    BaseViewHolder(itemView) {
    override fun initViews(itemView: View) {}
    private val groupLayout = itemView.findViewById<LinearLayout>(R.id.group_layout)
    private val banner = itemView.findViewById<View>(R.id.store_item_banner)
    private val image = itemView.findViewById<ImageView>(R.id.store_font_item_image)
    private val title = itemView.findViewById<TextView>(R.id.store_font_item_text)
    private val button = itemView.findViewById<TextView>(R.id.store_item_btn)
    private val downloadedButton = itemView.findViewById<View>(R.id.store_downloaded_btn)
    private val premiumIcon = itemView.findViewById<View>(R.id.store_font_item_premium_icon)
    private val progressBar =
        itemView.findViewById<ProgressBar>(R.id.store_font_item_download_progress)
    private val expand = itemView.findViewById<TextView>(R.id.store_font_item_expand)

    /**
     * Only FontResourceInfo is handled; any other info, or null, leaves the row as it was last
     * bound.
     */
    override fun bind(info: BaseResourcesInfo?, url: String, listener: View.OnClickListener) {
        if (info is FontResourceInfo) {
            // Colour matrix that inverts red, green and blue and keeps alpha: each channel becomes
            // 255 minus itself, so a black pixel (0) turns white (255).
            image.colorFilter =
                ColorMatrixColorFilter(floatArrayOf(-1f, 0f, 0f, 0f, 255f, 0f, -1f, 0f, 0f, 255f, 0f, 0f, -1f, 0f, 255f, 0f, 0f, 0f, 1f, 0f))
            title.text = info.displayName
            title.visibility = View.VISIBLE

            // A group row shows only the expand indicator; the banner's tag and click let the
            // shared listener identify the group, for example to toggle it.
            if (info.isGroup) {
                banner.tag = info
                banner.setOnClickListener(listener)
                expand.visibility = View.VISIBLE
                premiumIcon.visibility = View.GONE
                button.visibility = View.GONE
                downloadedButton.visibility = View.GONE
                progressBar.visibility = View.GONE

                // Rotates the indicator half a turn when expanded and back to 0 when collapsed,
                // animating from its current angle.
                expand.animate().rotationX(if (info.isExpanded) 180f else 0f).start()

                // Holders are recycled, so child rows added for a previous item are removed first,
                // keeping only the first child of groupLayout.
                if (groupLayout.childCount > 1) {
                    groupLayout.removeViews(1, groupLayout.childCount - 1)
                }
                if (info.isExpanded) {
                    // Each child row is bound by a new FontViewHolder, so the child layout is
                    // searched for the same view ids; children get the same listener and an empty
                    // url.
                    for (i in info.childFonts) {
                        val layout = LayoutInflater.from(context)
                            .inflate(R.layout.store_font_child_item, groupLayout, false)
                        FontViewHolder(context, layout).bind(i, "", listener)
                        groupLayout.addView(layout)
                    }
                } else {
                    if (groupLayout.childCount > 1) {
                        groupLayout.removeViews(1, groupLayout.childCount - 1)
                    }
                }
            } else {
                // A single-font row reused from an expanded group must lose that group's child
                // rows.
                if (groupLayout.childCount > 1) {
                    groupLayout.removeViews(1, groupLayout.childCount - 1)
                }

                banner.tag = info
                banner.setOnClickListener(listener)

                // The info is stored as the tag on banner, button and downloadedButton, so one
                // listener can tell which font and which control was tapped.
                button.tag = info
                button.text = button.resources.getString(
                    if (IabUtils.isPremiumUser()) R.string.detail_dialog_download
                    else R.string.store_free
                )
                button.setOnClickListener(listener)
                downloadedButton.tag = info
                downloadedButton.setOnClickListener(listener)

                // Type 1 fonts show the premium icon only to users who are not premium; every
                // other type never shows it.
                if (info.type == 1) {
                    premiumIcon.visibility =
                        if (IabUtils.isPremiumUser()) View.GONE else View.VISIBLE
                } else {
                    premiumIcon.visibility = View.GONE
                }
                expand.visibility = View.GONE

                // The state is computed and applied last, after the button has its label and tag.
                applyArchiveState(getArchiveState(info), info)
            }

            val preview: String?
            val previewJson = info.previewUrl
            // previewUrl must hold a JSON array of preview entries; for a single font, an
            // empty array leaves no preview to load.
            val previewUrls = Gson().fromJson(previewJson, Array<FontsInfo.Data.Font.Variant.PreviewUrl>::class.java)
            if (!info.isGroup) {
                // Prefers the preview entry whose lang equals the chosen font language, otherwise
                // the first entry, otherwise null; with entries en and ja and language fr, the en
                // url is used.
                preview = previewUrls.firstOrNull {
                    it.lang == AppSettings.font_language
                }?.url ?: previewUrls.firstOrNull()?.url
            } else {
                // Groups show their logo instead of a font preview.
                preview = info.logoUrl
            }

            // Loads into a 100 dp by 30 dp target, caching the transformed resource on disk; a
            // failed load falls back to a transparent drawable.
            Glide.with(banner.context)
                .load(preview)
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .override(DensityUtils.dp2px(context, 100f), DensityUtils.dp2px(context, 30f))
                .error(ColorDrawable(context.resources.getColor(R.color.transparent)))
                .centerCrop()
                .listener(object : RequestListener<Drawable> {
                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: Target<Drawable>,
                        isFirstResource: Boolean
                    ): Boolean {
                        image.visibility = View.GONE
                        title.visibility = View.VISIBLE
                        // Returning true tells Glide the failure is handled, so the title text
                        // stays visible in place of the image.
                        return true
                    }
                    override fun onResourceReady(
                        resource: Drawable,
                        model: Any,
                        target: Target<Drawable>?,
                        dataSource: DataSource,
                        isFirstResource: Boolean
                    ): Boolean {
                        image.visibility = View.VISIBLE
                        title.visibility = View.GONE
                        // Returning false lets Glide put the drawable into the image view as
                        // usual; the title is hidden because the image shows the font.
                        return false
                    }
                })
                .into(image)
        }
    }

    /**
     * Requires info to be a ResourceRepository; the cast throws otherwise. A local copy wins over any
     * recorded progress.
     */
    private fun getArchiveState(info: BaseResourcesInfo): ArchiveState {
        val resource = info as ResourceRepository
        if (ResourceInfoHelper.isDownloadedToLocal(resource)) {
            return ArchiveState.ARCHIVE_STATE_DOWNLOADED
        }

        // Progress from 0 to 99 means a download is running; with no local copy, a value of -1 or
        // 100 counts as not downloaded.
        return if (info is FontResourceInfo && info.downloadProgress >= 0 && info.downloadProgress < 100) {
            ArchiveState.ARCHIVE_STATE_DOWNLOAD_IN_PROGRESS
        } else {
            ArchiveState.ARCHIVE_STATE_NOT_DOWNLOADED
        }
    }

    /**
     * Each branch sets the visibility of all three controls, so a recycled row never keeps a
     * control from its previous state.
     */
    private fun applyArchiveState(state: ArchiveState, info: BaseResourcesInfo) {
        when (state) {
            ArchiveState.ARCHIVE_STATE_NOT_DOWNLOADED -> {
                // Type 1 fonts offer the download button only to premium users; all other types
                // always show it.
                if (info.type != 1) {
                    button.visibility = View.VISIBLE
                } else {
                    button.visibility =
                        if (IabUtils.isPremiumUser()) View.VISIBLE else View.GONE
                }

                progressBar.visibility = View.GONE
                downloadedButton.visibility = View.GONE
            }
            ArchiveState.ARCHIVE_STATE_DOWNLOAD_IN_PROGRESS -> {
                button.visibility = View.GONE
                if (info is FontResourceInfo) {
                    // Shows the latest percentage and asks the bar to redraw.
                    progressBar.progress = info.downloadProgress
                    progressBar.invalidate()
                }
                progressBar.visibility = View.VISIBLE
                downloadedButton.visibility = View.GONE
            }
            ArchiveState.ARCHIVE_STATE_DOWNLOADED -> {
                button.visibility = View.GONE
                progressBar.visibility = View.GONE
                downloadedButton.visibility = View.VISIBLE
            }
        }
    }

    /**
     * The three download states a single font row can show; getArchiveState picks one and
     * applyArchiveState maps it to the controls.
     */
    enum class ArchiveState {
        ARCHIVE_STATE_NOT_DOWNLOADED, ARCHIVE_STATE_DOWNLOAD_IN_PROGRESS, ARCHIVE_STATE_DOWNLOADED
    }
}
