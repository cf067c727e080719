/*
 * Shows one shared progress view while at least one Reason is active. Each showProgressFor adds
 * its reason, and the view hides only when hideProgressFor has removed the last one.
 */
package com.bravonex.app.videoedit

import com.bravonex.app.widget.CommonProgressView

class ProgressController(private val mProgressView: CommonProgressView) {
    
    private val mReasonsForShowingProgress: MutableSet<Reason> = HashSet()
    
    enum class Reason {
        INIT, VIDEO_SEEK, SAVE
    }
    
    fun showProgress(progressType: CommonProgressView.ProgressType, vararg params: Int) {
        mProgressView.updateProgress(progressType, *params)
    }
    
    
    fun showProgressFor(progressType: CommonProgressView.ProgressType, reason: Reason) {
        mReasonsForShowingProgress.add(reason)
        mProgressView.show(progressType)
    }
    
    
    /**
     * Example: with INIT and SAVE both shown, hiding SAVE keeps the view up until INIT is hidden
     * too.
     */
    fun hideProgressFor(reason: Reason) {
        mReasonsForShowingProgress.remove(reason)
        if (mReasonsForShowingProgress.isEmpty()) {
            mProgressView.hide()
        }
    }
}
