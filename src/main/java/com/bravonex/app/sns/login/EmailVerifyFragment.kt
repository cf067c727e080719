/*
 * Shows a frameless dialog asking the user to verify their registered email, with an activate
 * button that tries an email login and a resend button that asks for a new message. Callers open
 * it through show, which packs email, password and entry source into the arguments that onCreate
 * reads back. Login results arrive as local broadcasts to a receiver registered in onCreate and
 * removed in onDestroy. Success re-posts the intent on RxBus and closes the dialog after a short
 * delay, while failure clears the progress overlay. The progressShowing flag, set by showProgress
 * and hideProgress, decides whether the back key closes the dialog.
 */
package com.bravonex.app.sns.login

import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.app.Dialog
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.Spanned
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.bravonex.app.R
import com.bravonex.app.sns.PasswordResetRequest
import com.bravonex.app.sns.SimpleSnsCallback
import com.bravonex.app.sns.SnsServerException
import com.bravonex.baselib.bus.RxBus
import com.bravonex.baselib.common.DialogUtils
import com.bravonex.baselib.common.TheApplication
import com.bravonex.baselib.common.ToastUtils
import com.bravonex.baselib.filelog.StoragePaths
import com.bravonex.baselib.gridlog.InfocReporter
import com.bravonex.baselib.network.NetworkUtils
import com.bravonex.baselib.sns.login.LoginAdapter
import com.bravonex.baselib.view.IconFontTextView
import com.bravonex.baselib.view.TypefacedTextView
import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit
import org.json.JSONObject

class EmailVerifyFragment : DialogFragment(), View.OnClickListener,
    SnsLoginManager.LoginFlowListener {

    /**
     * Entry-source value passed as the second argument of both InfocReporter.report calls; it
     * becomes 3 when the arguments lack the key.
     */
    private var enterFrom = 0
    private var email: String? = null
    private var password: String? = null
    /**
     * True while the progress overlay is up; the back-key listener closes the dialog only when it
     * is false.
     */
    private var progressShowing = false
    /**
     * Assigned directly by show rather than through the arguments bundle, so it is held only in
     * memory; scheduleDismiss cancels it before closing.
     */
    private var loginTask: LoginAdapter? = null
    /**
     * Pending delayed-dismiss subscription from scheduleDismiss, disposed in onDismiss so dismiss
     * is not called again for a dialog that is already closed.
     */
    private var disposable: Disposable? = null

    /**
     * Supplying an error handler keeps RxJava from treating an error in the delayed dismiss as
     * unhandled.
     */
    private object ErrorConsumer : Consumer<Throwable> {
        override fun accept(t: Throwable) {
            ignoreError(t)
        }

        // errors of the delayed dismiss are ignored
        private fun ignoreError(t: Throwable) {}
    }

    /**
     * Receives login outcomes through the local broadcast manager; the overlay is hidden first for
     * either action.
     */
    private val loginReceiver = object: BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            hideProgress()
            when (intent.action) {
                "action_login_success" -> {
                    // The result intent is flagged as a registration before it is wrapped and
                    // posted on RxBus, and the dialog then closes after the delay.
                    intent.putExtra("extra_login_is_register", true)
                    RxBus.getInstance().post(IntentWrapper(intent))
                    scheduleDismiss()
                }
                "action_login_failed" -> {
                    // A missing code reads as -1, which showLoginFailure treats like any code
                    // other than 1015: the overlay is cleared and no toast is shown.
                    val errorCode = intent.getIntExtra("error_code", -1)
                    showLoginFailure(errorCode)
                }
            }
        }
    }

    companion object {

        /**
         * Builds the fragment, stores the credentials and entry source as arguments, and shows it
         * through DialogUtils with the class's simple name as tag.
         */
        fun show(
            fragmentManager: FragmentManager,
            email: String,
            password: String,
            enterFrom: Int,
            loginTask: LoginAdapter?
        ) {
            val fragment = EmailVerifyFragment()
            val bundle = Bundle()
            bundle.putString("key_user_email", email)
            bundle.putString("key_user_password", password)
            bundle.putInt("key_infoc_enter_from", enterFrom)
            fragment.loginTask = loginTask
            fragment.arguments = bundle
            DialogUtils.showDialog(fragmentManager, fragment, EmailVerifyFragment::class.java.simpleName)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no arguments at all, the fields keep their defaults: null email and password, and
        // enterFrom 0.
        arguments?.let {
            email = it.getString("key_user_email", "")
            password = it.getString("key_user_password", "")
            enterFrom = it.getInt("key_infoc_enter_from", 3)
        }
        // Because registration happens here and removal in onDestroy, the receiver outlives any
        // recreation of the view.
        registerLoginReceiver()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        disposable?.apply {
            if (!isDisposed) {
                dispose()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterLoginReceiver()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // setStyle must come before super.onCreateDialog, which builds the dialog from the style
        // and theme set here.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.Theme_Dialog)
        return super.onCreateDialog(savedInstanceState)
    }

    private fun registerLoginReceiver() {
        val intentFilter = IntentFilter()
        with(intentFilter) {
            addAction("action_login_success")
            addAction("action_login_failed")
        }
        LocalBroadcastManager
            .getInstance(TheApplication.getApplication())
            .registerReceiver(loginReceiver, intentFilter)
    }

    private fun unregisterLoginReceiver() {
        LocalBroadcastManager
            .getInstance(TheApplication.getApplication())
            .unregisterReceiver(loginReceiver)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_email_verification, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupViews()
    }

    fun setupViews() {
        // The email is substituted into the string resource, which is then parsed as HTML;
        // htmlContent is null if the fragment has no context.
        val htmlContent = context?.getString(R.string.verification_page_content, email)
        val htmlContentSpanned: Spanned?

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            htmlContentSpanned = Html.fromHtml(htmlContent, 0)
        } else {
            htmlContentSpanned = Html.fromHtml(htmlContent)
        }

        requireView()
            .findViewById<TextView>(R.id.verificationContentTV)
            .apply { text = htmlContentSpanned }

        requireView()
            .findViewById<IconFontTextView>(R.id.emailBack)
            .setOnClickListener(this)

        requireView()
            .findViewById<TypefacedTextView>(R.id.activateBtn)
            .setOnClickListener(this)

        requireView()
            .findViewById<TextView>(R.id.resendBtn)
            .setOnClickListener(this)

        // The dialog already exists here, because onViewCreated runs after onCreateDialog.
        dialog!!.setOnKeyListener(
            DialogInterface.OnKeyListener { dialogInterface, keyCode, keyEvent ->
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // While progress is showing, returning false passes the key on to the dialog's
                    // default handling.
                    if (!progressShowing) {
                        // allow return to dismiss
                        scheduleDismiss()
                        return@OnKeyListener true
                    }
                    return@OnKeyListener false
                }
                false
            }
        )
    }

    override fun onClick(v: View?) {
        // A null view gives a null id, which matches no branch, so the click is ignored.
        val viewId = v?.id
        if (viewId == com.elmevia.collagemaker.R.id.emailBack) {
            dismiss()
        } else if (viewId == com.elmevia.collagemaker.R.id.activateBtn) {
            // Both actions need the network; without it a no-network dialog is shown and nothing
            // is sent.
            if (!NetworkUtils.isNetworkAvailable()){
                NetworkUtils.showNoNetworkDialog(activity)
                return
            }
            loginWithEmail()
        } else if (viewId == com.elmevia.collagemaker.R.id.resendBtn) {
            if (!NetworkUtils.isNetworkAvailable()){
                NetworkUtils.showNoNetworkDialog(activity)
                return
            }
            resendVerification()
        }
    }

    private fun resendVerification() {
        InfocReporter.report(9, enterFrom, 3)
        showProgress()
        // The password goes through StoragePaths.encode before sending, as in loginWithEmail, and
        // the request runs with this fragment passed to execute.
        PasswordResetRequest
            .create(email,StoragePaths.encode(password),object: SimpleSnsCallback<JSONObject>(){
            override fun onResult(result: JSONObject) {
                super.onResult(result)
                // The callback may run after the view is gone, so the overlay lookup is null-safe.
                this@EmailVerifyFragment.view?.findViewById<FrameLayout>(R.id.progress)?.visibility = View.GONE
                ToastUtils.show(TheApplication.getApplication(), R.string.verification_page_activate_failed_toast)
            }

            override fun onFailure(errorCode: Int, e: Exception) {
                super.onFailure(errorCode, e)
                this@EmailVerifyFragment.view?.findViewById<FrameLayout>(R.id.progress)?.visibility = View.GONE
                // Server error 1016 gets its own toast; every other failure falls through to the
                // generic reset-failed message.
                if (e is SnsServerException &&
                    (e.errorCode == 1016)) {
                    ToastUtils.show(TheApplication.getApplication(), R.string.verification_page_resend_later_toast)
                    return
                }
                ToastUtils.show(TheApplication.getApplication(), R.string.sns_error_reset_failed)
            }
        }).execute(this)
    }

    private fun loginWithEmail() {
        InfocReporter.report(11, enterFrom, 3)
        showProgress()
        // Progress stays visible until loginReceiver gets a result broadcast and calls
        // hideProgress.
        SnsLoginManager(hashCode(),0)
            .setFlowListener(this)
                .loginWithCredentials("EmailLogin",activity,email,StoragePaths.encode(password))
    }

    private fun showLoginFailure(errorCode: Int) {
        // The broadcast can arrive when the fragment has no view, so the overlay is looked up
        // null-safely before requireView is used.
        if (view?.findViewById<FrameLayout>(R.id.progress) != null) {

            val progress = requireView().findViewById<FrameLayout>(R.id.progress)
            progress.visibility = View.GONE

            // Only code 1015 shows a centered toast; any other code just clears the overlay.
            if (errorCode == 1015) {
                ToastUtils.showCentered(
                    WeakReference(activity),
                    getString(R.string.verification_page_activate_btn_toast)
                )
            }
        }
    }

    private fun scheduleDismiss() {
        // Cancels the login task handed to show, if there was one, before the dialog closes.
        loginTask?.cancel()
        // Completes after 500 ms on the io scheduler and calls dismiss on the main thread; the
        // subscription is stored so onDismiss can dispose of it.
        disposable = Completable.complete()
            .delay(500, TimeUnit.MILLISECONDS)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({dismiss()}, EmailVerifyFragment.ErrorConsumer)
    }

    private fun showProgress()
    {
        // requireView throws when the fragment has no view, so this must only be called while the
        // view exists.
        progressShowing = true
        requireView()
            .findViewById<FrameLayout>(R.id.progress)
            .apply { visibility = View.VISIBLE }
    }

    private fun hideProgress()
    {
        // Clearing the flag lets the back key close the dialog again.
        progressShowing = false
        requireView()
            .findViewById<FrameLayout>(R.id.progress)
            .apply { visibility = View.GONE }
    }
}
