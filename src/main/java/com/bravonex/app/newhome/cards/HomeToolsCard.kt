/*
 * Wires the four entries of the home tools card to MainPage. On every bind the card registers
 * itself as the click listener for all four views. Each click logs a feature code and then opens
 * the grid, editor, slideshow or more-tools screen. A view is logged only when alreadyVisible is
 * false.
 */
package com.bravonex.app.newhome.cards

import android.view.View
import com.bravonex.app.MainPage
import com.bravonex.app.R
import com.bravonex.baselib.common.BaseViewHolder
import com.bravonex.baselib.gridlog.MainPageLog

class HomeToolsCard(private val mainPage: MainPage) : HomeCardBase(), View.OnClickListener  {

    override fun getLayoutId(): Int {
        return R.layout.home_tools_item_layout
    }

    override fun getCount(): Int {
        return 0
    }

    override fun bindItem(holder: BaseViewHolder, position: Int) {
        bindToolEntries(holder.itemView)
    }

    private fun bindToolEntries(view: View) {
        view.findViewById<View>(R.id.main_feature_grid_entry).setOnClickListener(this)
        view.findViewById<View>(R.id.main_feature_edit_entry).setOnClickListener(this)
        view.findViewById<View>(R.id.main_feature_slideshow_entry).setOnClickListener(this)
        view.findViewById<View>(R.id.main_feature_more_tool_entry).setOnClickListener(this)
    }

    override fun onVisible(alreadyVisible: Boolean, position: Int) {
        super.onVisible(alreadyVisible, position)
        if (!alreadyVisible) {
            MainPageLog.logFeatureView(2.toByte())
        }
    }

    override fun onClick(v: View?) {

        // Dispatches by view id; a null view or any other id does nothing.
        when (v?.id) {
            R.id.main_feature_grid_entry -> {
                MainPageLog.logFeature(2.toByte(), 1.toByte(), 0)
                mainPage.openGrid()
            }
            R.id.main_feature_edit_entry -> {
                MainPageLog.logFeature(2.toByte(), 2.toByte(), 0)
                mainPage.openEditor()
            }
            R.id.main_feature_slideshow_entry -> {
                MainPageLog.logFeature(2.toByte(), 8.toByte(), 0)
                mainPage.openSlideshow()
            }
            R.id.main_feature_more_tool_entry -> {
                // Unlike the other entries, this one logs through logFeatureOpen and passes null
                // to openMoreTools.
                MainPageLog.logFeatureOpen(26.toByte())
                mainPage.openMoreTools(null)
            }
        }
    }


}
