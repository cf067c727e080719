/*
 * Shows a frameless loading dialog with a looping Lottie animation, a title and a cancel button.
 * onCreateDialog builds the window and routes the Back key; onCreateView inflates the layout and
 * bindViews fills it in. bindViews picks the title from the deleting flag, starts loading the
 * animation from assets and wires the cancel button. Because the flag is read while the view is
 * built, setDeleting must be called before the dialog is shown. Dismissing the dialog stops both
 * the pending asset load and the animation.
 */
package com.bravonex.app.release.gridtemplate.ui

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.airbnb.lottie.Cancellable
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieComposition
import com.airbnb.lottie.OnCompositionLoadedListener
import com.bravonex.app.R
import com.bravonex.baselib.listener.BackListener

class LoadingDialog : DialogFragment() {
    /**
     * Handle for the asynchronous asset load, kept so dismissal can cancel it before its callback
     * starts playback.
     */
    private var compositionTask: Cancellable? = null
    private var animationView: LottieAnimationView? = null
    private var cancelButton: View? = null
    private var deleting = false
    var cancelHandler: BackListener? = null
    /**
     * Receives which = 0 both from the cancel button and from Back when no cancelHandler is set.
     */
    var listener: DialogInterface.OnClickListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.loading_dialog_layout, container)
        bindViews(root)
        return root
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Called before super.onCreateDialog so the style and theme are already set when the base
        // dialog is built.
        setStyle(STYLE_NO_FRAME, R.style.Theme_Dialog)
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCanceledOnTouchOutside(false)
        // Back is consumed on key-up only, so one press reaches cancelHandler once instead of
        // twice; without a cancelHandler it acts as the cancel button.
        dialog.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                cancelHandler?.onBack() ?: listener?.onClick(dialog, 0)
                true
            } else {
                // Other keys and the Back key-down return false, so the dialog handles them
                // itself; consuming the key-up keeps the dialog's own cancel from running.
                false
            }
        }
        dialog.setOnDismissListener {
            stopAnimation()
        }
        return dialog
    }

    private fun bindViews(view: View?) {
        if (view == null) {
            return
        }
        animationView = view.findViewById(R.id.loadingLottie)
        cancelButton = view.findViewById(R.id.loadingCancel)
        view.findViewById<View>(R.id.loadingTitle)?.let {
            if (it is TextView) {
                // Read only when the view is bound, so calling setDeleting later leaves the title
                // unchanged.
                if (deleting) {
                    it.setText(R.string.cloud_feed_delete_progressing)
                } else {
                    it.setText(R.string.social_dialog_downloading_template)
                }
            }
        }
        compositionTask = LottieComposition.Factory.fromAssetFileName(activity, "lottieanimation/save_loading.json", OnCompositionLoadedListener { composition ->
            animationView?.loop(true)
            animationView?.setComposition(composition!!)
            animationView?.playAnimation()
        })
        // listener is looked up on each click, so it may be assigned after the view is bound.
        cancelButton?.setOnClickListener {
            listener?.onClick(dialog, 0)
        }
    }

    fun setDeleting(deleting: Boolean) {
        this.deleting = deleting
    }

    /**
     * Cancelling the load first stops a late callback from restarting playback after dismissal.
     */
    private fun stopAnimation() {
        compositionTask?.cancel()
        animationView?.cancelAnimation()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
