/*
 * Shows a modal card dialog with an optional image, title, content text, a call-to-action button
 * and a close button, all configured through the nested Builder. Builder setters only record
 * values. build wraps the builder in a new dialog instance, and show reuses that instance on later
 * calls. When the fragment's view is inflated, bindViews reads the builder and pushes its values
 * into the views through the public setters, so those setters only take effect once the views
 * exist. CTA taps call the click listener and dismiss; close or outer-area taps dismiss and call
 * the cancel listener.
 */
package com.bravonex.baselib.dialogs

import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.NonNull
import androidx.annotation.StringRes
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.ViewCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.bravonex.baselib.R
import com.bravonex.baselib.common.DialogUtils
import com.bravonex.baselib.view.IconFontTextView
import com.bravonex.baselib.view.TypefacedTextView
import java.util.HashMap

/**
 * Registers itself as the Dialog's show listener so the show event can be forwarded to a listener
 * supplied through the builder.
 */
internal class DialogTemplate02 : DialogFragment(), DialogInterface.OnShowListener {

    private var viewCache: HashMap<Any, Any?>? = null
    private var imageView: ImageView? = null
    private var titleView: TextView? = null
    private var contentView: TextView? = null
    private var ctaButton: Button? = null
    private var closeButton: IconFontTextView? = null

    /**
     * When non-empty, title and content take precedence over the builder's text and resource
     * values in bindViews.
     */
    private var title: String? = null
    private var content: String? = null
    private var image: Drawable? = null

    /**
     * Assigned by setCtaButton during bindViews, read when the CTA button is clicked, and released
     * in onDestroy.
     */
    private var ctaListener: DialogInterface.OnClickListener? = null
    /**
     * Invoked from two paths: onCancel for back presses and outside touches, and
     * closeClickListener for the close button and outer area.
     */
    private var cancelListener: DialogInterface.OnCancelListener? = null
    private var showListener: DialogInterface.OnShowListener? = null

    /**
     * Records settings as plain values, where a resource id of 0 or an empty string means not set;
     * bindViews reads these and hides the matching view for unset title, content, image and CTA.
     */
    class Builder {
        private var dialog: DialogTemplate02? = null
        /**
         * Used as the dialog window's background in onCreateDialog.
         */
        private var backgroundColor = Color.parseColor("#CC000000")

        fun getBackgroundColor(): Int {
            return backgroundColor
        }

        private var titleRes = 0
        fun getTitleRes(): Int {
            return titleRes
        }

        private var titleText = ""
        fun getTitleText(): String {
            return titleText
        }

        private var contentRes = 0
        fun getContentRes(): Int {
            return contentRes
        }

        private var contentText = ""
        fun getContentText(): String {
            return contentText
        }

        private var imageRes = 0
        fun getImageRes(): Int {
            return imageRes
        }

        /**
         * A value of 0 makes setImageBackgroundRes leave the image view's background unchanged.
         */
        private var imageBackgroundRes = 0
        fun getImageBackgroundRes(): Int {
            return imageBackgroundRes
        }

        /**
         * Applied after bindViews first forces CENTER_CROP, so this value is the one that stays.
         */
        private var scaleType = ImageView.ScaleType.CENTER_CROP
        fun getScaleType(): ImageView.ScaleType {
            return scaleType
        }

        private var ctaTextRes = 0
        fun getCtaTextRes(): Int {
            return ctaTextRes
        }

        private var ctaListener: DialogInterface.OnClickListener? = null
        fun getCtaListener(): DialogInterface.OnClickListener? {
            return ctaListener
        }

        private var cancelListener: DialogInterface.OnCancelListener? = null
        fun getCancelListener(): DialogInterface.OnCancelListener? {
            return cancelListener
        }

        private var showListener: DialogInterface.OnShowListener? = null

        fun getShowListener(): DialogInterface.OnShowListener? {
            return showListener
        }

        /**
         * The gradient is drawn only when both start and end colors are non-null.
         */
        private var ctaBackgroundStart: Int? = null
        fun getCtaBackgroundStart(): Int? {
            return ctaBackgroundStart
        }

        private var ctaBackgroundEnd: Int? = null
        fun getCtaBackgroundEnd(): Int? {
            return ctaBackgroundEnd
        }

        /**
         * Applied after the gradient in bindViews, so when both are set this drawable replaces the
         * gradient.
         */
        private var ctaBackgroundRes: Int? = null
        fun getCtaBackgroundRes(): Int? {
            return ctaBackgroundRes
        }

        /**
         * set title resource id(@string/xx)
         * @param titleRes title resource id
         */
        fun setTitleRes(titleRes: Int): Builder {
            this.titleRes = titleRes
            return this
        }

        /**
         * set text title
         * @param title text title
         */
        fun setTitle(title: String): Builder {
            // Text wins over titleRes: bindViews only falls back to titleRes when this text is
            // empty.
            this.titleText = title
            return this
        }

        /**
         * set text resource id(@string/xx)
         * @param contentRes text resource id
         */
        fun setContentRes(contentRes: Int): Builder {
            this.contentRes = contentRes
            return this
        }

        /**
         * set string content
         * @param content text
         */
        fun setContent(content: String): Builder {
            this.contentText = content
            return this
        }

        /**
         * set image resource id(@drawable/xx)
         * @param imageRes image resource id
         */
        fun setImageRes(imageRes: Int): Builder {
            this.imageRes = imageRes
            return this
        }

        /**
         * set cta button text resource id(@string/xx) and listener
         * @param ctaTextRes cta button text resource id
         * @param listener cta button listener
         */
        fun setCtaButton(ctaTextRes: Int, listener: DialogInterface.OnClickListener?): Builder {
            // A ctaTextRes of 0 hides the CTA button entirely, whatever listener is passed.
            this.ctaTextRes = ctaTextRes
            this.ctaListener = listener
            return this
        }

        /**
         * set cta button background resource id(@drawable/xx)
         * @param ctaBackgroundRes cta button background resource id
         */
        fun setCtaBackgroundRes(ctaBackgroundRes: Int): Builder {
            this.ctaBackgroundRes = ctaBackgroundRes
            return this
        }

        /**
         * set cancel listener
         * @param listener close button listener
         */
        fun setCancelListener(listener: DialogInterface.OnCancelListener?): Builder {
            this.cancelListener = listener
            return this
        }

        /**
         * set show listener
         * @param listener Dialog show listener
         */
        fun setShowListener(listener: DialogInterface.OnShowListener?): Builder {
            this.showListener = listener
            return this
        }

        /**
         * Each call creates a new dialog bound to this builder; unlike show, it does not remember
         * the instance.
         */
        fun build(): DialogTemplate02 {
            return create(this)
        }

        fun show(manager: FragmentManager, tag: String): DialogTemplate02 {
            // The first show builds and stores the dialog; later calls pass the same fragment
            // instance to DialogUtils again instead of creating another.
            val dialog = this.dialog ?: build().also {
                this.dialog = it
            }
            DialogUtils.showDialog(manager, dialog, tag)
            return dialog
        }
    }

    companion object {
        /**
         * The builder is kept on the instance, not in fragment arguments, so each dialog reads
         * its own builder's settings.
         */
        private fun create(builder: Builder): DialogTemplate02 {
            return DialogTemplate02().also { it.builder = builder }
        }
    }

    /**
     * Set only through create; every read below uses a safe call, and onCreateDialog falls back to
     * a default color when it is null.
     */
    private var builder: Builder? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Views must be bound here, because the public setters do nothing while the view fields
        // are still null.
        val rootView = inflater.inflate(R.layout.common_dialog_02, container)
        bindViews(rootView)
        return rootView
    }

    @NonNull
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        setStyle(
            STYLE_NO_FRAME,
            R.style.Theme_Dialog
        )
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val window = dialog.window
        if (window != null) {
            // The window background comes from the builder's color, or the same default when no
            // builder is set.
            window.setBackgroundDrawable(
                ColorDrawable(
                    builder?.getBackgroundColor() ?: Color.parseColor("#CC000000")
                )
            )
        }
        // This registration is what routes the Dialog's show event to onShow and on to the
        // builder's listener.
        dialog.setOnShowListener(this)
        // An outside touch cancels the dialog, which reaches onCancel and therefore the cancel
        // listener.
        dialog.setCanceledOnTouchOutside(true)
        retainInstance = true
        return dialog
    }

    override fun onPause() {
        super.onPause()
        // Dismisses whenever the fragment pauses; the state-loss variant does not throw if the
        // state has already been saved.
        dismissAllowingStateLoss()
    }

    private fun bindViews(rootView: View) {

        // The initial drawable comes from the image field and the scale type is forced to
        // CENTER_CROP; setImageRes and setScaleType below may override both.
        imageView = rootView.findViewById<ImageView?>(R.id.imageView)?.also {
            it.setImageDrawable(image)
            it.scaleType = ImageView.ScaleType.CENTER_CROP
        }
        titleView = rootView.findViewById<TypefacedTextView>(R.id.title)
        contentView = rootView.findViewById<TypefacedTextView?>(R.id.content)?.also {
            if (!TextUtils.isEmpty(content)) {
                it.text = content
            }
        }
        ctaButton = rootView.findViewById<Button>(R.id.cta_btn)?.apply {
            // Clears the button's default press animation on platforms that DialogUtils reports as
            // supporting it.
            if(DialogUtils.supportsStateListAnimator()) {
                stateListAnimator = null
            }
            visibility = View.VISIBLE
            setOnClickListener {
                // The listener receives the fragment's Dialog and BUTTON_POSITIVE, and dismissal
                // happens only after the callback returns.
                ctaListener?.onClick(dialog, DialogInterface.BUTTON_POSITIVE)
                dismissAllowingStateLoss()
            }
        }
        closeButton = rootView.findViewById<IconFontTextView?>(R.id.close_btn)?.apply {
            visibility = View.VISIBLE
            setOnClickListener(closeClickListener)
        }
        // A tap on the area around the card behaves like the close button: dismiss, then notify
        // the cancel listener.
        rootView.findViewById<ConstraintLayout?>(R.id.dialog_02_outer_space)?.setOnClickListener(closeClickListener)
        // consume clicks on the card so they don't reach the outer area
        rootView.findViewById<CardView?>(R.id.card_view)?.setOnClickListener { }

        // Title source order is the title field, then the builder's text, then its resource id.
        // For example, empty text with titleRes 0 hides the view, while a nonzero titleRes goes
        // through setTitleRes.
        if (!TextUtils.isEmpty(title)) {
            titleView?.apply {
                text = title
                visibility = View.VISIBLE
            }
        } else {
            val titleText = builder?.getTitleText()
            if (!titleText.isNullOrEmpty()) {
                titleView?.apply {
                    text = titleText
                    visibility = View.VISIBLE
                }
            } else {
                // With no builder this comparison is false and the let below is skipped, so the
                // title keeps its layout visibility.
                if(builder?.getTitleRes() == 0) {
                    titleView?.visibility = View.GONE
                } else {
                    builder?.getTitleRes()?.let { setTitleRes(it) }
                }
            }
        }

        // Content follows the same order as the title: content field, then builder text, then
        // builder resource id.
        if (!TextUtils.isEmpty(content)) {
            contentView?.apply {
                text = content
                visibility = View.VISIBLE
            }
        } else {
            val contentText = builder?.getContentText()
            if (!contentText.isNullOrEmpty()) {
                contentView?.apply {
                    text = contentText
                    visibility = View.VISIBLE
                }
            } else {
                if(builder?.getContentRes() == 0) {
                    contentView?.visibility = View.GONE
                } else {
                    builder?.getContentRes()?.let { setContentRes(it) }
                }
            }
        }

        // Image, CTA and listener settings exist only on the builder, so without one these views
        // keep their layout defaults.
        builder?.let {

            // An imageRes of 0 hides the image view even if a drawable was set from the image
            // field above.
            setImageRes(it.getImageRes())
            setImageBackgroundRes(it.getImageBackgroundRes())
            setScaleType(it.getScaleType())

            setCtaButton(
                it.getCtaTextRes(),
                it.getCtaBackgroundStart(),
                it.getCtaBackgroundEnd(),
                it.getCtaListener()
            )
            // Runs after setCtaButton so a background resource overrides any gradient; null leaves
            // the current background.
            setCtaBackground(it.getCtaBackgroundRes())

            // setCancelListener also forces the close button visible, even when the listener is
            // null.
            setCancelListener(it.getCancelListener())
            setShowListener(it.getShowListener())
        }
    }

    /**
     * set title resource id(@string/xx)
     * @param titleRes title resource id
     */
    fun setTitleRes(@StringRes titleRes: Int) {
        // Does nothing before onCreateView has bound titleView.
        titleView?.apply {
            if (titleRes == 0) {
                visibility = View.GONE
            } else {
                visibility = View.VISIBLE
                setText(titleRes)
            }
        }
    }

    /**
     * set content resource id(@string/xx)
     * @param contentRes text resource id
     */
    fun setContentRes(@StringRes contentRes: Int) {
        contentView?.apply {
            if (contentRes == 0) {
                visibility = View.GONE
            } else {
                visibility = View.VISIBLE
                setText(contentRes)
            }
        }
    }

    /**
     * set image resource id(@drawable/xx)
     * @param imageRes image resource id
     */
    fun setImageRes(@DrawableRes imageRes: Int) {
        imageView?.apply {
            if (imageRes == 0) {
                visibility = View.GONE
            } else {
                visibility = View.VISIBLE
                setImageResource(imageRes)
            }
        }
    }

    fun setImageBackgroundRes(@DrawableRes backgroundRes: Int) {
        imageView?.apply {
            if (backgroundRes != 0) {
                setBackgroundResource(backgroundRes)
            }
        }
    }

    fun setScaleType(scaleType: ImageView.ScaleType) {
        imageView?.scaleType = scaleType
    }

    /**
     * set cta button text resource id(@string/xx) and listener
     * and cta button background gradient
     * @param ctaTextRes cta button text resource id
     * @param listener cta button listener
     */
    fun setCtaButton(
        @StringRes ctaTextRes: Int,
        startBackgroundColor: Int?,
        endBackgroundColor: Int?,
        listener: DialogInterface.OnClickListener?
    ) {
        ctaButton?.apply {
            if (ctaTextRes == 0) {
                visibility = View.GONE
            } else {
                visibility = View.VISIBLE
                setText(ctaTextRes)

                // If only one color is given, the gradient is skipped and the layout's background
                // stays.
                if (startBackgroundColor != null && endBackgroundColor != null) {
                    setBackgroundDrawable(
                        GradientDrawable(
                            GradientDrawable.Orientation.LEFT_RIGHT,
                            intArrayOf(startBackgroundColor, endBackgroundColor)
                        )
                    )
                }
            }
            // The listener is stored even when the button is hidden because ctaTextRes is 0.
            ctaListener = listener
        }
    }

    /**
     * set cta button background resource id(@drawable/xx)
     * @param ctaBackgroundRes cta button background resource id
     */
    fun setCtaBackground(@DrawableRes ctaBackgroundRes: Int?) {
        // Resolving the drawable uses the fragment's resources, so this needs the fragment to be
        // attached.
        ctaBackgroundRes?.let {
            ctaButton?.apply {
                ViewCompat.setBackground(
                    this, ResourcesCompat.getDrawable(this@DialogTemplate02.resources, ctaBackgroundRes, null)
                )
            }
        }
    }

    /**
     * set cancel listener
     * @param listener close button listener
     */
    fun setCancelListener(listener: DialogInterface.OnCancelListener?) {
        // The close button is shown regardless of whether a listener is given.
        closeButton?.visibility = View.VISIBLE
        cancelListener = listener
    }

    fun setShowListener(listener: DialogInterface.OnShowListener?) {
        this.showListener = listener
    }


    override fun onShow(dialog: DialogInterface) {
        showListener?.onShow(dialog)
    }


    override fun onCancel(dialog: DialogInterface) {
        // Dismissing the dialog does not trigger onCancel, so closeClickListener calls the cancel
        // listener itself; this path covers back presses and outside touches.
        super.onCancel(dialog)
        cancelListener?.onCancel(dialog)
    }

    private val closeClickListener = View.OnClickListener {
        dismissAllowingStateLoss()
        // Dismisses first, then notifies the cancel listener, passing the fragment's current
        // Dialog.
        cancelListener?.onCancel(dialog)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dropping the click handler and ctaListener releases the caller's listener once the
        // fragment is destroyed.
        ctaButton?.setOnClickListener(null)
        ctaListener = null
    }

    fun clearViewCache() {
        viewCache?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clears the view cache each time the fragment's view is torn down.
        clearViewCache()
    }
}
