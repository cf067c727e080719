/*
 * Builds a home-page card that shows a horizontal strip of promoted grid layouts and reacts when
 * one is tapped. The init block fills two tables when the card is constructed: an ordered list of
 * preview entries that is handed to PromoteLayoutAdapter, and a map from photo count to candidate
 * layouts, to which cloud layouts are appended. bindItem sets the title and the horizontal
 * RecyclerView each time the card is bound, with this card as the adapter's click listener.
 * onVisible records the card's position, and every later click report and opened page carries it,
 * so a tap before the first onVisible reports position 0. Priced layouts go through
 * showPurchaseDialog, which either lets the grid open at once or shows the premium dialog and
 * opens the grid only after a subscription succeeds.
 */
package com.bravonex.app.newhome.cards

import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bravonex.app.MainPage
import com.bravonex.app.R
import com.bravonex.app.cloud.layouts.CloudLayoutData
import com.bravonex.app.common.GridInfoManager
import com.bravonex.app.grids.GridItemInfo
import com.bravonex.app.iab.IabManager
import com.bravonex.app.iab.IabUtils
import com.bravonex.app.newhome.adapters.PromoteLayoutAdapter
import com.bravonex.app.newhome.model.NewMainPageContent
import com.bravonex.app.release.PremiumDialogManager
import com.bravonex.baselib.common.BaseViewHolder
import com.bravonex.baselib.common.ToastUtils
import com.bravonex.baselib.gridlog.MainPageLog
import com.bravonex.baselib.gridlog.PositionEvent
import com.bravonex.baselib.gridlog.PremiumPlanLog
import com.bravonex.baselib.iab.IabStateHolder
import com.bravonex.baselib.prefs.LayoutIdStore
import com.bravonex.baselib.resources.PackGridResourceInfo
import com.bravonex.baselib.resources.ResourceLockUtils

/**
 * cloudLayouts may be null, and then only the built-in layouts are used; title replaces the title
 * text only when it is not empty.
 */
class LayoutListItem(private val mainPage : MainPage, cloudLayouts : ArrayList<CloudLayoutData>?, private val title : String) : HomeCardBase(), PromoteLayoutAdapter.OnItemClickListener {

    // Grid layouts grouped by their photo count
    private val promoteGridInfos = HashMap<Int, ArrayList<GridItemInfo?>>()
    /**
     * The adapter is built from this same list on every bind; each entry pairs a label, a layout
     * looked up by id and a preview drawable.
     */
    private val promoteLayoutInfo = ArrayList<PromoteLayoutInfo>()
    // Card position saved in onVisible
    private var cardPosition = 0

    /**
     * Every lookup here runs once, when the card is constructed; later binds and clicks reuse
     * these lists rather than looking layouts up again.
     */
    init {
        promoteLayoutInfo.add(PromoteLayoutInfo(mainPage.resources.getString(R.string.focus_effect_circle), GridInfoManager.getGridItemInfo("com.bravonex.resource.grid.shape.g1.shape.2"), R.drawable.home_layout_preview_circle))
        promoteLayoutInfo.add(PromoteLayoutInfo(mainPage.resources.getString(R.string.layout_pip), GridInfoManager.getGridItemInfo("com.bravonex.resource.grid.shape.g2.shape.7"), R.drawable.home_layout_preview_pip))
        promoteLayoutInfo.add(PromoteLayoutInfo(mainPage.resources.getString(R.string.layout_cookie), GridInfoManager.getGridItemInfo("com.bravonex.resource.grid.shape.g2.shape.1"), R.drawable.home_layout_preview_cookie))
        promoteLayoutInfo.add(PromoteLayoutInfo(mainPage.resources.getString(R.string.layout_star), GridInfoManager.getGridItemInfo("com.roidapp.photogrid.layout.premium/2/2photos_c"), R.drawable.home_layout_preview_star))
        promoteLayoutInfo.add(PromoteLayoutInfo(mainPage.resources.getString(R.string.layout_wall), GridInfoManager.getGridItemInfo("com.bravonex.resource.grid.shape.g3.shape.6"), R.drawable.home_layout_preview_wall))
        promoteLayoutInfo.add(PromoteLayoutInfo(mainPage.resources.getString(R.string.layout_hive), GridInfoManager.getGridItemInfo("com.roidapp.photogrid.layout.premium/2/2photos_a"), R.drawable.home_layout_preview_hive))
        promoteLayoutInfo.add(PromoteLayoutInfo(mainPage.resources.getString(R.string.layout_window), GridInfoManager.getGridItemInfo("com.bravonex.resource.grid.shape.g5.shape.1"), R.drawable.home_layout_preview_window))
        // This entry's label is a literal string instead of a string resource, so it is shown the
        // same in every locale.
        promoteLayoutInfo.add(PromoteLayoutInfo("\uD83C\uDFC0", GridInfoManager.getGridItemInfo("com.roidapp.photogrid.layout.premium/6/6photos_d"), R.drawable.home_layout_preview_basketball))
        promoteLayoutInfo.add(PromoteLayoutInfo(mainPage.resources.getString(R.string.layout_wave), GridInfoManager.getGridItemInfo("com.roidapp.photogrid.layout.premium/2/2photos_e"), R.drawable.home_layout_preview_wave))
        promoteLayoutInfo.add(PromoteLayoutInfo(mainPage.resources.getString(R.string.layout_turtle), GridInfoManager.getGridItemInfo("com.roidapp.photogrid.layout.premium/7/7photos_a"), R.drawable.home_layout_preview_turtle))
        // The 2X2 and 3X3 labels are literal strings too, so they are not translated.
        promoteLayoutInfo.add(PromoteLayoutInfo("2X2", GridInfoManager.getGridItemInfo("com.bravonex.resource.grid.basic_4_1"), R.drawable.home_layout_preview_2x2))
        promoteLayoutInfo.add(PromoteLayoutInfo("3X3", GridInfoManager.getGridItemInfo("com.bravonex.resource.grid.basic_9_1"), R.drawable.home_layout_preview_3x3))
        promoteLayoutInfo.add(PromoteLayoutInfo(mainPage.resources.getString(R.string.layout_cubic), GridInfoManager.getGridItemInfo("com.roidapp.photogrid.layout.premium/3/3photos_f"), R.drawable.home_layout_preview_cubic))

        // Keys 1 to 15 each get a fresh list before cloud layouts are merged; a photo count
        // without a key here can never receive cloud layouts. The lists are typed GridItemInfo?,
        // so a lookup that finds nothing is stored as a null entry rather than skipped.
        promoteGridInfos[1] = ArrayList()
        promoteGridInfos[1]?.add(GridInfoManager.getGridItemInfo("com.bravonex.resource.grid.shape.g1.shape.1"))
        promoteGridInfos[1]?.add(GridInfoManager.getGridItemInfo("com.bravonex.resource.grid.shape.g1.shape.7"))
        promoteGridInfos[1]?.add(GridInfoManager.getGridItemInfo("com.bravonex.resource.grid.shape.g1.shape.13"))
        promoteGridInfos[1]?.add(GridInfoManager.getGridItemInfo("com.roidapp.photogrid.layout.premium/1/1photos_c"))

        promoteGridInfos[2] = ArrayList()
        promoteGridInfos[2]?.add(GridInfoManager.getGridItemInfo("com.bravonex.resource.grid.shape.g2.shape.8"))
        promoteGridInfos[2]?.add(GridInfoManager.getGridItemInfo("com.bravonex.resource.grid.shape.g2.shape.5"))
        promoteGridInfos[2]?.add(GridInfoManager.getGridItemInfo("com.roidapp.photogrid.layout.premium/2/2photos_j"))
        promoteGridInfos[2]?.add(GridInfoManager.getGridItemInfo("com.roidapp.photogrid.layout.premium/2/2photos_b"))
        promoteGridInfos[2]?.add(GridInfoManager.getGridItemInfo("com.roidapp.photogrid.layout.premium/2/old_05"))

        promoteGridInfos[3] = ArrayList()
        promoteGridInfos[3]?.add(GridInfoManager.getGridItemInfo("com.bravonex.resource.grid.shape.g3.shape.5"))
        promoteGridInfos[3]?.add(GridInfoManager.getGridItemInfo("com.roidapp.photogrid.layout.premium/3/3photos_b"))

        promoteGridInfos[4] = ArrayList()
        promoteGridInfos[4]?.add(GridInfoManager.getGridItemInfo("com.bravonex.resource.grid.shape.g4.shape.5"))
        promoteGridInfos[4]?.add(GridInfoManager.getGridItemInfo("com.roidapp.photogrid.layout.premium/4/4photos_a"))

        promoteGridInfos[5] = ArrayList()
        promoteGridInfos[5]?.add(GridInfoManager.getGridItemInfo("com.bravonex.resource.grid.shape.g5.shape.5"))
        promoteGridInfos[5]?.add(GridInfoManager.getGridItemInfo("com.roidapp.photogrid.layout.premium/5/5photos_h"))

        promoteGridInfos[6] = ArrayList()
        promoteGridInfos[6]?.add(GridInfoManager.getGridItemInfo("com.roidapp.photogrid.layout.premium/6/6photos_g"))
        promoteGridInfos[6]?.add(GridInfoManager.getGridItemInfo("com.roidapp.photogrid.layout.premium/6/6photos_f"))

        promoteGridInfos[7] = ArrayList()
        promoteGridInfos[7]?.add(GridInfoManager.getGridItemInfo("com.roidapp.photogrid.layout.premium/7/7photos_c"))

        promoteGridInfos[8] = ArrayList()
        promoteGridInfos[8]?.add(GridInfoManager.getGridItemInfo("com.roidapp.photogrid.layout.premium/8/8photos_a"))

        promoteGridInfos[9] = ArrayList()
        promoteGridInfos[9]?.add(GridInfoManager.getGridItemInfo("com.roidapp.photogrid.layout.premium/9/9photos_a"))

        promoteGridInfos[10] = ArrayList()
        promoteGridInfos[10]?.add(GridInfoManager.getGridItemInfo("com.roidapp.photogrid.layout.premium/10/10photos_b"))

        promoteGridInfos[11] = ArrayList()
        promoteGridInfos[11]?.add(GridInfoManager.getGridItemInfo("com.roidapp.photogrid.layout.premium/11/11photos_a"))

        promoteGridInfos[12] = ArrayList()
        promoteGridInfos[12]?.add(GridInfoManager.getGridItemInfo("com.roidapp.photogrid.layout.premium/12/12photos_a"))

        promoteGridInfos[13] = ArrayList()
        promoteGridInfos[13]?.add(GridInfoManager.getGridItemInfo("com.roidapp.photogrid.layout.premium/13/13photos_a"))

        promoteGridInfos[14] = ArrayList()
        promoteGridInfos[14]?.add(GridInfoManager.getGridItemInfo("com.roidapp.photogrid.layout.premium/14/14photos_a"))

        promoteGridInfos[15] = ArrayList()
        promoteGridInfos[15]?.add(GridInfoManager.getGridItemInfo("com.roidapp.photogrid.layout.premium/15/15photos_a"))

        // Each cloud layout is flagged as cloud before the key check and appended after the
        // built-in entries for its photo count. Example: a cloud layout with imageCount 3 lands
        // after the two built-in 3-photo layouts, while one with imageCount 0 or 16 is still
        // flagged but dropped, since the map has no such key.
        cloudLayouts?.also {
            cloudLayouts.forEach {cloudLayout ->
                val itemInfo = cloudLayout.gridItemInfo
                itemInfo.setCloudLayout(true)
                promoteGridInfos[cloudLayout.imageCount]?.also { infos ->
                    infos.add(itemInfo)
                }
            }
        }
    }

    override fun bindItem(holder: BaseViewHolder, position: Int) {
        bindLayoutList(holder)
    }

    /**
     * Runs on every bind and creates a new LinearLayoutManager and a new adapter each time; when
     * title is empty the TextView keeps whatever text the layout or an earlier bind of a recycled
     * holder left in it.
     */
    private fun bindLayoutList(holder: BaseViewHolder) {
        val layout_title = holder.getView(R.id.layout_title) as TextView
        if(title.isNotEmpty()){
            layout_title.text = title
        }

        val recyclerView = holder.itemView.findViewById<RecyclerView>(R.id.layout_list)
        val context = recyclerView.context
        recyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        val adapter = PromoteLayoutAdapter(promoteLayoutInfo)
        adapter.setListener(this)

        recyclerView.adapter = adapter
    }

    /**
     * itemType is the type of the tapped entry; the cardPosition used inside is the card's own
     * position, saved in onVisible.
     */
    override fun onItemClick(itemType: Int, info: GridItemInfo?) {
        // Type 1 opens the scrapbook, type 2 opens the heart grids, and type 3 opens the tapped
        // layout; any other type is ignored without logging.
        when(itemType){
            1->{
                // cardPosition.toByte() truncates card positions above 127 to wrap into negative
                // values, for example 130 becomes -126.
                PositionEvent(cardPosition.toByte(), 1, 2, 1, "scrapbook").report()
                MainPageLog.logFeature(30, 7, 0)
                val content = NewMainPageContent(cardPosition.toByte(), 1, "scrapbook")
                mainPage.openScrapbook(content)
            }
            2->{
                PositionEvent(cardPosition.toByte(), 1, 2, 1, "heart").report()
                MainPageLog.logFeature(30, 1, 0)
                val content = NewMainPageContent(cardPosition.toByte(), 1, "heart")
                // Passes the whole photo-count map, including any cloud layouts merged in init.
                mainPage.openHeartGrids(promoteGridInfos, content)
            }
            3->{
                // On type 3 a null info opens nothing and shows a short message instead.
                info?.also {
                    // Free layouts open directly; paid ones open only when no purchase dialog is needed
                    if(it.getPrice() == 0.0f || !showPurchaseDialog(it)) {
                        MainPageLog.logFeature(30, 1, 0)
                        PositionEvent(cardPosition.toByte(), 1, 2, 1, it.getLayoutName()).report()
                        val content = NewMainPageContent(cardPosition.toByte(), 1, it.getLayoutName())
                        mainPage.openGrid(it, content)
                    }
                }?: ToastUtils.show3(mainPage, "promoteGridInfo is null")
            }
        }
    }

    /**
     * Only the first call with alreadyVisible false stores the position and reports a view; later
     * calls with alreadyVisible true leave cardPosition unchanged even if the card has moved.
     */
    override fun onVisible(alreadyVisible: Boolean, position: Int) {
        super.onVisible(alreadyVisible, position)
        if(!alreadyVisible){
            this.cardPosition = position
            MainPageLog.logFeatureView(30)
            PositionEvent(position.toByte(), 1, 1, 1).report()
        }
    }

    /**
     * Returns false when the user can already use the layout, so onItemClick opens it directly.
     * Returns true after showing the premium dialog, and then the caller opens nothing, because
     * the dialog's success callback opens the grid itself.
     */
    private fun showPurchaseDialog(info: GridItemInfo): Boolean {
        val premiumPayInfo = IabManager.getInstance().premiumPayInfo
        val iteamPack = GridInfoManager.getPackGridItem(info)
        var packItemInfo : PackGridResourceInfo = PackGridResourceInfo(iteamPack)
        val currentState = IabStateHolder.getState().value

        // Both conditions must hold. First, the pack must be accessible for the current purchase
        // state. Second, the layout must be non-premium, or the user premium, or the price at most
        // 0. Example: a premium layout priced 1.99 in an accessible pack still shows the dialog to
        // a non-premium user.
        if(ResourceLockUtils.isAccessible(packItemInfo, currentState, premiumPayInfo) && (!info.isPremiumLayout() || IabUtils.isPremiumUser() || info.getPrice() <= 0)){
            return false
        }

        val supportFragmentManager = mainPage.supportFragmentManager
        // The success callback reads cardPosition when it fires, not when the dialog opens. For
        // non-premium layouts it also stores the layout id under the layout's type.
        PremiumDialogManager.showPremiumDialog(70, 7, info.getLayoutId(), object: PremiumDialogManager.PremiumDialogListener {
            override fun OnSubScribeSuccess() {
                val content = NewMainPageContent(cardPosition.toByte(), 1, info.getLayoutName())
                mainPage.openGrid(info, content)
                if(!info.isPremiumLayout()){
                    LayoutIdStore.putLayoutId(info.getLayoutType(), info.getLayoutId())
                }
            }

            // Dismissing either dialog does nothing, so the grid stays closed unless the
            // subscription succeeds.
            override fun onDialogDismiss() {}

            override fun onSubscribeSuccessDialogDismiss() {}
        }, false, supportFragmentManager)

        // Logged right after the dialog is requested, on the only path that returns true.
        PremiumPlanLog.logOperation(11, 70,
                info.getLayoutId(), 99)
        return true
    }

    override fun getCount(): Int = 0

    override fun getLayoutId(): Int = R.layout.home_layout_item_layout

    companion object
}
