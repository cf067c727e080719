/*
 * Shows a card dialog built from a DialogConfig that newInstance stores on the instance. onCreate
 * removes the fragment when no config is present. Otherwise onCreateDialog sets the window
 * background from the config, and onCreateView inflates the layout, after which bindViews finds
 * the views and applies the config through the public setters. The action button calls its
 * listener and then dismisses. The close button and the outer area dismiss and then call the
 * cancel listener.
 */
package com.bravonex.baselib.dialogs

import android.app.Dialog
import android.content.DialogInterface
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
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.cardview.widget.CardView
import androidx.fragment.app.DialogFragment
import com.bravonex.baselib.R
import com.bravonex.baselib.view.IconFontTextView

class DialogTemplate01 : DialogFragment() {
    private var imageView: ImageView? = null
    private var titleView: TextView? = null
    private var contentView: TextView? = null
    private var ctaButton: Button? = null
    private var closeButton: IconFontTextView? = null
    private var title: String? = null
    private var content: String? = null
    private var image: Drawable? = null
    private var positiveListener: DialogInterface.OnClickListener? = null
    private var cancelListener: DialogInterface.OnCancelListener? = null

    /**
     * The config belongs to this instance only. onCreateDialog and bindViews dereference it with
     * !!; a fragment rebuilt by the system without it removes itself in onCreate instead.
     */
    private var config: DialogConfig? = null

    companion object {
        fun newInstance(config: DialogConfig): DialogTemplate01 {
            return DialogTemplate01().also { it.config = config }
        }
    }

    /**
     * showsDialog is cleared before dismissing so that DialogFragment builds no dialog and never
     * reaches onCreateDialog, which dereferences config with !!.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (config == null) {
            showsDialog = false
            dismissAllowingStateLoss()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.common_dialog_01, container)
        bindViews(view)
        return view
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The style is set before super.onCreateDialog because the base class reads the style and
        // theme when it constructs the dialog.
        setStyle(STYLE_NO_FRAME, R.style.Theme_Dialog)
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val window: Window = dialog.window!!
        // With the DialogConfig default of 0 this is a fully transparent color, so only the
        // inflated layout shows.
        window.setBackgroundDrawable(ColorDrawable(config!!.backgroundColor))
        dialog.setCanceledOnTouchOutside(true)

        return dialog
    }


    /**
     * Each view is found and stored in its field before the config setters run at the end, because
     * every setter checks or dereferences those fields. A setter called earlier leaves its view
     * unchanged, and setCancelListener throws.
     */
    private fun bindViews(view: View) {
        imageView = view.findViewById(R.id.imageView)
        imageView?.setImageDrawable(image)
        imageView?.setScaleType(ImageView.ScaleType.CENTER_CROP)

        titleView = view.findViewById(R.id.title)
        if (!TextUtils.isEmpty(title)) {
            titleView!!.text = title
        }

        contentView = view.findViewById(R.id.content)
        if (!TextUtils.isEmpty(content)) {
            contentView!!.text = content
        }

        ctaButton = view.findViewById<Button>(R.id.cta_btn)
        ctaButton!!.visibility = View.VISIBLE
        // Calls the positive listener with the fragment's dialog and BUTTON_POSITIVE, then
        // dismisses. A dismiss is not a cancel, so the cancel listener is not called on this path.
        ctaButton!!.setOnClickListener {
            positiveListener?.onClick(dialog, DialogInterface.BUTTON_POSITIVE)
            this@DialogTemplate01.dismiss()
        }

        closeButton = view.findViewById(R.id.close_btn)
        closeButton!!.visibility = View.VISIBLE
        closeButton!!.setOnClickListener(closeClickListener)

        view.findViewById<ViewGroup>(R.id.dialog_01_outer_space)?.setOnClickListener(closeClickListener)

        // Swallow clicks on the card so they don't act like the outer area
        view.findViewById<CardView>(R.id.card_view)?.setOnClickListener { }

        // Config values override the earlier view setup. For example, DialogConfig(titleRes = 0)
        // hides the title view even if title text was set, and buttonTextRes = 0 hides the button
        // made visible above.
        setTitleRes(config!!.titleRes)
        setContentRes(config!!.contentRes)
        setImageRes(config!!.imageRes)
        val textRes: Int = config!!.buttonTextRes
        val startColor: Int? = config!!.buttonStartColor
        val endColor: Int? = config!!.buttonEndColor
        setButton(textRes, startColor, endColor, config!!.buttonListener)
        setCancelListener(config!!.cancelListener)
    }

    /**
     * The close button and the outer area share this listener. dismiss() does not call onCancel,
     * so the cancel listener is invoked here directly, after dismissal. Back presses and outside
     * touches reach it through onCancel instead.
     */
    private val closeClickListener = View.OnClickListener {
        this.dismiss()
        cancelListener?.onCancel(dialog)
    }

    fun setTitleRes(titleRes: Int) {
        if (titleView != null) {
            // A negative or zero resource id hides the view instead of setting text. The same rule applies
            // to the content, image and button setters.
            if (titleRes <= 0) {
                titleView!!.visibility = View.GONE
            } else {
                titleView!!.visibility = View.VISIBLE
                titleView!!.setText(titleRes)
            }
        }
    }

    fun setContentRes(contentRes: Int) {
        if (contentView != null) {
            if (contentRes <= 0) {
                contentView!!.visibility = View.GONE
            } else {
                contentView!!.visibility = View.VISIBLE
                contentView!!.setText(contentRes)
            }
        }
    }

    fun setImageRes(imageRes: Int) {
        if (imageView != null) {
            if (imageRes <= 0) {
                imageView!!.visibility = View.GONE
            } else {
                imageView!!.visibility = View.VISIBLE
                imageView!!.setImageResource(imageRes)
            }
        }
    }

    /**
     * A left-to-right gradient replaces the button background only when both colors are given; if
     * either is null, the layout's background stays. The listener is stored even when textRes is
     * 0, but only once ctaButton has been found.
     */
    fun setButton(
        textRes: Int,
        @ColorInt startColor: Int?,
        @ColorInt endColor: Int?,
        listener: DialogInterface.OnClickListener?,
    ) {
        if (ctaButton != null) {
            if (textRes <= 0) {
                ctaButton!!.visibility = View.GONE
            } else {
                ctaButton!!.visibility = View.VISIBLE
                ctaButton!!.setText(textRes)
                if (startColor != null && endColor != null) {
                    val drawable = GradientDrawable(
                        GradientDrawable.Orientation.LEFT_RIGHT,
                        intArrayOf(
                            startColor,
                            endColor
                        )
                    )
                    ctaButton!!.setBackgroundDrawable(drawable)
                }
            }
            positiveListener = listener
        }
    }

    /**
     * closeButton!! means this must run after bindViews has found close_btn; before onCreateView
     * it throws a NullPointerException.
     */
    fun setCancelListener(listener: DialogInterface.OnCancelListener?) {
        closeButton!!.visibility = View.VISIBLE
        this.cancelListener = listener
    }

    /**
     * Reached for back presses and, because of setCanceledOnTouchOutside(true), for touches
     * outside the window.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        if (cancelListener != null) {
            cancelListener!!.onCancel(dialog)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }


    /**
     * Every resource id defaults to 0, which the setters treat as hide. An empty config therefore
     * hides the image, title, content and action button on a transparent window background.
     */
    class DialogConfig(
        @ColorInt
        val backgroundColor: Int = 0,
        @StringRes val titleRes: Int = 0,
        @DrawableRes val imageRes: Int = 0,
        @StringRes val contentRes: Int = 0,
        @StringRes val buttonTextRes: Int = 0,
        val buttonListener: DialogInterface.OnClickListener? = null,
        val cancelListener: DialogInterface.OnCancelListener? = null,
        @ColorInt val buttonStartColor: Int? = null,
        @ColorInt val buttonEndColor: Int? = null
    )
}
