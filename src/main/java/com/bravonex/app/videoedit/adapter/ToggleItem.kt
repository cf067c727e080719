/*
 * An exposure-reporting item with a selected flag that changes which position and flag it reports.
 * While it is selected, TOGGLE_POSITION and TOGGLE_FLAG replace the base values.
 */
package com.bravonex.app.videoedit.adapter

import com.bravonex.app.infoc.gridplus.GridEditClickReport

/**
 * 二次编辑第一级界面toggle类型,点击后切换成selected状态。
 */
class ToggleItem constructor(pageType: Int, position: Int, flag: Int, private val TOGGLE_POSITION: Int,
                             private val TOGGLE_FLAG: Int, private var isSelected: Boolean) : ExposureReporter(pageType, position, flag) {
    fun isSelected(): Boolean {
        return isSelected
    }
    
    fun setSelected(selected: Boolean) {
        isSelected = selected
    }
    
    fun toggle() {
        isSelected = !isSelected
    }
    
    /**
     * Example: with a base position of 3 and TOGGLE_POSITION 7, this returns 7 while selected and
     * 3 after toggle().
     */
    override fun getPosition(): Int {
        return if (isSelected) TOGGLE_POSITION else super.getPosition()
    }
    
    override fun getFlag(): Int {
        return if (isSelected) TOGGLE_FLAG else super.getFlag()
    }
    
    /**
     * Page type 13 sends a fixed action through GridEditClickReport instead of the base exposure
     * report.
     */
    override fun reportExposure() {
        if (pageType != 13) {
            super.reportExposure()
        } else {
            GridEditClickReport.reportNoImageAction(124)
        }
    }
}
