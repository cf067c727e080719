/*
 * Full-screen dialog with a transparent background that inflates the sticker loading layout.
 * findCachedView keeps each found child by resource id, and onDestroyView empties the cache so no
 * view from a destroyed hierarchy is returned later.
 */
package com.bravonex.app.release

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.bravonex.app.R
import com.bravonex.baselib.dialogs.AbsFullScreenDialog

class StickerLoadingDialog : AbsFullScreenDialog() {


    override val backgroundColor: Int
        get() = 0

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.sticker_loading_dialog, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }


    private var viewCache: HashMap<Int, View?>? = null
    fun findCachedView(resId: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        // Before the view exists, the call returns null without caching. An id that finds nothing
        // is stored as null and searched again on the next call.
        var view: View? = viewCache!![resId]
        if (view == null) {
            val v = this.view ?: return null
            view = v.findViewById(resId)
            viewCache!![resId] = view
        }
        return view
    }

    fun clearViewCache() {
        if (viewCache != null) {
            viewCache!!.clear()
        }
    }


    companion object
}
