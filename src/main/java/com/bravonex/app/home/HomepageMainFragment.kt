/*
 * Builds the home screen's feature grid, bottom bar and one promotion card, sending each tap to
 * the hosting MainPage. Promotion data flows from HomeFeedRepository.indexPageData into the
 * companion's shared promotion field and then into bindPromotion, which picks a text or image
 * layout by style. Premium state flows separately from PurchaseStatusLiveData into premiumStatus
 * and updatePremiumText. Most open actions first read mainPage, which is set in onActivityCreated,
 * and do nothing while it is null or reports isBusy.
 */
package com.bravonex.app.home

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import com.bravonex.app.MainPage
import com.bravonex.app.MyProfileActivity
import com.bravonex.app.R
import com.bravonex.app.common.utils.SubscriptionChecker
import com.bravonex.app.dialog.PremiumDetailDialog
import com.bravonex.app.home.BannerActionHandler.handleBannerClick
import com.bravonex.app.iab.IabManager
import com.bravonex.app.iab.IabUtils
import com.bravonex.app.newhome.model.HomeDataRepository
import com.bravonex.app.newhome.model.HomeFeedRepository
import com.bravonex.app.newhome.model.HomePageDetailData
import com.bravonex.app.release.ParentActivity
import com.bravonex.app.release.PremiumDialogManager
import com.bravonex.app.resources.PurchaseStatusLiveData
import com.bravonex.app.store.ui.StoreActivity
import com.bravonex.app.utils.ImageLoader
import com.bravonex.baselib.gridlog.MainPageLog
import com.bravonex.baselib.sns.data.response.indexfeature.BannerFeatureDetailData
import com.bravonex.baselib.util.RemoteConfig
import com.bravonex.baselib.view.IconFontTextView
import com.bravonex.cloudlib.sns.main.MainBaseFragment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope

/**
 * The host activity is expected to be a MainPage; several paths cast it without checking.
 */
class HomepageMainFragment : MainBaseFragment(), View.OnClickListener, CoroutineScope by MainScope() {

    /**
     * Set in onActivityCreated. Until then it is null, so clicks routed through the busy guard are
     * ignored.
     */
    private var mainPage: MainPage? = null
    /**
     * Last purchase info received. It stays null until the live data first emits, and
     * updatePremiumText does nothing while it is null.
     */
    private var premiumStatus: IabManager.PremiumPayInfo? = null

    /**
     * The observer is registered at construction with the fragment as lifecycle owner, so it can
     * fire before any view exists.
     */
    init {
        PurchaseStatusLiveData.getInstance().purchaseInfoData.observe(this, Observer {
            if (isUnavailable) {
                return@Observer
            }
            // The value is stored before the text is updated, so the later call in onViewCreated
            // can apply it once the view exists.
            premiumStatus = it
            updatePremiumText()
        })
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Throws ClassCastException if the host activity is not a MainPage.
        mainPage = activity as MainPage
        MainPageLog.logFeatureView(32)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_homepage_main, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<IconFontTextView>(R.id.main_feature_settings).setOnClickListener(this)
        requireView().findViewById<ConstraintLayout>(R.id.func_main).setOnClickListener(this)
        requireView().findViewById<ConstraintLayout>(R.id.func_edit).setOnClickListener(this)
        requireView().findViewById<ConstraintLayout>(R.id.func_grid_view).setOnClickListener(this)
        requireView().findViewById<ConstraintLayout>(R.id.func_film_strip).setOnClickListener(this)
        requireView().findViewById<ConstraintLayout>(R.id.func_scrap_book).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.bg_main_page_jing_grids).setOnClickListener(this)
        requireView().findViewById<ConstraintLayout>(R.id.func_others).setOnClickListener(this)
        requireView().findViewById<ConstraintLayout>(R.id.bottom_store).setOnClickListener(this)
        requireView().findViewById<FrameLayout>(R.id.bottom_camera).setOnClickListener(this)
        requireView().findViewById<FrameLayout>(R.id.bottom_premium).setOnClickListener(this)
        requireView().findViewById<ConstraintLayout>(R.id.bottom_profile).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.draft).setOnClickListener(this)

        // With the remote flag off, the profile entry is removed. Otherwise an event is reported
        // with the same first code openProfile uses.
        if (!RemoteConfig.my_profile_entry_enabled) requireView().findViewById<ConstraintLayout>(R.id.bottom_profile).visibility = View.GONE
        else MainPageLog(33, 1).report()

        // A promotion cached in the companion from an earlier view skips the feed. This branch
        // binds without the premium visibility check that the observer applies.
        when {
            promotion != null -> {
                promotion?.let {
                    bindPromotion(it)
                }
            }
            else -> {
                // The observer is tied to viewLifecycleOwner, so it goes away with the view even
                // if no remote result ever arrives.
                HomeFeedRepository.indexPageData.observe(viewLifecycleOwner, Observer {
                    promotion =
                        if (it != null && it.dataSource == HomeDataRepository.sourceRemote) {
                            // Observation stops after the first remote result. Non-remote
                            // emissions keep the observer active and overwrite promotion each
                            // time.
                            HomeFeedRepository.indexPageData.removeObservers(viewLifecycleOwner)
                            // On a remote result with an empty index list this falls back to a
                            // placeholder with style -1, which bindPromotion hides. An empty detail
                            // list in the first entry falls back to the same placeholder.
                            it.value?.data?.indexList?.let { list ->
                                if (list.isNotEmpty() && list[0].detailDataList.isNotEmpty()) list[0].detailDataList[0]
                                else HomePageDetailData(0, "", ArrayList(), ArrayList(), 0, ArrayList(), "", "", "", "", "", -1, "")
                            }
                        } else {
                            // If the index list itself is null here, promotion becomes null and
                            // nothing is bound.
                            it?.value?.data?.indexList?.let { list ->
                                if (list.isNotEmpty()) {
                                    // Every null or empty step in this chain ends in the same
                                    // style -1 placeholder through the elvis below.
                                    list[0]?.detailDataList?.let { list1 ->
                                        if (list1.size > 0) list1[0] else null
                                    }
                                } else null
                            } ?: HomePageDetailData(0, "", ArrayList(), ArrayList(), 0, ArrayList(), "", "", "", "", "", -1, "")
                        }

                    // For example, a premium user with visableForPremium false gets no bind call,
                    // so the card keeps whatever visibility the layout gives it.
                    promotion?.also { p ->
                        if (IabUtils.isPremiumUser()) {
                            if (p.visableForPremium) showPromotion(p)
                        } else showPromotion(p)
                    }
                })
            }
        }

        // Applies premium info that arrived before the view existed, when the observer's view
        // lookup returned null.
        updatePremiumText()
    }


    /**
     * Style 0 shows a text card, style 1 shows an image card, and any other style, including the
     * -1 placeholder, hides the card.
     */
    private fun bindPromotion(promotion: HomePageDetailData) {
        when (promotion.style) {
            0 -> {
                view?.findViewById<CardView>(R.id.func_promotion_card)?.let { cardView ->
                    cardView.visibility = View.VISIBLE
                    cardView.findViewById<View>(R.id.func_promotion_card_layout).visibility = View.VISIBLE
                    cardView.findViewById<View>(R.id.image).visibility = View.GONE
                    // Color.parseColor throws IllegalArgumentException on strings it cannot parse,
                    // such as a missing leading '#'.
                    if (!TextUtils.isEmpty(promotion.bgColor)) {
                        cardView.findViewById<View>(R.id.func_promotion_card_layout).setBackgroundColor(Color.parseColor(promotion.bgColor))
                    }
                    // The icon is loaded only when at least one image URL exists. Otherwise the
                    // icon view keeps its previous content.
                    if (promotion.images.size > 0) {
                        ImageLoader.loadIcon(cardView.context, cardView.findViewById(R.id.func_icon), Uri.parse(promotion.images[0]), promotion.iconBgColor, true)
                    }
                    cardView.findViewById<TextView>(R.id.func_name)?.let {
                        it.text = promotion.title
                        if (!TextUtils.isEmpty(promotion.fontColor)) {
                            it.setTextColor(Color.parseColor(promotion.fontColor))
                        }
                    }
                    // The click listeners cast fragment.activity to MainPage, so they are attached
                    // only when that cast holds.
                    if (activity is MainPage) {
                        cardView.setOnClickListener(PromotionTextClickListener(cardView, this, promotion))
                    }
                    MainPageLog.logFeatureView(34)
                }
            }
            1 -> {
                // Unlike style 0, this uses requireView, which throws IllegalStateException if the
                // view is gone. It also reads images[0] without checking the list size.
                requireView().findViewById<CardView>(R.id.func_promotion_card).let { cardView ->
                    cardView.visibility = View.VISIBLE
                    cardView.findViewById<View>(R.id.func_promotion_card_layout).visibility = View.GONE
                    cardView.findViewById<View>(R.id.image).visibility = View.VISIBLE
                    ImageLoader.loadIcon(cardView.context, cardView.findViewById(R.id.image), Uri.parse(promotion.images[0]), promotion.iconBgColor, false)

                    if (activity is MainPage) {
                        cardView.setOnClickListener(PromotionImageClickListener(cardView, this, promotion))
                    }
                    MainPageLog.logFeatureView(34)
                }
            }
            else -> {
                // The safe call leaves nothing to do when the view is already destroyed.
                view?.findViewById<CardView>(R.id.func_promotion_card)?.visibility = View.GONE
            }
        }
    }

    private fun updatePremiumText() {
        // Picks the title string for premium users and the join prompt otherwise.
        premiumStatus?.apply {
            if (isPremium) {
                view?.findViewById<TextView>(R.id.premium_state_text)?.setText(R.string.premium_title)
            } else {
                view?.findViewById<TextView>(R.id.premium_state_text)?.setText(R.string.join_premium_cta)
            }
        }
    }

    /**
     * Dispatches on view id. Both the grid tile and the background image open the grid maker.
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            com.elmevia.collagemaker.R.id.main_feature_settings -> {
                openSettings()
            }
            com.elmevia.collagemaker.R.id.func_main -> {
                openHomeFeature()
            }
            com.elmevia.collagemaker.R.id.func_edit -> {
                openEditor()
            }
            com.elmevia.collagemaker.R.id.func_scrap_book -> {
                openScrapBook()
            }
            com.elmevia.collagemaker.R.id.func_others -> {
                openLibrary()
            }
            com.elmevia.collagemaker.R.id.bottom_store -> {
                openStore()
            }
            com.elmevia.collagemaker.R.id.bottom_camera -> {
                openCamera()
            }
            com.elmevia.collagemaker.R.id.bottom_premium -> {
                openPremium()
            }
            com.elmevia.collagemaker.R.id.bottom_profile -> {
                openProfile()
            }
            com.elmevia.collagemaker.R.id.draft -> {
                openDraft()
            }
            com.elmevia.collagemaker.R.id.func_film_strip -> {
                openFilmStrip()
            }
            com.elmevia.collagemaker.R.id.func_grid_view -> {
                openGridMaker()
            }
            com.elmevia.collagemaker.R.id.bg_main_page_jing_grids -> {
                openGridMaker()
            }
        }
    }

    private fun openSettings() {
        // If mainPage is null or busy, the method returns before logging, so no event is recorded
        // for ignored taps.
        val mainPage = mainPage?.let { if (it.isBusy()) null else it } ?: return
        MainPageLog.logFeature(22, 0, 0)
        mainPage.openSettings(false)
    }

    private fun openHomeFeature() {
        val mainPage = mainPage?.let { if (it.isBusy()) null else it } ?: return
        MainPageLog.logFeature(2, 1, 0)
        mainPage.openMainFeature()
    }

    private fun openEditor() {
        val mainPage = mainPage?.let { if (it.isBusy()) null else it } ?: return
        MainPageLog.logFeature(2, 2, 0)
        mainPage.openEditor()
    }

    private fun openLibrary() {
        val mainPage = mainPage?.let { if (it.isBusy()) null else it } ?: return
        MainPageLog.logFeatureOpen(26)
        mainPage.openOthers(null)
    }

    private fun openStore() {
        val mainPage = mainPage?.let { if (it.isBusy()) null else it } ?: return
        // The store is launched before the main page is finished, so the new activity is started
        // from a live context.
        StoreActivity
            .StoreIntentBuilder(mainPage)
            .setTab(-1)
            .setEntryType(1)
            .setStartFromMain(true)
            .setCallerClass()
            .launch()
        MainPageLog.logFeatureOpen(11)
        // The main page closes after the store opens, so leaving the store does not return to this
        // screen's activity.
        mainPage.finish()
    }

    private fun openCamera() {
        val mainPage = mainPage?.let { if (it.isBusy()) null else it } ?: return
        MainPageLog.logFeature(21, 0, 0)
        mainPage.openCamera(5)
    }

    private fun openPremium() {
        // Same busy guard as the other actions, written as a chain of lets instead of an early
        // return.
        mainPage?.let { if (it.isBusy()) null else it }?.let {
            if (IabUtils.isPremiumUser()) {
                MainPageLog.logFeatureOpen(24)
                // The detail dialog is skipped when fragmentManager is null.
                fragmentManager?.let { fm ->
                    PremiumDetailDialog().show(fm, "PremiumDetailDialog")
                }
            } else {
                MainPageLog.logFeatureOpen(23)
                (mainPage as ParentActivity?)?.showPremiumDialog(30, 99, "", SubscribeListener())
            }
        }
    }

    /**
     * Only a successful subscription has an effect: it asks the feed repository to reload.
     */
    internal class SubscribeListener : PremiumDialogManager.PremiumDialogListener {
        override fun onDialogDismiss() {}

        override fun onSubscribeSuccessDialogDismiss() {

        }

        override fun OnSubScribeSuccess() {
            HomeFeedRepository.indexPageData.refresh()
        }
    }

    /**
     * Unlike most actions here, this one does not consult mainPage or isBusy. It uses
     * requireContext, which throws if the fragment is detached.
     */
    private fun openProfile() {
        MainPageLog(33, 2).report()
        val myProfileIntent = Intent()
        myProfileIntent.setClass(requireContext(), MyProfileActivity::class.java)
        startActivity(myProfileIntent)
    }

    private fun openDraft() {
        val mainPage = mainPage?.let { if (it.isBusy()) null else it } ?: return
        MainPageLog.logFeatureClick(25)
        mainPage.openDraft()
    }

    private fun openScrapBook() {
        (mainPage?.let { if (it.isBusy()) null else it })?.openScrapBook()
    }

    private fun openFilmStrip() {
        (mainPage?.let { if (it.isBusy()) null else it })?.openFilmStrip()
    }

    private fun openGridMaker() {
        (mainPage?.let { if (it.isBusy()) null else it })?.openGridMaker()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Always reports false to the base class.
     */
    override fun canShow(): Boolean {
        return false
    }


    /**
     * Converts the promotion's action fields into banner data so the shared banner handler can run
     * it.
     */
    internal class PromotionTextClickListener(private val cardView: CardView, private val fragment: HomepageMainFragment, private val promotion: HomePageDetailData) : View.OnClickListener {
        override fun onClick(view: View) {
            val featureDetailData = BannerFeatureDetailData().also {
                it.type = promotion.actionType
                it.actionContent = promotion.actionContent
            }

            // Action type 33 is handled even when the check fails
            if (!SubscriptionChecker.isAvailable(cardView.context) && featureDetailData.type != 33) {
                return fragment.stopTiming()
            }

            handleBannerClick(fragment.activity as MainPage, featureDetailData)
            // The click is logged only after the banner handler runs.
            MainPageLog.logFeatureClick(34)
        }
    }

    /**
     * Identical flow to the text listener, but attached to the image layout.
     */
    internal class PromotionImageClickListener(private val cardView: CardView, private val fragment: HomepageMainFragment, private val promotion: HomePageDetailData) : View.OnClickListener {
        override fun onClick(view: View) {
            val featureDetailData = BannerFeatureDetailData().also {
                it.type = promotion.actionType
                it.actionContent = promotion.actionContent
            }
            // Action type 33 is handled even when the check fails
            if (!SubscriptionChecker.isAvailable(cardView.context) && featureDetailData.type != 33) {
                return fragment.stopTiming()
            }

            handleBannerClick(fragment.activity as MainPage, featureDetailData)
            MainPageLog.logFeatureClick(34)
        }
    }

    /**
     * Forwards to bindPromotion. It is reached only from the feed observer, after the premium
     * visibility check.
     */
    private fun showPromotion(promotion: HomePageDetailData) {
        bindPromotion(promotion)
    }

    companion object {
        /**
         * Shared by every instance of this fragment for the life of the process. Once it is
         * non-null, later views bind it directly instead of observing the feed.
         */
        var promotion: HomePageDetailData? = null
            get() = field
            set(value) {
                field = value
            }
    }
}
