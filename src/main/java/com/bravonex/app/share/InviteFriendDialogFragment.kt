/*
 * A full-screen translucent dialog that invites the user to share. A tap on the share area opens
 * ShareCardDialogFragment as a child dialog, and a tap elsewhere dismisses it. The content
 * background comes from the current language code, and the dialog closes itself in onStop. The
 * context it uses for sharing is set only by the create factory.
 */
package com.bravonex.app.share

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import com.bravonex.app.R
import com.bravonex.baselib.common.AppUtils
import com.bravonex.baselib.common.LocaleUtils

class InviteFriendDialogFragment() : DialogFragment(), View.OnClickListener {
    constructor(context: Context) : this()
    private lateinit var shareView: View
    private lateinit var contentView: View
    /**
     * Set only by create; an instance built through the no-arg constructor keeps null here, and
     * the share tap then does nothing.
     */
    private var context: Context? = null


    companion object Factory {
        fun create(context: Context): InviteFriendDialogFragment {
            val fragment = InviteFriendDialogFragment(context)
            fragment.context = context
            return fragment
        }
    }

    private fun dismissSelf() {
        dismissAllowingStateLoss()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.dialog_invite_friend, container, false)

        shareView = view.findViewById<View>(R.id.layout_share)
        shareView.setOnClickListener(this)

        contentView = view.findViewById<View>(R.id.layout_content)
        // "CN_zh", "TW_zh" and "default" get the cn background; every other code gets the en one.
        when (LocaleUtils.getLanguageCode()) {
            "CN_zh", "TW_zh", "default" -> contentView.background = resources.getDrawable(R.drawable.bg_invite_friend_content_cn)
            else -> contentView.background = resources.getDrawable(R.drawable.bg_invite_friend_content_en)
        }

        // The share area has its own listener, so taps on it open the share card instead of
        // reaching this root handler.
        view.setOnClickListener { dismissSelf() }

        return view
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onStop() {
        super.onStop()
        // Dismisses whenever the fragment stops, so the dialog does not survive going to the
        // background; the state-loss variant avoids an exception once state is saved.
        dismissSelf()
    }

    override fun onClick(view: View?) {
        if (view == null) {
            return
        } else {
            when (view.id) {
                R.id.layout_share -> {
                    showShareCard()
                }
            }
        }
    }

    private fun showShareCard() {
        if (context == null) return
        val shareCardFragment = ShareCardDialogFragment.create(context!!, 0)
        // The child fragment manager ties the share card to this dialog.
        AppUtils.showDialogFragment(childFragmentManager, shareCardFragment, ShareCardDialogFragment::class.java.simpleName)
    }
}
