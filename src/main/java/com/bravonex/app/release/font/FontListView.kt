/*
 * Callbacks for a screen that shows fonts: delivering results, changing items and refreshing.
 */
package com.bravonex.app.release.font

interface FontListView {
    fun showFonts(message: ResultMessage)
    fun onItemChanged(item:Any,code:Int)
    fun refresh()
}
