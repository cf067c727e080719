/*
 * Shows a strip of social templates. Each cell loads its template image with Glide into a cell of
 * fixed height, and the cell's width follows the template's aspect ratio. At bind time the
 * TemplateData is stored in the touch view's tag. The click handler reads it back, looks up the
 * matching grid item to decide whether it is an in-app purchase, and asks MainPage to launch the
 * grid template. Each click also reports feature and position events, using the position byte of
 * the owning card.
 */
package com.bravonex.app.newhome.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bravonex.app.MainPage
import com.bravonex.app.R
import com.bravonex.app.common.GridDataManager
import com.bravonex.app.newhome.cards.HomeSocialTemplateCard
import com.bravonex.app.newhome.model.NewMainPageContent
import com.bravonex.app.newhome.model.TemplateData
import com.bravonex.app.release.gridtemplate.GridTemplateLaunchInfo
import com.bravonex.app.release.gridtemplate.util.mapIosLayoutId
import com.bravonex.app.release.gridtemplate.util.ratioTypeToAspect
import com.bravonex.app.release.ratio.RatioTable
import com.bravonex.baselib.dpToPx
import com.bravonex.baselib.image.ImageLoadOptions
import com.bravonex.baselib.gridlog.MainPageLog
import com.bravonex.baselib.gridlog.PositionEvent

class SocialTemplateAdapter(private val localTemplateList: ArrayList<TemplateData>, private val mMainPage: MainPage,
                            private val templateItem : HomeSocialTemplateCard) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Every cell gets this height; its width is derived from it for each template.
     */
    private var itemHeight = dpToPx(178)

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        bindViewHolder(holder as TemplateViewHolder, position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return createTemplateViewHolder(parent, viewType)
    }

    private fun createTemplateViewHolder(parent: ViewGroup, viewType: Int): TemplateViewHolder {
        return TemplateViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.social_template_list_item, parent, false))
    }

    private fun bindViewHolder(holder: TemplateViewHolder, position: Int) {

        val templateData = localTemplateList[position]

        templateData?.let {
            // The click handler reads the bound data back from this tag.
            holder.touchView.tag = it

            // A cell with an empty image URL or no template info keeps its previous size and
            // image, but still gets the click handler below.
            if (it.getImageUrl().isNotEmpty()) {

                val templateInfo = it.getTemplateInfo()
                if (templateInfo != null) {
                    // Maps the template's ratio type to an aspect type, then to a RatioTable entry
                    // that gives width and height.
                    val aspectType = ratioTypeToAspect(templateInfo.ratioType)
                    val ratioDef = RatioTable.getRatioInfo(aspectType)

                    try {

                        // The height stays fixed and the width scales with the ratio built from
                        // the RatioTable entry's width and height.
                        val widthHeightRatio = (ratioDef.width / ratioDef.height).toFloat()
                        holder.itemView.layoutParams.height = itemHeight
                        holder.itemView.layoutParams.width = (itemHeight * widthHeightRatio).toInt()

                        // Caches the source data on disk, center-crops into the cell and shows the
                        // default drawable if loading fails.
                        Glide.with(mMainPage)
                                .load(it.getImageUrl())
                                .diskCacheStrategy(DiskCacheStrategy.DATA)
                                .centerCrop()
                                .error(ImageLoadOptions.getDefaultDrawable())
                                .into(holder.imageView)
                    } catch (e: Exception) {
                        // Errors from sizing or starting the load, including OutOfMemoryError
                        // below, are printed, and binding carries on to set the click handler.
                        e.printStackTrace()
                    } catch (e: OutOfMemoryError) {
                        e.printStackTrace()
                    }
                }
            }

            holder.touchView.setOnClickListener {
                val templateData = holder.touchView.tag as TemplateData?

                if (templateData != null) {
                    val gridTemplateInfo = templateData.getTemplateInfo()
                    if (gridTemplateInfo != null) {
                        val templateId = templateData.getId().toString()
                        // A null layout id is mapped as an empty string, and a null mapped key is
                        // looked up as empty. If no grid item is found, the template counts as not
                        // an in-app purchase.
                        val gridKey = mapIosLayoutId(gridTemplateInfo.layoutId ?: "")
                        val gridItemInfo = GridDataManager.getGridItemInfoById(gridKey ?: "")
                        val isIap = if (gridItemInfo != null) GridDataManager.isIap(gridItemInfo) else false
                        val launchInfo =  GridTemplateLaunchInfo(gridTemplateInfo.templateUrl ?: "", templateId, gridTemplateInfo.templateType,
                                gridTemplateInfo.templateName, isIap)
                        // Carries the owning card's position byte and the template id with the
                        // launch.
                        val content = NewMainPageContent(templateItem.getPositionByte(), 2.toByte(),
                                templateId)
                        mMainPage.launchGridTemplate(launchInfo, content)

                        MainPageLog.logFeature(31.toByte(),
                                1.toByte(), 0)
                        // The card's position byte is only as current as its last first-time
                        // onVisible call.
                        PositionEvent(templateItem.getPositionByte(), 2.toByte(),
                                2.toByte(), 1.toByte(),
                                templateId).report()
                    }
                }
            }
        }
    }

    override fun getItemCount(): Int {
        // One cell per template; unlike PromoteLayoutAdapter, there are no fixed extra entries.
        return localTemplateList.size
    }
}
