/*
 * Builds the home-page banner card that links to settings, drafts and the premium area and shows a
 * premium status line. The init block subscribes to purchase-status LiveData with the fragment as
 * the lifecycle owner, caching each PremiumPayInfo and refreshing the text. bindItem looks up the
 * text view and click targets and then applies the cached state. Either step can happen first, so
 * updatePremiumText runs from both and does nothing until a pay info has arrived.
 */
package com.bravonex.app.newhome.cards

import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.lifecycle.Observer
import com.bravonex.app.MainPage
import com.bravonex.app.dialog.PremiumDetailDialog
import com.bravonex.app.iab.IabManager
import com.bravonex.app.iab.IabUtils
import com.bravonex.app.newhome.NewHomeFragment
import com.bravonex.app.newhome.model.HomePageDetailData
import com.bravonex.app.resources.PurchaseStatusLiveData
import com.bravonex.baselib.common.BaseViewHolder
import com.bravonex.baselib.gridlog.MainPageLog
import com.elmevia.collagemaker.R

class PremiumBannerItem(private val mainPage: MainPage, private val fragment: NewHomeFragment, private val model: HomePageDetailData?) : HomeCardBase(), View.OnClickListener {

    /**
     * Null until the card is bound and replaced on each bind, so a LiveData update that arrives
     * before binding only fills premiumInfo.
     */
    private var premiumStateText : TextView? = null
    private var premiumInfo : IabManager.PremiumPayInfo? = null

    init {
        PurchaseStatusLiveData.getInstance().purchaseInfoData.observe(fragment,
                Observer { payInfo ->
                    run {
                        // Updates that arrive while the fragment reports itself unavailable are
                        // dropped, and premiumInfo keeps its older value.
                        if (fragment.isUnavailable) {
                            return@run
                        }
                        premiumInfo = payInfo
                        updatePremiumText()
                    }
                })
    }

    override fun bindItem(holder: BaseViewHolder, position: Int) {
        bindViews(holder.itemView)
    }

    private fun bindViews(itemView: View) {
        itemView.findViewById<TextView>(R.id.main_feature_settings).setOnClickListener(this)
        itemView.findViewById<FrameLayout>(R.id.bottom_premium).setOnClickListener(this)
        itemView.findViewById<View>(R.id.draft).setOnClickListener(this)
        premiumStateText = itemView.findViewById(R.id.premium_state_text)
        updatePremiumText()
    }

    private fun updatePremiumText() {
        // With no pay info yet, the text keeps whatever the layout sets.
        premiumInfo?.also { premiumInfo ->
            if(premiumInfo.isPremium()) {
                premiumStateText?.setText(R.string.premium_title)
            } else {
                premiumStateText?.setText(R.string.mainpage_freetrial)
            }
        }
    }

    override fun onClick(v: View?) {
        // Clicks are ignored while the activity is finishing.
        if (mainPage.isFinishing) return
        when (v?.id) {
            R.id.main_feature_settings -> {
                MainPageLog.logFeatureOpen(22)
                mainPage.openSettings(false)
            }
            R.id.bottom_premium -> {
                // Before the first pay info arrives, tapping the premium area does nothing.
                premiumInfo?.also {
                    if(it.isPremium()) {
                        MainPageLog.logFeatureOpen(24)
                        showPremiumDialog()
                    } else {
                        MainPageLog.logFeatureOpen(23)
                        fragment.showSubscribeDialog()
                    }
                }

            }
            R.id.draft -> {
                openDraftPage()
            }
        }
    }

    private fun showPremiumDialog() {
        val dialog = PremiumDetailDialog()
        // When the fragment has no fragment manager, the dialog is created but never shown.
        fragment.fragmentManager?.also {
            dialog.show(it, "PremiumDetailDialog")
        }
    }

    override fun onVisible(visible: Boolean, position: Int) {
        super.onVisible(visible, position)
        // The view events are logged only when visible is false: 24 for premium users or 23
        // otherwise, then 22 in both cases.
        if(!visible){
            if(IabUtils.isPremiumUser()){
                MainPageLog.logFeatureView(24)
            }else{
                MainPageLog.logFeatureView(23)
            }
            MainPageLog.logFeatureView(22)
        }
    }

    private fun openDraftPage() {
        // While mainPage reports it is closing, both the click log and the drafts page are
        // skipped.
        if(!mainPage.isClosing()){
            MainPageLog.logFeatureClick(25);
            mainPage.openDrafts()
        }
    }

    override fun getCount(): Int = 0

    override fun getLayoutId(): Int = R.layout.home_banner_item_layout
}
