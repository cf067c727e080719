/*
 * Renders one promoted banner in the home list. Binding sets the optional title, loads the first
 * image from the detail data and rebuilds a BannerFeatureDetailData from the detail's action type
 * and content. A click reports a position event and then passes that data to BannerActionHandler;
 * clicks are ignored once MainPage is finishing. When alreadyVisible is false, onVisible stores
 * the card's position, and the click report uses that stored position.
 */
package com.bravonex.app.newhome.cards

import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bravonex.app.MainPage
import com.bravonex.app.R
import com.bravonex.app.home.BannerActionHandler
import com.bravonex.app.newhome.model.HomePageDetailData
import com.bravonex.baselib.common.BaseViewHolder
import com.bravonex.baselib.gridlog.MainPageLog
import com.bravonex.baselib.gridlog.PositionEvent
import com.bravonex.baselib.sns.data.response.indexfeature.BannerFeatureDetailData

class HomeBannerCard(private val mainPage: MainPage,
                     private val homePageDetailData: HomePageDetailData,
                     private val title: String,
                     private val sourceId: Int) : HomeCardBase(), View.OnClickListener  {

    /**
     * Null until the first bind, so a click before then does nothing.
     */
    private var bannerData: BannerFeatureDetailData? = null

    override fun getLayoutId(): Int {
        return R.layout.home_promoted_card_item_layout
    }

    override fun getCount(): Int {
        return 0
    }

    override fun bindItem(holder: BaseViewHolder, position: Int) {
        bindBannerViews(holder.itemView)
    }

    private fun bindBannerViews(view: View) {

        val bannerTitle = view.findViewById<TextView>(R.id.promoted_banner_title)
        val imageView = view.findViewById<ImageView>(R.id.promoted_banner_img)
        val touchView = view.findViewById<View>(R.id.touch_view)

        // An empty title leaves the layout's existing text in place.
        if (title.isNotEmpty()) {
            bannerTitle.text = title
        }

        // Rebuilt on every bind from the same detail data.
        bannerData = BannerFeatureDetailData().apply {
            type = homePageDetailData.actionType
            actionContent = homePageDetailData.actionContent
        }



        // The card itself handles the click; if touchView is absent, the banner gets no click
        // handler.
        touchView?.setOnClickListener(this)

        loadBannerImage(imageView, homePageDetailData)
    }

    private fun loadBannerImage(imageView: ImageView?, detailData: HomePageDetailData) {
        if (imageView != null) {
            // An empty image list gives an empty URL, which skips loading and leaves the image
            // view as it was.
            val imageUrl = if (detailData.images.size > 0) {
                detailData.images[0]
            } else {
                ""
            }

            if (!TextUtils.isEmpty(imageUrl)) {
                // Caches the decoded resource on disk and turns off Glide's animation, so the
                // image appears without a transition.
                Glide.with(mainPage)
                        .load(imageUrl)
                        .centerCrop()
                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                        .dontAnimate()
                        .into(imageView)
            }
        }
    }

    override fun onClick(v: View?) {
        // Keeps a banner action from starting on an activity that is closing.
        if (mainPage.isFinishing) {
            return
        }

        val data = bannerData
        if (data != null) {
            // banner 点击上报
            PositionEvent(getPosition().toByte(), 3.toByte(),
                    2.toByte(), 1.toByte(),
                    sourceId.toString()).report()
            MainPageLog.logFeatureOpen(1.toByte())
            BannerActionHandler.handleBannerClick(mainPage, data)

        }
    }

    override fun onVisible(alreadyVisible: Boolean, position: Int) {
        super.onVisible(alreadyVisible, position)
        // Only a call with alreadyVisible false records the position and logs a view; other
        // visibility callbacks add nothing.
        if (!alreadyVisible) {
            setPosition(position)
            MainPageLog.logFeatureView(1.toByte())
            PositionEvent(position.toByte(), 3.toByte(),
                    1.toByte(), 1.toByte()).report()
        }
    }
}
