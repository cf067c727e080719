/*
 * Builds and wires a login dialog. The companion show() throttles repeat requests, fills the
 * base-class fields and hands the fragment to DialogUtils. onCreateView inflates the layout and
 * lets initViews find and wire the buttons, checkbox, policy text and intro views. The source
 * value then picks which intro text and icons stay visible. Every button goes through one shared
 * click listener, which opens email sign-up, swaps the two sign-up buttons with a fade, cancels
 * the dialog or starts a provider login.
 */
package com.bravonex.app.sns.login

import android.content.Context
import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.Spanned
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.FragmentActivity

import com.bravonex.app.R
import com.bravonex.baselib.common.DialogUtils
import com.bravonex.baselib.common.SimpleFragmentActivity
import com.bravonex.baselib.common.SimpleWebViewActivity
import com.bravonex.baselib.common.TheApplication
import com.bravonex.baselib.common.ToastUtils
import com.bravonex.baselib.release.GdprCheckUtils
import com.bravonex.baselib.sns.login.LoginAdapter
import com.bravonex.baselib.support.ViewBatch
import com.bravonex.baselib.support.ViewBatch.ViewBatchCallback
import com.bravonex.baselib.view.CircleImageView
import com.bravonex.cloudlib.CloudUrls
import com.bravonex.cloudlib.sns.login.LoginType

import java.lang.ref.WeakReference
import java.util.HashMap

class NewLoginDialogFragment : LoginDialogFragmentBase() {
    /**
     * Looked up in initViews with nullable casts. showDefaultLoginText and showPromoCodeText
     * dereference all five with !!, so the layout must contain them for sources 0, 5, 6, 7, 8 and
     * 15.
     */
    private var topAvatar: CircleImageView? = null
    private var secondAvatar: CircleImageView? = null
    private var thirdAvatar: CircleImageView? = null
    private var fourthAvatar: CircleImageView? = null
    private var fifthAvatar: CircleImageView? = null
    private var commentLikeIcon: ImageView? = null
    private var loginDialogLayout: View? = null
    private var loginDialogContent: View? = null
    private var descriptionView: TextView? = null
    /**
     * Container for the provider and sign-up buttons. When the layout lacks it, none of those
     * buttons are looked up and their fields stay null.
     */
    private var oldLoginUi: View? = null
    private var fbLoginButton: View? = null
    private var signUpEmailButton: View? = null
    private var signUpOtherWayButton: View? = null
    private var closeButton: View? = null
    /**
     * Starts from the stored login acceptance and is written back by requirePrivacyAgreement on
     * each WeChat tap.
     */
    private var privacyCheckBox: CheckBox? = null

    /**
     * Emptied by clearCachedViews when the view is destroyed; while it is null that call does
     * nothing.
     */
    private var cachedViews: HashMap<Int, View>? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // With the two-argument inflate, a non-null container gets the layout attached and is
        // returned itself; a null container returns the inflated layout.
        val root =
            inflater.inflate(R.layout.cloudlib_fragment_new_login, container)
        // Must run before the switch below, because the text helpers it calls dereference the
        // views found here.
        initViews(root)


        // source holds the layoutType passed to show(). For example, 15 hides all avatars and the
        // icon and shows the promo text, while 3, 16 or any unlisted value only hides the
        // comment-like icon.
        when (source) {
            0, 5, 6, 7, 8 -> {
                showDefaultLoginText()
            }
            3, 9, 12 -> {
                hideCommentLike()
            }
            15 -> {
                showPromoCodeText()
            }
            16 -> {
                hideCommentLikeIfPresent()
            }
            else -> {
                hideCommentLike()
            }
        }
        // Returns true only for the Back key, which consumes it and cancels with code 101. Other
        // keys return false, so the dialog handles them normally.
        dialog!!.setOnKeyListener(object : DialogInterface.OnKeyListener {
            override fun onKey(dialog: DialogInterface?, keyCode: Int, event: KeyEvent?): Boolean {
                var closed = false
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    cancelDialog(101)
                    closed = true
                }
                return closed
            }
        })

        return root
    }

    private fun initViews(root: View) {
        //init tapping area for login dialog layout
        loginDialogLayout = root.findViewById(R.id.login_dialog_layout)
        // Taps on the backdrop cancel with code 100, the same code the close button passes.
        loginDialogLayout!!.setOnClickListener {
            cancelDialog(100)
        }
        // consume taps on the dialog content so they don't close the dialog
        loginDialogContent = root.findViewById(R.id.login_dialog_content)
        loginDialogContent!!.setOnClickListener(NoOpClickListener)

        //init login buttons
        oldLoginUi = root.findViewById(R.id.old_login_ui)
        if (oldLoginUi != null) {
            oldLoginUi?.visibility = View.VISIBLE

            fbLoginButton = oldLoginUi?.findViewById(R.id.explore_login_btn_fb)
            fbLoginButton?.setOnClickListener(clickListener)
            // The email sign-up button starts hidden; tapping signUpOtherWayButton fades it in and
            // removes the other-way button.
            fbLoginButton?.visibility = View.GONE


            signUpEmailButton = oldLoginUi?.findViewById(R.id.sign_up_email)
            signUpEmailButton?.setOnClickListener(clickListener)
            signUpEmailButton?.visibility = View.GONE

            signUpOtherWayButton = oldLoginUi?.findViewById(R.id.sign_up_otherway)
            signUpOtherWayButton?.setOnClickListener(clickListener)

            oldLoginUi?.findViewById<View>(R.id.explore_login_btn_ig)!!
                .setOnClickListener(clickListener)

            //hide ig login
            var v = oldLoginUi?.findViewById<View>(R.id.explore_login_btn_ig)
            v!!.visibility = View.GONE

            // google login is hidden whether or not play services are available
            v = oldLoginUi?.findViewById(R.id.explore_login_btn_g)
            // CloudUrls.callback can be null, so it is checked before asking about Play services.
            val callback = CloudUrls.callback
            if (callback != null && callback.isGooglePlayServiceAvailable(TheApplication.getApplication())
            ) {
                v!!.setOnClickListener(clickListener)
                v.visibility = View.GONE
            } else {
                v!!.visibility = View.GONE
            }

            val displayMetrics = oldLoginUi?.resources?.displayMetrics
            val dpi = displayMetrics!!.densityDpi

            // The WeChat button keeps its layout visibility and is wired here; its taps also pass
            // through requirePrivacyAgreement.
            v = oldLoginUi?.findViewById(R.id.explore_login_btn_wechat)
            v!!.setOnClickListener(clickListener)
        }

        //init privacy agreement checkbox
        privacyCheckBox = root.findViewById(R.id.privacy_agreement_checkBox)
        if (privacyCheckBox != null) {
            // Restores the user's earlier acceptance so the box reflects the stored choice.
            privacyCheckBox?.isChecked = GdprCheckUtils.isLoginAccepted()
        }

        //init policy link text
        val resources = resources
        var privacyText: Spanned? = null
        val privacyHtml: String = resources.getString(R.string.gdpr_splash_title)
        // Uses the flag-taking fromHtml on API 24 and above and the single-argument form on older
        // releases.
        privacyText = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(privacyHtml, Html.FROM_HTML_MODE_LEGACY) //Android 7
        } else {
            Html.fromHtml(privacyHtml)
        }
        val privacyTextView = root.findViewById<View>(R.id.explore_login_privacy) as TextView
        privacyTextView.text = privacyText
        // Links in the policy text are routed to linkClickListener instead of the default link
        // handling.
        ViewBatch.linkify(privacyTextView).setOnLinkClickListener(linkClickListener)


        // The nullable casts yield null for missing ids instead of throwing.
        topAvatar = root.findViewById<View>(R.id.login_avatar_top) as CircleImageView?
        secondAvatar = root.findViewById<View>(R.id.login_avatar_second) as CircleImageView?
        thirdAvatar = root.findViewById<View>(R.id.login_avatar_third) as CircleImageView?
        fourthAvatar = root.findViewById<View>(R.id.login_avatar_fourth) as CircleImageView?
        fifthAvatar = root.findViewById<View>(R.id.login_avatar_fifth) as CircleImageView?
        commentLikeIcon = root.findViewById<View>(R.id.intro_comment_like) as ImageView?
        descriptionView = root.findViewById<View>(R.id.login_text_description) as TextView?

        //init close button
        closeButton = root.findViewById<View>(R.id.close_btn)
        closeButton?.setOnClickListener(clickListener)

    }

    companion object {
        /**
         * Returns true once the dialog is handed to DialogUtils, and false when the call is
         * dropped by the time check.
         */
        fun show(
            activity: FragmentActivity, callBack: LoginAdapter,
            pageName: String,
            sourceId: Long,
            entryPoint: Int,
            layoutType: Int
        ): Boolean {
            // ignore calls within 500 ms of the last shown dialog
            val tapTime = System.currentTimeMillis()
            // Uses the shared sessionId as the last show time, so a second call within 500 ms of any earlier show
            // returns false and nothing is shown; e.g. last show at 10000 and a call at 10400
            // gives 400 < 500, so it is dropped.
            if (tapTime - sessionId < 500) {
                return false
            }
            // Stored before the fragment is built, so any show in progress blocks repeats for the
            // next 500 ms.
            sessionId = tapTime
            val dialogFragment =
                NewLoginDialogFragment()
            // Maps the arguments onto base-class fields: entryPoint to dialogType, layoutType to
            // source, pageName to accountName, sourceId to requestId.
            dialogFragment.dialogType = entryPoint
            dialogFragment.source = layoutType
            dialogFragment.accountName = pageName
            dialogFragment.loginListener = callBack
            dialogFragment.requestId = sourceId
            DialogUtils.show(
                activity.supportFragmentManager, dialogFragment,
                NewLoginDialogFragment::class.java.simpleName
            )
            return true
        }
    }

    //click listener for the dialog buttons
    private var clickListener = View.OnClickListener {
        if (it.id === R.id.sign_up_email) {
            // Sign-up is hosted as the login screens host theirs.
            SimpleFragmentActivity.start(activity, EmailSignUpFragment::class.java.name,
                ShareFlowHandler.createArguments(requestId), source)
            dismissAllowingStateLoss()
        } else if (it.id === R.id.sign_up_otherway) {
            // Timeline: animOut fades the other-way button over 0–300 ms, and its end swaps the
            // two buttons' visibility. animIn is offset by 300 ms and runs 200 ms, finishing at
            // 500 ms.
            val animIn = AlphaAnimation(0f, 1f)
            animIn.startOffset = 300
            animIn.duration = 200
            val animOut = AlphaAnimation(1f, 0f)
            animOut.duration = 300
            animOut.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {
                }

                override fun onAnimationRepeat(animation: Animation) {
                }

                override fun onAnimationEnd(animation: Animation) {
                    signUpOtherWayButton!!.visibility = View.GONE
                    signUpEmailButton!!.visibility = View.VISIBLE
                }
            })
            signUpOtherWayButton!!.startAnimation(animOut)
            signUpEmailButton!!.startAnimation(animIn)
        } else if (it.id === R.id.close_btn) {
            cancelDialog(100)
        } else if (it.id === R.id.explore_login_btn_fb) {
            loginWithProvider(LoginType.Facebook)
        } else if (it.id === R.id.explore_login_btn_g) {
            loginWithProvider(LoginType.Google)
        } else if (it.id === R.id.explore_login_btn_ig) {
            loginWithProvider(LoginType.Instagram)
        } else if (it.id === R.id.explore_login_btn_wechat && requirePrivacyAgreement()) {
            loginWithProvider(LoginType.WeChat)
        }
    }

    /**
     * Used for sources 3, 9, 12 and any unlisted value; a missing icon is skipped.
     */
    private fun hideCommentLike() {
        if (commentLikeIcon != null) {
            commentLikeIcon?.visibility = View.GONE
        }
    }

    /**
     * Opens the tapped URL in the in-app web view with an empty third argument. Returning true
     * marks the click as handled.
     */
    private val linkClickListener: ViewBatchCallback = object : ViewBatchCallback {
        override fun onLinkClick(textView: TextView?, url: String?): Boolean {
            SimpleWebViewActivity.start(context, url, "")
            return true
        }
    }

    /**
     * Set on the dialog content, so taps there are consumed and never reach the backdrop's cancel
     * listener.
     */
    private object NoOpClickListener : View.OnClickListener {
        override fun onClick(v: View) {
            // ignore the click event
        }
    }

    /**
     * Shows the comment-like icon with the popup text and hides the avatars. String.format fills
     * the resource's placeholder with a fixed name; surplus arguments are ignored if the string
     * has no placeholder.
     */
    private fun showDefaultLoginText() {
        topAvatar!!.visibility = View.GONE
        secondAvatar!!.visibility = View.GONE
        thirdAvatar!!.visibility = View.GONE
        fourthAvatar!!.visibility = View.GONE
        fifthAvatar!!.visibility = View.GONE
        commentLikeIcon!!.visibility = View.VISIBLE

        val context: Context = TheApplication.getAppContext()
        var description =
            context.resources.getString(R.string.login_popup_string)
        description = String.format(description, "PhotoGrid")
        descriptionView!!.text = description
    }

    /**
     * Hides every intro image and shows the promo-code text followed by a newline.
     */
    private fun showPromoCodeText() {
        topAvatar!!.visibility = View.GONE
        secondAvatar!!.visibility = View.GONE
        thirdAvatar!!.visibility = View.GONE
        fourthAvatar!!.visibility = View.GONE
        fifthAvatar!!.visibility = View.GONE
        commentLikeIcon!!.visibility = View.GONE

        val context: Context = TheApplication.getAppContext()
        var description = context.resources.getString(R.string.promocode_login) + "\n"
        descriptionView!!.text = description
    }

    /**
     * Used for source 16; a missing icon is skipped.
     */
    private fun hideCommentLikeIfPresent() {
        if (commentLikeIcon != null) {
            commentLikeIcon?.visibility = View.GONE
        }
    }



    /**
     * Persists the checkbox state before checking it, so an unchecked box also stores false. With
     * no checkbox, false is stored but true is returned and the login proceeds. With an unchecked
     * box, a centred hint is shown and false is returned.
     */
    private fun requirePrivacyAgreement(): Boolean {
        GdprCheckUtils.setLoginAccepted(privacyCheckBox != null && privacyCheckBox!!.isChecked)
        if (privacyCheckBox != null && !privacyCheckBox!!.isChecked) {
            ToastUtils.showCentered(
                WeakReference(context),
                getString(R.string.privacy_not_agreed_hint)
            )
            return false
        }
        return true
    }

    /**
     * Empties the view cache without discarding the map; a null map is left as is.
     */
    fun clearCachedViews() {
        if (cachedViews != null) {
            cachedViews?.clear()
        }
    }

    /**
     * Runs after the base class tears down the view, then drops any cached view references.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        clearCachedViews()
    }

}
