/*
 * Shows a full-screen image over a dimmed background, with optional left and right text buttons
 * and a cancel view. Each setter stores its value and also updates the view if the view already
 * exists. Because of this, callers may configure the dialog before or after it is shown. On view
 * creation, initViews finds the views and wires the clicks, and then applyState replays the stored
 * values. Button clicks call the stored listener and then dismiss the dialog, while the back key
 * on release goes only to the back listener.
 */
package com.bravonex.baselib.dialogs

import android.app.Dialog
import android.content.DialogInterface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bravonex.baselib.R
import com.bravonex.baselib.listener.BackListener
import com.bravonex.baselib.util.AppLog
import com.bravonex.baselib.view.IconFontTextView
import com.bravonex.baselib.view.RoundImageView

import java.io.File

class TwoButtonImageViewerDialog : DialogFragment() {
    /**
     * set bottom right text
     */
    private var rightText: String? = null
    /**
     * set bottom left text
     */
    private var leftText: String? = null

    /**
     * 0 means no resource image; applyState skips the resource in that case.
     */
    private var imageResId: Int? = 0

    private var imageDrawable: Drawable? = null

    private var imagePath : String? = null

    private var leftListener: DialogInterface.OnClickListener? = null
    private var rightListener: DialogInterface.OnClickListener? = null
    private var cancelListener: DialogInterface.OnCancelListener? = null
    private var backListener: BackListener? = null

    private var cancelView : IconFontTextView? = null

    /**
     * An id of 0 hides the image view instead of setting a resource. When called before the view
     * exists, the id is only stored.
     */
    fun setImageResId(id: Int?) {
        imageResId = id
        imageView?.let {
            if (id != 0) {
                it.visibility = View.VISIBLE
                it.scaleType = ImageView.ScaleType.CENTER_CROP
                it.setImageResource(id!!)
            } else {
                it.visibility = View.GONE
            }

        }

    }

    private val filePrefix = "file://"
    fun loadImage(path: String?) {
        imagePath = path
        imageView?.let {
            it.scaleType = ImageView.ScaleType.FIT_CENTER
            var imgPath: Any? = path
            if (path?.startsWith(filePrefix) == true) {
                val replacePrefix = path.replace(filePrefix, "/")
                imgPath = Uri.fromFile(File(replacePrefix))
            }
            val strategy = if (path?.startsWith(filePrefix) == true) {
                DiskCacheStrategy.NONE
            } else {
                DiskCacheStrategy.DATA
            }
            Glide.with(it)
                .asBitmap()
                .load(imgPath)
                .dontTransform()
                .diskCacheStrategy(strategy)
                .into(it)
        }

    }
    fun setImageDrawable(drawable: Drawable?) {
        imageDrawable = drawable
        imageView?.setImageDrawable(drawable)
    }




    /**
     * A null or empty text hides the right button instead of showing an empty label.
     */
    fun setRightText(text: String?) {
        rightText = text
        val view = bottomRightText ?: return
        if (text.isNullOrEmpty()) {
            view.visibility = View.GONE
        } else {
            view.visibility = View.VISIBLE
            view.text = text
        }
    }


    /**
     * A null or empty text hides the left button.
     */
    fun setLeftText(text: String?) {
        leftText = text
        val view = bottomLeftText ?: return
        if (text.isNullOrEmpty()) {
            view.visibility = View.GONE
        } else {
            view.visibility = View.VISIBLE
            view.text = text
        }
    }

    fun getLeftListener(): DialogInterface.OnClickListener? {
        return leftListener
    }

    fun getRightListener(): DialogInterface.OnClickListener? {
        return rightListener
    }

    fun getCancelListener(): DialogInterface.OnCancelListener? {
        return cancelListener
    }

    fun getBackListener(): BackListener? {
        return backListener
    }

    /**
     * These stay null until onCreateView runs, which is why the setters use safe calls or return
     * early.
     */
    private var imageView: ImageView? = null
    private var bottomRightText: TextView? = null
    private var bottomLeftText: TextView? = null


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val rootView = inflater.inflate(R.layout.generic_view_image_layout, container)

        initViews(rootView)
        // This must come after initViews, or the replayed values would find no views.
        applyState()
        return rootView
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // setStyle is called before super.onCreateDialog so that the dialog is built with this
        // style and theme.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.Theme_Dialog)
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCanceledOnTouchOutside(true)
        // The window fills the screen with a translucent black background, so the content behind
        // the dialog stays dimly visible.
        dialog.window?.setBackgroundDrawable(ColorDrawable(0xcc000000.toInt()))
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // The back key is consumed on release and handed to backListener, so it neither dismisses
        // the dialog nor reaches cancelListener. Other keys pass through.
        dialog.setOnKeyListener(DialogInterface.OnKeyListener { _: DialogInterface?, keyCode: Int, event: KeyEvent ->
            var handled = false
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                backListener?.onBack()
                handled = true
            }
            handled
        })
        return dialog
    }

    /**
     * Runs after initViews so every stored value reaches the views. A stored drawable is applied
     * only when set, and a path loaded afterwards replaces it.
     */
    private fun applyState() {
        setRightText(rightText)
        setLeftText(leftText)
        if (imageResId!= 0) {
            setImageResId(imageResId)
        }
        if (imageDrawable != null) {
            setImageDrawable(imageDrawable)
        }
        if (!imagePath.isNullOrEmpty()) {
            loadImage(imagePath)
        }
    }

    private fun initViews(rootView: View) {
        AppLog.verbose("DialogTemplate02XX: initView")
        imageView = rootView.findViewById(R.id.image)
        bottomLeftText = rootView.findViewById(R.id.bottom_left)
        bottomRightText = rootView.findViewById(R.id.bottom_right)
        cancelView = rootView.findViewById(R.id.cancel)
        // The corner radius is set only when the layout actually provides a RoundImageView.
        if (imageView is RoundImageView) {
            (imageView as RoundImageView).cornerRadius = 10
        }
        // The left button reports BUTTON_NEGATIVE and the right button reports BUTTON_POSITIVE. In
        // both cases the listener runs before the dialog is dismissed.
        bottomLeftText?.setOnClickListener {
            leftListener?.onClick(dialog, DialogInterface.BUTTON_NEGATIVE)
            dismissAllowingStateLoss()
        }
        bottomRightText?.setOnClickListener {
            rightListener?.onClick(dialog, DialogInterface.BUTTON_POSITIVE)
            dismissAllowingStateLoss()
        }
        // The cancel view is always made visible. When clicked, it dismisses the dialog first and
        // then notifies cancelListener.
        cancelView?.let {
            it.visibility = View.VISIBLE
            it.setOnClickListener { _ ->
                dismissAllowingStateLoss()
                cancelListener?.onCancel(dialog)
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
