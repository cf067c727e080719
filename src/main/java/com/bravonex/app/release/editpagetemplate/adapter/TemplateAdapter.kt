/*
 * Lists template thumbnails in a RecyclerView, sizing each item to its template's aspect ratio at
 * a fixed 108dp height, and tracks one selected row. Thumbnails come from bundled assets when the
 * pid appears in LayoutTemplateRepository.cachedTemplates, otherwise from the thumbnail URL. Each
 * pid logs a display event once per adapter instance. An online click on a different template
 * moves the highlight, hands a GridTemplateLaunchInfo to the listener and logs a click event,
 * while an offline click shows a no-network dialog instead.
 */
package com.bravonex.app.release.editpagetemplate.adapter

import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bravonex.app.R
import com.bravonex.app.common.utils.DensityUtils
import com.bravonex.app.release.editpagetemplate.model.LayoutTemplateRepository
import com.bravonex.app.release.editpagetemplate.model.TemplateData
import com.bravonex.app.release.gridtemplate.GridTemplateLaunchInfo
import com.bravonex.app.release.gridtemplate.util.ratioTypeToAspect
import com.bravonex.app.release.ratio.RatioTable
import com.bravonex.baselib.gridlog.TemplateEditEvent
import com.bravonex.baselib.network.NetworkUtils

class TemplateAdapter(private val fragment: Fragment, private val templateList: ArrayList<TemplateData>, private val templateItemClickListener: OnTemplateClickListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Set in createHolder, so they stay zero until the first holder is created; bindHolder relies
     * on that order.
     */
    private var itemSize = 0
    private var itemSpacing = 0
    /**
     * Pid of the last accepted click; a repeat click on it does nothing.
     */
    private var selectedTemplateId = 0L
    /**
     * Highlighted row, where -1 means none; it is public so callers can preset it.
     */
    var selectedIndex = -1
    /**
     * Read once at construction; a later reassignment of cachedTemplates is not seen here.
     */
    private var availableTemplates: ArrayList<TemplateData>? = LayoutTemplateRepository.cachedTemplates
    /**
     * Pids already reported as shown, so each display event fires at most once per adapter.
     */
    private val reportedIds = ArrayList<Long>()

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast assumes every holder came from createHolder.
        bindHolder(holder as TemplateViewHolder, position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return createHolder(parent, viewType)
    }

    override fun getItemCount(): Int {
        return templateList.size
    }

    fun createHolder(parent: ViewGroup, viewType: Int): TemplateViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.editpage_template_list_item, parent, false)
        itemSize = DensityUtils.dpToPx(108f)
        itemSpacing = DensityUtils.dpToPx(6f)
        return TemplateViewHolder(view)
    }

    fun bindHolder(holder: TemplateViewHolder, position: Int) {
        val thumbData = templateList[position] ?: return
        // The tag carries the bound item, and the click listener reads the pid from it.
        holder.touchView.tag = thumbData
        // pid 隱藏
        holder.pidView.visibility = View.GONE

        if (selectedIndex == position) {
            holder.highlightView.visibility = View.VISIBLE
        } else {
            holder.highlightView.visibility = View.GONE
        }

        val templateUrl = thumbData.thumbnail
        // Sizing and image loading are skipped for an empty thumbnail or a missing
        // gridTemplateInfo.
        if (templateUrl.isNotEmpty()) {
            thumbData.gridTemplateInfo?.let { info ->
                val rtinfo = RatioTable.getRatioInfo(ratioTypeToAspect(info.ratioType))   //Ratio
                // Exceptions and OutOfMemoryError thrown here are only printed, so binding still
                // goes on to reporting and click wiring.
                try {
                    // Width over height; for example, with itemSize 324 px, spacing 18 and ratio
                    // 0.75, the image and touch area are 243x324 and the highlight is 261x342.
                    val ratio = (rtinfo.width / rtinfo.height).toFloat()

                    holder.imageView.layoutParams.height = itemSize
                    holder.imageView.layoutParams.width = (itemSize * ratio).toInt()

                    holder.touchView.layoutParams.height = itemSize
                    holder.touchView.layoutParams.width = (itemSize * ratio).toInt()

                    holder.highlightView.layoutParams.height = itemSize + itemSpacing
                    holder.highlightView.layoutParams.width = (itemSize * ratio).toInt() + itemSpacing

                    // Local templates load a bundled webp named by pid from assets; both paths
                    // cache only source data on disk.
                    if (isLocalTemplate(thumbData.pid)) {
                        Glide.with(fragment).load(Uri.parse("file:///android_asset/edit_page_template/${thumbData.pid}.webp")).diskCacheStrategy(DiskCacheStrategy.DATA).centerCrop().into(holder.imageView)
                    } else {
                        Glide.with(fragment).load(thumbData.thumbnail).diskCacheStrategy(DiskCacheStrategy.DATA).centerCrop().into(holder.imageView)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                } catch (e: OutOfMemoryError) {
                    e.printStackTrace()
                }
            }
        }

        if (!reportedIds.contains(thumbData.pid)) {
            TemplateEditEvent(thumbData.pid.toString(), 1).report()
            reportedIds.add(thumbData.pid)
        }
        holder.touchView.setOnClickListener {
            if (holder.touchView.tag == null) {
                return@setOnClickListener
            }
            val orgPid = (holder.touchView.tag as TemplateData).pid
            // The network is checked first; offline, no selection or callback happens.
            if (NetworkUtils.isNetworkAvailable()) {
                if (selectedTemplateId != orgPid) {
                    val orgTemplateData = (holder.touchView.tag as TemplateData)
                    // Templates without gridTemplateInfo ignore the click entirely.
                    orgTemplateData.gridTemplateInfo?.let {
                        // selectedIndex changes between the two calls, so both the old and the new
                        // row are redrawn.
                        notifyItemChanged(selectedIndex, Unit)
                        selectedIndex = position
                        notifyItemChanged(selectedIndex, Unit)
                        selectedTemplateId = orgPid
                        var pidName: String = orgTemplateData.pid.toString()
                        // A null templateUrl becomes an empty string, and the pid is passed as
                        // text.
                        var gridInfo: GridTemplateLaunchInfo? = GridTemplateLaunchInfo(it.templateUrl ?: "", pidName, it.templateType, it.templateName)
                        templateItemClickListener.onTemplateClick(orgPid, gridInfo!!)
                        TemplateEditEvent(thumbData.pid.toString(), 2).report()
                    }
                }
            } else {
                NetworkUtils.showNoNetworkDialog(fragment.activity)
            }
        }
    }

    private fun isLocalTemplate(pid: Long): Boolean {
        // Linear search over the list captured at construction; returns false when that list is
        // null.
        return availableTemplates?.any { it.pid == pid } == true
    }

    /**
     * Receives the clicked pid and the launch info built from its gridTemplateInfo.
     */
    interface OnTemplateClickListener {
        fun onTemplateClick(pid: Long, item: GridTemplateLaunchInfo)
    }
}
