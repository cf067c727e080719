/*
 * Shows a titled strip of social templates taken from the first detail entry of the home page
 * data. Each bind creates a new horizontal LinearLayoutManager and SocialTemplateAdapter. The card
 * passes itself to the adapter so the adapter can read the card's position when it reports clicks.
 * When alreadyVisible is false, onVisible stores that position and logs a view.
 */
package com.bravonex.app.newhome.cards

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bravonex.app.MainPage
import com.bravonex.app.R
import com.bravonex.app.newhome.adapters.SocialTemplateAdapter
import com.bravonex.app.newhome.model.HomePageData
import com.bravonex.baselib.common.BaseViewHolder
import com.bravonex.baselib.gridlog.MainPageLog
import com.bravonex.baselib.gridlog.PositionEvent

class HomeSocialTemplateCard(private val mainPage: MainPage, private val homePageData: HomePageData) : HomeCardBase()  {

    /**
     * Both lateinit fields are assigned only when the template list is non-empty; reading them
     * before that throws.
     */
    private lateinit var recycleView: RecyclerView
    private lateinit var socialTemplateAdapter: SocialTemplateAdapter

    override fun getLayoutId(): Int {
        return R.layout.home_social_template_item_layout
    }

    override fun getCount(): Int {
        return 0
    }

    override fun bindItem(holder: BaseViewHolder, position: Int) {
        bindTemplateViews(holder.itemView)
    }

    private fun bindTemplateViews(view: View) {

        val templateTitleView = view.findViewById<TextView>(R.id.social_template_title)
        // An empty title leaves the layout's existing text.
        if (homePageData.title.isNotEmpty()) {
            templateTitleView.text = homePageData.title
        }

        // Only the first detail entry is read.
        val detailData = homePageData.detailDataList[0]
        val itemList = detailData.templateDataList

        // With an empty list the RecyclerView is left without a new adapter.
        if (itemList.isNotEmpty()) {
            recycleView = view.findViewById(R.id.social_template_list)
            val layoutManger = LinearLayoutManager(mainPage)
            layoutManger.orientation = LinearLayoutManager.HORIZONTAL

            recycleView.layoutManager = layoutManger
            socialTemplateAdapter = SocialTemplateAdapter(itemList, mainPage, this)
            recycleView.adapter = socialTemplateAdapter
        }
    }

    fun getPositionByte(): Byte {
        // Converts the stored position to a Byte for the log events; Kotlin's toByte wraps values
        // above 127, so 130 becomes -126.
        return super.getPosition().toByte()
    }

    override fun onVisible(alreadyVisible: Boolean, position: Int) {
        super.onVisible(alreadyVisible, position)
        if (!alreadyVisible) {
            setPosition(position)
            MainPageLog.logFeatureView(31.toByte())
            PositionEvent(position.toByte(), 2.toByte(),
                    1.toByte(), 1.toByte()).report()
        }
    }
}
