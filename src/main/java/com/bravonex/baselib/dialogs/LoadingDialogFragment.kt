/*
 * Shows a progress dialog whose optional title and content text come from a Builder. Builder.show
 * creates the fragment once, passes itself to the constructor and hands the fragment to
 * DialogUtils.showDialog. Then onCreateView inflates the progress layout and bindViews copies the
 * builder's text into it. Each text view prefers a literal string, falls back to a string resource
 * id and is hidden when neither is set.
 */
package com.bravonex.baselib.dialogs

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.bravonex.baselib.R
import com.bravonex.baselib.common.DialogUtils

/**
 * Instances come from Builder.show, which passes the builder whose values bindViews reads; the
 * no-argument constructor lets the fragment manager re-create the dialog with an empty builder.
 */
class LoadingDialogFragment private constructor(private var builder: Builder) : DialogFragment() {

    constructor() : this(Builder())

    private lateinit var mTitleTextView: TextView
    private lateinit var mContentTextView: TextView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.baselib_progressbar, container)
        bindViews(view)
        return view
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // setStyle must come before super.onCreateDialog, which builds the dialog with the theme
        // chosen here.
        this.setStyle(STYLE_NO_FRAME, R.style.Theme_Dialog)
        val result = super.onCreateDialog(savedInstanceState)
        // requestWindowFeature has to run before the content view is set, which DialogFragment
        // does after this method returns.
        result.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Unlike DialogTemplate13, this dialog is cancelled by a tap outside its window.
        result.setCanceledOnTouchOutside(true)
        return result
    }

    private fun bindViews(view: View) {
        mTitleTextView = view.findViewById(R.id.title_textView)
        mContentTextView = view.findViewById(R.id.content_textView)
        // An empty title and a zero titleRes both count as unset; with title "" and titleRes 0 the
        // title view is hidden.
        if (builder.title.isNotEmpty()) {
            mTitleTextView.text = builder.title
            mTitleTextView.visibility = View.VISIBLE
        } else if (builder.getTitleRes() != 0) {
            mTitleTextView.setText(builder.getTitleRes())
            mTitleTextView.visibility = View.VISIBLE
        } else {
            mTitleTextView.visibility = View.GONE
        }

        if (builder.content.isNotEmpty()) {
            mContentTextView.text = builder.content
            mContentTextView.visibility = View.VISIBLE
        } else if (builder.contentRes != 0) {
            mContentTextView.setText(builder.contentRes)
            mContentTextView.visibility = View.VISIBLE
        } else {
            mContentTextView.visibility = View.GONE
        }
    }

    /**
     * dismissAllowingStateLoss does not throw when the host's state is already saved, so this can
     * be called from late callbacks.
     */
    fun dismissSafely() {
        dismissAllowingStateLoss()
    }


    class Builder {
        var title = ""
            private set
        var content = ""
            private set
        var contentRes = 0
            private set
        private var titleRes = 0
        private var fragment: LoadingDialogFragment? = null

        fun getTitleRes() = titleRes

        fun setTitleRes(titleRes: Int) = apply { this.titleRes = titleRes }

        fun show(manager: FragmentManager, tag: String): LoadingDialogFragment {
            // The fragment is created on the first call and reused afterwards, so one builder
            // always shows the same instance; callers keep the returned fragment to dismiss it.
            if (fragment == null)
                fragment = LoadingDialogFragment(this)
            DialogUtils.showDialog(manager, fragment, tag)
            return fragment as LoadingDialogFragment
        }
    }

    private var cachedViews: HashMap<Int, View>? = null

    fun clearCache() {
        cachedViews?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearCache()
    }

    companion object
}
