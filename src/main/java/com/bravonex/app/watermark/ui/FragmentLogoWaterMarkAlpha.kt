/*
 * Hosts a child FragmentGenericAlphaAdjust that edits the opacity of a logo watermark item. Once
 * the activity exists, a coroutine on the fragment's MainScope adds the child and passes it a
 * continuation. It then reads opacity values from the child's resultChannel, applying each to the
 * logo item. When the child resumes with an action code, confirm or cancel notifies the callback
 * and the fragment removes itself. setLogoItem and setCallback must be called before
 * onActivityCreated, and onDestroy cancels all of this work.
 */
package com.bravonex.app.watermark.ui

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import com.bravonex.app.R
import com.bravonex.app.release.FragmentGenericAlphaAdjust
import com.bravonex.app.release.repo.LayoutCountHolder
import com.bravonex.app.utils.suspendFuncWrap
import com.bravonex.app.watermark.model.WaterMarkLogoItem
import com.bravonex.baselib.common.CommonBaseFragmentEx
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class FragmentLogoWaterMarkAlpha : CommonBaseFragmentEx(), CoroutineScope {

    private var rootView: View? = null
    private var activity: FragmentActivity? = null
    private var alphaAdjust: FragmentGenericAlphaAdjust? = null

    companion object {
        private val TAG = "FragmentLogoWaterMarkAlpha"
        fun getTag(): String {
            return TAG
        }
    }

    /**
     * If this is null during setup, the adjuster is created but neither added nor given the
     * continuation.
     */
    private var logoItem: WaterMarkLogoItem? = null
    private var callback: FragmentWatermark.Callback? = null

    fun getLogoItem() = logoItem
    fun setLogoItem(item: WaterMarkLogoItem?) {
        this.logoItem = item
    }
    fun setCallback(callback: FragmentWatermark.Callback?) {
        this.callback = callback
    }

    fun getCallback() = callback

    override fun onAttach(activity: Activity) {
        if (activity is FragmentActivity) {
            this.activity = activity
        }
        super.onAttach(activity)
    }

    /**
     * Delegates to the MainScope below, so every launch here runs on the main thread and is
     * cancelled in onDestroy.
     */
    override val coroutineContext: CoroutineContext
        get() = coroutineScope.coroutineContext

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView =
            inflater.inflate(R.layout.water_mark_logo_alpha_adjust_layout, container, false)
        return rootView
    }

    /**
     * The adjuster is set up only if onCreateView inflated a view.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (rootView != null) {
            addAlphaAdjustFragment()
        }
    }

    /**
     * The loop ends when resultChannel closes or the scope is cancelled. Each opacity is applied
     * to the current logo item, and then the layout count is reset. If alphaAdjust is still null,
     * the coroutine ends at once.
     */
    private fun monitorEvent() {
        launch {
            val adjust = alphaAdjust ?: return@launch
            for (opacity in adjust.resultChannel) {
                getLogoItem()?.setLogoOpacity(opacity)
                LayoutCountHolder.resetCount()
            }
        }
    }

    private fun addAlphaAdjustFragment() {
        launch {
            // Setup is skipped when isUnavailable() is true. Otherwise the child receives the
            // continuation, and the action code it resumes with is what await returns.
            val actionId = suspendFuncWrap<Int>(coroutineContext) { _, cont ->
                if (!isUnavailable()) {
                    alphaAdjust = FragmentGenericAlphaAdjust()
                    getLogoItem()?.let { item ->
                        alphaAdjust!!.initialAlpha = item.alpha
                        alphaAdjust!!.continuation = cont
                        childFragmentManager.beginTransaction().add(
                            R.id.alphaContent, alphaAdjust!!,
                            FragmentGenericAlphaAdjust.TAG
                        ).commitAllowingStateLoss()
                    }
                }
            }
            // Started before awaiting, so opacity updates flow while the adjuster is open.
            monitorEvent()
            val action = actionId.await()

            // Only confirm and cancel notify the callback; with any other code the fragment still
            // removes itself.
            if (action == FragmentGenericAlphaAdjust.RESULT_CONFIRM ||
                action == FragmentGenericAlphaAdjust.RESULT_CANCEL
            ) {
                callback?.onLogoAlphaFinished()
            }
            removeSelfFromActivity()

        }
    }

    override fun onDestroy() {
        coroutineScope.cancel()
        super.onDestroy()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Initialized at construction, before any launch reads it through coroutineContext.
     */
    private val coroutineScope = MainScope()
}
