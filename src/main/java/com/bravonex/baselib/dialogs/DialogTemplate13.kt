/*
 * Builds a configurable confirmation dialog: chained setters store the title, description, image,
 * button texts and listeners in fields, and setupViews copies them into the inflated layout once,
 * when onCreateView runs. Setters therefore only affect a dialog whose view has not been created
 * yet, so callers chain them before showInManager. The fragment registers itself as the dialog's
 * show listener. Its onShow and onCancel overrides forward those events to the listeners the
 * caller supplied. Button clicks only call the supplied listeners and leave dismissal to them,
 * while the close cross both reports a cancel and dismisses.
 */
package com.bravonex.baselib.dialogs

import android.content.DialogInterface
import android.content.DialogInterface.OnCancelListener
import android.content.DialogInterface.OnShowListener
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.bravonex.baselib.R
import com.bravonex.baselib.common.DialogUtils
import com.bravonex.baselib.support.ifNotNull

class DialogTemplate13 : DialogFragment(), DialogInterface.OnShowListener {

    private var title = ""
    private var description = ""
    private var imageRes: Int = 0
    private var backgroundRes: Int = 0
    private var imageUrl: String? = null

    private var positiveText = ""
    private var positiveListener: DialogInterface.OnClickListener? = null

    private var negativeText = ""
    private var negativeListener: DialogInterface.OnClickListener? = null

    private var cancelListener: OnCancelListener? = null
    private var showListener: OnShowListener? = null
    /**
     * Gravity values applied to the title and description TextViews; both default to centered
     * text.
     */
    private var titleGravity: Int = Gravity.CENTER
    private var descriptionGravity: Int = Gravity.CENTER
    private var crossVisible = true
    private var defaultIconVisible = false
    private var checkBoxVisible = false
    private var checkBox: CheckBox? = null
    private var checkBoxText = ""
    private var scaleType: ImageView.ScaleType = ImageView.ScaleType.CENTER_CROP

    private var cachedViews: HashMap<Int, View>? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.common_dialog_13, null)
        setupViews(view)
        return view
    }

    private fun setupViews(view: View) {
        // dialog!! assumes the fragment is shown as a dialog. The window background is made
        // transparent so only the layout's own background shows, and the show listener is attached
        // only when a window exists.
        dialog!!.apply {
            window?.setBackgroundDrawableResource(android.R.color.transparent)
            if (window != null) setOnShowListener(this@DialogTemplate13)
        }
        val tvTitle = view.findViewById<TextView>(R.id.title)
        val tvDescription = view.findViewById<TextView>(R.id.description)
        val ivImage = view.findViewById<ImageView>(R.id.image)
        val btnPositive = view.findViewById<TextView>(R.id.btn_positive)
        val negative = view.findViewById<TextView>(R.id.btn_negative)
        val defaultIcon = view.findViewById<View>(R.id.default_iconfont)
        val cross = view.findViewById<View>(R.id.cancel)
        val checkBoxLayout = view.findViewById<View>(R.id.checkbox_container)
        checkBox = view.findViewById(R.id.checkbox)

        cross.setOnClickListener {
            // Dismissing does not report a cancel by itself, so onCancel is called first to let
            // cancelListener hear about the cross tap.
            onCancel(dialog!!)
            dismissAllowingStateLoss()
        }

        // An empty click listener makes the root clickable, so taps on its blank areas are
        // consumed by the root.
        view.setOnClickListener { }

        tvTitle.text = title
        tvTitle.gravity = titleGravity
        tvDescription.text = description
        tvDescription.gravity = descriptionGravity

        // The resource is set here and again by loadImage when there is no URL; with a URL it
        // serves as Glide's placeholder.
        ivImage.setImageResource(imageRes)
        loadImage(ivImage, defaultIcon, imageUrl, imageRes)
        ivImage.setBackgroundResource(backgroundRes)
        ivImage.scaleType = scaleType

        btnPositive.apply {
            text = positiveText
            // The positive button is always shown and does not dismiss the dialog; the listener
            // decides, receiving the dialog and BUTTON_POSITIVE.
            setOnClickListener {
                positiveListener?.onClick(dialog, DialogInterface.BUTTON_POSITIVE)
            }
        }
        // An empty negativeText, the default, hides the negative button, so setNegativeButton with
        // an empty string also removes it.
        if (negativeText.isEmpty()) {
            negative.visibility = View.GONE
        } else {
            negative.apply {
                visibility = View.VISIBLE
                text = negativeText
                setOnClickListener {
                    negativeListener?.onClick(dialog, DialogInterface.BUTTON_NEGATIVE)
                }
            }
        }
        cross.visibility = if (crossVisible) View.VISIBLE else View.GONE
        defaultIcon.visibility = if (defaultIconVisible) View.VISIBLE else View.GONE
        // Outside taps never cancel; back presses still follow the fragment's cancelable flag.
        dialog?.setCanceledOnTouchOutside(false)

        if (checkBoxVisible) {
            checkBoxLayout.visibility = View.VISIBLE
            val tvCheckText = checkBoxLayout.findViewById<TextView>(R.id.checkbox_text)
            tvCheckText.text = checkBoxText
        } else {
            checkBoxLayout.visibility = View.GONE
        }
    }

    /**
     * 先显示本地的图片 加载网络图片成功后再显示网络图片
     */
    private fun loadImage(imageView: ImageView, defaultIcon: View, url: String?, resId: Int) {
        // TextUtils.isEmpty treats both a null and an empty URL as no URL, so the local resource
        // is shown directly.
        if (TextUtils.isEmpty(url)) {
            imageView.setImageResource(resId)
            imageView.visibility = View.VISIBLE
        } else {
            imageView.visibility = View.VISIBLE
            // The Glide request is made only while the fragment has an activity; otherwise the
            // view keeps the resource set earlier in setupViews.
            activity?.ifNotNull {
                Glide.with(this)
                .load(url)
                .dontTransform().placeholder(resId)
                .listener(object : RequestListener<Drawable> {
                    // consume the failure so the target is not notified
                    override fun onLoadFailed(exception: GlideException?, model: Any?, target: Target<Drawable>,
                        isFirstResource: Boolean): Boolean {
                        // Returning true also means the placeholder resId stays on screen after a
                        // failed download.
                        return true
                    }

                    override fun onResourceReady(resource: Drawable, model: Any, target: Target<Drawable>?,
                        dataSource: DataSource, isFirstResource: Boolean): Boolean {

                        // A successful download hides the default icon; returning false lets Glide
                        // still put the drawable into imageView.
                        if (defaultIcon.visibility == View.VISIBLE) {
                            defaultIcon.visibility = View.GONE
                        }
                        return false
                    }
                })
                .into(imageView)
            }
        }
    }

    /**
     * Each setter returns this so calls chain, and only stores the value for setupViews to read
     * later.
     */
    fun setTitle(title: String) = apply { this.title = title }
    fun setDescription(description: String) = apply { this.description = description }
    fun setImageRes(resId: Int) = apply { this.imageRes = resId }

    fun setPositiveButton(text: String, listener: DialogInterface.OnClickListener) = apply {
        this.positiveText = text
        this.positiveListener = listener
    }

    fun setNegativeButton(text: String,
        listener: DialogInterface.OnClickListener) = apply {
        this.negativeText = text
        this.negativeListener = listener
    }

    fun setOnCancelListener(listener: OnCancelListener) = apply {
        this.cancelListener = listener
    }

    fun setOnShowListener(listener: OnShowListener) = apply {
        this.showListener = listener
    }

    /**
     * Runs because setupViews registers the fragment as the dialog's OnShowListener; forwards to
     * the caller's listener, if any.
     */
    override fun onShow(di: DialogInterface?) {
        showListener?.onShow(di)
    }

    /**
     * Reached both for back-press cancels through DialogFragment and for the cross button, which
     * calls it directly.
     */
    override fun onCancel(dialog: DialogInterface) {
        cancelListener?.onCancel(dialog)
    }

    /**
     * Returns this after handing the fragment to DialogUtils.showDialog, so the call can end a
     * setter chain.
     */
    fun showInManager(manager: FragmentManager?, tag: String?) = apply {
        DialogUtils.showDialog(manager, this, tag)
    }

    fun clearCache() {
        cachedViews?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearCache()
    }
}
