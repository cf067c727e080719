/*
 * Builds and shows a frameless dialog with a title, positive, negative and close buttons, and an
 * ad area that fills in once the shared ad renderer reports a loaded ad. Builder collects settings
 * and, on build, stores itself in a companion field. Each instance reads that field when it
 * creates its window and binds its views, so the last built configuration applies to any instance
 * that does so afterwards. Views are bound in onCreateView and the configuration is then applied
 * to them. Ad rendering is hooked up in onResume and torn down in onPause, which also dismisses
 * the dialog.
 */
package com.bravonex.app.dialog

import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.LinearLayout
import android.widget.TextView

import androidx.annotation.StringRes
import androidx.cardview.widget.CardView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

import com.bravonex.ad.manager.AdManager
import com.bravonex.ad.view.AdView
import com.bravonex.ad.loader.AdCallBack
import com.bravonex.app.R
import com.bravonex.baselib.common.AppUtils
import com.bravonex.baselib.view.IconFontTextView

open class DialogTemplateBannerAd : DialogFragment(), DialogInterface.OnShowListener {

    /**
     * Collects dialog settings; by default there is no title, both buttons are hidden, the close
     * button is hidden and button text is grey.
     */
    class Builder() {
        /**
         * Cached by show, so repeated show calls on one builder reuse the same dialog instead of
         * building a new one.
         */
        private var dialog: DialogTemplateBannerAd? = null

        /**
         * Window background colour read in onCreateDialog.
         */
        var backgroundColor = Color.parseColor("#CC000000")
            private set
        var titleRes = 0
            private set
        /**
         * Checked before titleRes in bindViews, so a non-empty value here wins over the string
         * resource.
         */
        var title = ""
            private set
        private var message = ""
        var positiveTextRes = 0
            private set
        var negativeTextRes = 0
            private set
        var positiveListener: DialogInterface.OnClickListener? = null
            private set
        var negativeListener: DialogInterface.OnClickListener? = null
            private set
        var positiveColor = Color.parseColor("#b3b3b3")
            private set
        var negativeColor = Color.parseColor("#b3b3b3")
            private set
        /**
         * Controls only whether the close button is shown; cancelling by touching outside is
         * enabled separately in onCreateDialog.
         */
        private var cancelable = false
        val isCancelable: Boolean
            get() = cancelable

        var showListener: DialogInterface.OnShowListener? = null
            private set

        fun setTitle(@StringRes titleId: Int): Builder {
            this.titleRes = titleId
            return this
        }

        fun setPositiveButton(@StringRes textId: Int, listener: DialogInterface.OnClickListener?): Builder {
            this.positiveTextRes = textId
            this.positiveListener = listener
            return this
        }

        fun setPositiveButton(@StringRes textId: Int, listener: DialogInterface.OnClickListener?, buttonColor: Int): Builder {
            this.positiveTextRes = textId
            this.positiveListener = listener
            this.positiveColor = buttonColor
            return this
        }

        fun setNegativeButton(@StringRes textId: Int, listener: DialogInterface.OnClickListener?, buttonColor: Int): Builder {
            this.negativeTextRes = textId
            this.negativeListener = listener
            this.negativeColor = buttonColor
            return this
        }

        fun setCancelable(cancelable: Boolean): Builder {
            this.cancelable = cancelable
            return this
        }

        /**
         * Each call makes a new instance and replaces the shared companion configuration, so any
         * instance that binds its views later reads this builder's settings.
         */
        fun build(): DialogTemplateBannerAd {
            return create(this)
        }

        /**
         * Builds on the first call only; the same instance is then passed to AppUtils.showDialog
         * with the given tag each time.
         */
        fun show(fragmentManager: FragmentManager, tag: String): DialogTemplateBannerAd {
            val dialog = this.dialog ?: build()
            this.dialog = dialog
            AppUtils.showDialog(fragmentManager, dialog, tag)
            return dialog
        }
    }

    private var titleView: TextView? = null
    private var positiveButton: TextView? = null
    private var negativeButton: TextView? = null
    private var crossButton: IconFontTextView? = null
    private var cardView: CardView? = null

    private var logoLayout: View? = null
    private var logoContainer: LinearLayout? = null
    private var adView: AdView? = null
    /**
     * Guards showLogoAd against rendering twice; reset to false by releaseAd.
     */
    private var adShown =  false

    private var title: String? = null
    private var positiveListener: DialogInterface.OnClickListener? = null
    private var negativeListener: DialogInterface.OnClickListener? = null
    private var cancelListener: DialogInterface.OnCancelListener? = null
    private var showListener: DialogInterface.OnShowListener? = null

    private  var adCallBack : AdCallBack? = null

    /**
     * Until this runs the buttons are null, so setPositiveButton and setNegativeButton change
     * nothing if called earlier.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_banner_ad_dialog, container)
        bindViews(view)
        return view
    }

    /**
     * setStyle comes before super.onCreateDialog so the frameless theme applies to the dialog
     * built there.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        setStyle(STYLE_NO_FRAME, R.style.Theme_Dialog)
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val window = dialog?.window
        if (window != null) {
            // Uses the same colour as the builder default when no builder has been built.
            val colorDrawable = ColorDrawable(config?.backgroundColor ?: Color.parseColor("#CC000000"))
            window.setBackgroundDrawable(colorDrawable)
        }
        dialog.setOnShowListener(this)
        dialog.setCanceledOnTouchOutside(true)
        // Keeps this fragment object across activity recreation, so its listener fields survive
        // it.
        setRetainInstance(true)
        return dialog
    }

    private fun bindViews(view: View) {
        titleView = view.findViewById(R.id.title)
        titleView?.apply {
            // Title source order: this instance's own title, then config.title, then the string
            // for config.titleRes; a zero resource id is skipped before getString is called.
            if (!TextUtils.isEmpty(title)) {
                text = title
            } else if (config != null && !TextUtils.isEmpty(config!!.title)) {
                text = config!!.title
            } else if (config != null && config!!.titleRes != 0
                    && !TextUtils.isEmpty(getString(config!!.titleRes))) {
                text = getString(config!!.titleRes)
            }
            // Hidden when no source gave text, for example an empty builder title with titleRes 0.
            visibility = if (text == null || text.isEmpty()) View.GONE else View.VISIBLE
        }

        positiveButton = view.findViewById(R.id.btn_positive)
        positiveButton?.apply {
            visibility = View.VISIBLE
            setOnClickListener {
                // The listener is read at click time, so one set later by setPositiveButton is
                // used; the dialog is dismissed even when no listener is set.
                positiveListener?.onClick(dialog, DialogInterface.BUTTON_POSITIVE)
                dismissAllowingStateLoss()
            }
        }

        negativeButton = view.findViewById(R.id.btn_negative)
        negativeButton?.apply {
            visibility = View.VISIBLE
            setOnClickListener {
                negativeListener?.onClick(dialog, DialogInterface.BUTTON_NEGATIVE)
                dismissAllowingStateLoss()
            }
        }

        crossButton = view.findViewById(R.id.btn_cross)
        crossButton?.apply {
            visibility = View.VISIBLE
            setOnClickListener {
                dismissAllowingStateLoss()
            }
        }

        cardView = view.findViewById(R.id.card_view)

        cardView?.let{
            // Taps on the card are consumed by this listener and do nothing.
            it.setOnClickListener(EmptyClickListener)
        }

        logoContainer = view.findViewById(R.id.logo_lo)
        logoLayout = view.findViewById(R.id.logo_layout)

        // Applied after the defaults above, so a zero text resource hides its button and a
        // non-cancelable builder hides the close button.
        config?.let { b ->
            setPositiveButton(b.positiveTextRes, b.positiveListener, b.positiveColor)
            setNegativeButton(b.negativeTextRes, b.negativeListener, b.negativeColor)
            setCrossVisible(b.isCancelable)
            setOnShowListener(b.showListener)
        }
    }

    /**
     * The listener is stored inside the apply block, so it is kept only when the button view
     * exists.
     */
    fun setPositiveButton(@StringRes textId: Int, listener: DialogInterface.OnClickListener?, textColor: Int) {
        positiveButton?.apply {
            if (textId == 0) {
                visibility = View.GONE
            } else {
                visibility = View.VISIBLE
                setText(textId)
                setTextColor(textColor)
            }
            positiveListener = listener
        }
    }

    fun setNegativeButton(@StringRes textId: Int, listener: DialogInterface.OnClickListener?, textColor: Int) {
        negativeButton?.apply {
            if (textId == 0) {
                visibility = View.GONE
            } else {
                visibility = View.VISIBLE
                setText(textId)
                setTextColor(textColor)
            }
            negativeListener = listener
        }
    }

    /**
     * When shown, sets the same dismiss handler that bindViews already attached.
     */
    private fun setCrossVisible(isVisible: Boolean) {
        crossButton?.apply {
            if(isVisible) {
                visibility = View.VISIBLE
                setOnClickListener {
                    dismissAllowingStateLoss()
                }
            } else {
                visibility = View.GONE
            }
        }
    }

    fun setOnShowListener(listener: DialogInterface.OnShowListener?) {
        this.showListener = listener
    }

    /**
     * Forwards the window's show event to the listener taken from the builder, if any.
     */
    override fun onShow(dialog: DialogInterface) {
        if (showListener != null) {
            showListener!!.onShow(dialog)
        }
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        if (cancelListener != null) {
            cancelListener!!.onCancel(dialog)
        }
    }

    /**
     * The ad is released and the dialog closed whenever the host pauses, so the dialog does not
     * come back on resume.
     */
    override fun onPause() {
        super.onPause()
        releaseAd()
        dismissAllowingStateLoss()
    }

    override fun onResume() {
        super.onResume()
        // Keeps the ad area hidden until an ad has loaded.
        if(logoLayout != null && !adShown){
            logoLayout?.visibility = View.GONE
        }

        // A new callback on each resume: a loaded ad shows the ad area, a closed ad releases it,
        // and clicks and errors are ignored.
        adCallBack = object : AdCallBack {
            override fun onAdLoaded() {
                showLogoAd()
            }

            override fun onAdClicked() {}

            override fun onAdClosed() {
                releaseAd()
            }

            override fun onError() {}
        }

        // Registers the callback with the shared renderer and attaches it to the host activity;
        // with no activity only the callback is set.
        AdManager.renderer.setCallBack(adCallBack)
        activity?.let {AdManager.renderer.attach(it)}
    }

    protected fun showLogoAd() {
        if(adShown) return
        showAd()
    }

    /**
     * Reveals the ad area and renders into logoContainer; does nothing when logoLayout was not
     * found.
     */
    private fun showAd(){
        logoLayout?.let {
            it.visibility = View.VISIBLE
            AdManager.renderer.showIn(logoContainer!!)
        }
    }

    /**
     * Returns early when views were never bound; otherwise clears the rendered ad, hides the area,
     * releases any AdView, resets adShown and detaches the renderer while an activity is attached.
     */
    private fun releaseAd(){
        if(logoContainer == null) return

        logoContainer!!.removeAllViews()
        logoLayout?.visibility = View.GONE
        adView?.let{
            it.release()
            adView = null
        }
        adShown = false
        logoLayout?.visibility = View.GONE

        activity?.let{
            AdManager.renderer.detach(logoContainer!!)
        }

        adCallBack = null
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {

        /**
         * One builder shared by all instances; it is not written to any saved state.
         */
        private var config: Builder? = null

        private fun create(b: Builder): DialogTemplateBannerAd {
            setConfig(b)

            return DialogTemplateBannerAd()
        }

        private fun setConfig(b: Builder) {
            config = b
        }
    }
}
