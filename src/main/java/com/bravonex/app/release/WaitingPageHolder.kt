/*
 * Controls a waiting screen inflated from a ViewStub inside the given item view. prepare brings it
 * to the front, shows it and reports a popup event. setProgress fills a donut chart capped at 100
 * in up to four sections, and release hides the screen and clears the chart.
 */
package com.bravonex.app.release

import android.view.View
import android.view.ViewStub
import android.widget.TextView
import com.bravonex.app.R
import com.bravonex.app.donut.DonutProgressView
import com.bravonex.app.infoc.gridplus.PopupEvent

class WaitingPageHolder(itemView: View, callback: EditCallback) : EditControllerBase() {

    private val container: View
    private val msgView: TextView
    private val donutProgress: DonutProgressView
    private var callback: EditCallback? = null

    override fun setListener(callback: EditCallback?) {
        this.callback = callback
    }

    override fun prepare() {
        container.bringToFront()
        container.visibility = View.VISIBLE
        PopupEvent(3, 21, 1).report()
    }

    override fun release() {
        container.visibility = View.GONE
        resetProgress()
    }

    override fun setActive(active: Boolean) {}
    /**
     * The progress runs from 0 to 100 to match the cap.
     */
    override fun setProgress(progress: Int) {updateProgressAnimation(progress)}
    /**
     * The message is a string resource id.
     */
    override fun setMessage(messageId: Int) {msgView.setText(messageId)}

    private fun updateProgressAnimation(progress: Int) {
        val seriesSize = donutProgress.data.size
        // Sections grow by quarters: up to 25 draws one, 26 to 50 two, 51 to 75 three, and
        // anything above 75 four. For example, 60 draws three sections, and a negative value falls
        // in the first branch.
        if (progress <= 25) {
            DonutProgressColors.setOneSection(donutProgress, progress, seriesSize)
        } else if (progress <= 50) {
            DonutProgressColors.setTwoSections(donutProgress, progress, seriesSize)
        } else if (progress <= 75) {
            DonutProgressColors.setThreeSections(donutProgress, progress, seriesSize)
        } else if (progress > 75) {
            DonutProgressColors.setFourSections(donutProgress, progress, seriesSize)
        }
    }

    private fun resetProgress() {
        donutProgress.clear()
    }

    init {
        // A ViewStub removes itself when inflated, so a second holder for the same item view would
        // not find it.
        container = itemView.findViewById<ViewStub>(R.id.layout_waiting_page).inflate()
        msgView = container.findViewById(R.id.msg_view)
        donutProgress = container.findViewById(R.id.donut_progress)
        donutProgress.setCap(100f)
        container.visibility = View.GONE
        this.callback = callback
    }
}
