/*
 * Extends the base fragment with two ways to remove itself and a lazily filled cache of views
 * looked up by id. Removal commits even after state has been saved. The cache belongs to the
 * current view hierarchy and is emptied in onDestroyView.
 */
package com.bravonex.baselib.common

import android.view.View

open class CommonBaseFragmentEx : CommonBaseFragment() {

    /** Removes this fragment from the fragment manager of its activity. */
    fun removeSelfFromActivity() {
        if (isUnavailable()) {
            return
        }
        // activity is null when the fragment is not attached, and then nothing is removed.
        activity?.let { fa ->
            fa.supportFragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
        }
    }

    /** Removes this fragment from the child fragment manager of its parent fragment, if any. */
    fun removeSelfFromParent() {
        if (isUnavailable()) {
            return
        }
        // A fragment with no parentFragment is left in place here; removeSelfFromActivity handles
        // that case.
        val fm = parentFragment?.childFragmentManager
        if (fm != null) {
            fm.beginTransaction().remove(this).commitAllowingStateLoss()
        }
    }

    /**
     * Created on first use; maps a view id to what findViewById returned for it, including null.
     */
    private var viewCache: HashMap<Int, View?>? = null

    open fun getCachedView(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var view = viewCache!![id]
        // A cached null counts as a miss, so an id that matched nothing is searched again on every
        // call.
        if (view == null) {
            // With no view yet or any more, returns null and caches nothing.
            val rootView = this.view ?: return null
            view = rootView.findViewById(id)
            viewCache!![id] = view
        }
        return view
    }

    open fun clearViewCache() {
        viewCache?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops views from the destroyed hierarchy so a recreated view is searched afresh instead
        // of handing back detached views.
        clearViewCache()
    }
}
