/*
 * Runs one login flow as a suspending call: start shows the normal login dialog, then suspends
 * until a result arrives through a local broadcast or the dialog's failure callback. Each call
 * creates a LoginReceiver bound to that call's continuation. It registers the receiver with
 * LocalBroadcastManager for the login actions and tracks it in receivers. When the result arrives,
 * start unregisters and forgets its receiver. onCleared cancels the scope's job, unregisters any
 * receivers still tracked and then drops the stored context.
 */
package com.bravonex.app.sns.login

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.text.TextUtils
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.bravonex.app.utils.suspendFuncWrap
import com.bravonex.baselib.sns.login.LoginAdapter
import com.bravonex.baselib.util.AppLog
import com.bravonex.cloudlib.sns.SnsUtils
import com.bravonex.cloudlib.sns.base.SnsBase
import com.bravonex.cloudlib.sns.login.LoginManager
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

class UserLoginViewModel : ViewModel(), CoroutineScope {
    override val coroutineContext: CoroutineContext
        get() = scopeContext

    /**
     * Set to true by start and never reset in this class; volatile so a write from one thread is
     * seen by others.
     */
    @Volatile
    private var loginStarted = false
    private val job = Job()
    /**
     * Coroutines in this scope run on the main thread, immediately if already there, and all share
     * job, so cancelling job in onCleared cancels every one of them.
     */
    private val scopeContext = Dispatchers.Main.immediate + job
    private var context: Context? = null
    /**
     * Receivers still registered: start removes its own once a result is in, and onCleared
     * unregisters the rest, e.g. when the view model is cleared while a login is still waiting.
     */
    private val receivers = HashSet<LoginReceiver>()

    private val loginResult: MutableLiveData<SnsBase> = MutableLiveData()

    /**
     * Results handed back to start's caller; Finish differs from Success in that the receiver also
     * notifies SnsUtils and LoginManager.
     */
    sealed class LoginResult {
        object Success : LoginResult()
        object Finish : LoginResult()
        object Failed : LoginResult()
        object Cancel : LoginResult()
    }

    /**
     * Turns each login broadcast action into one LoginResult and resumes the continuation of the
     * start call that created this receiver.
     */
    class LoginReceiver(private val cont: Continuation<LoginResult>) :
        BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if ("action_login_success" == action) {
                // Every resume in this method is wrapped so that any exception thrown by resume is
                // dropped and never escapes onReceive.
                try {
                    cont.resume(LoginResult.Success)
                } catch (e: Exception) {
                }
            } else if ("action_login_failed" == action) {
                AppLog.verbose("Login failed")
                try {
                    cont.resume(LoginResult.Failed)
                } catch (e: Exception) {
                }

                val fromPage = intent.getStringExtra("extra_string_from_page")
                if (!TextUtils.isEmpty(fromPage)) {
                    val notFromEmailLogin = "EmailLogin" != fromPage
                }
            } else if ("action_login_cancel" == action) {
                AppLog.verbose("Login cancel")
                try {
                    cont.resume(LoginResult.Cancel)
                } catch (e: Exception) {
                }
            } else if ("action_login_cancel_from_login" == action) {
                // Handled the same as action_login_cancel: both give Cancel.
                AppLog.verbose("Login cancel from login")
                try {
                    cont.resume(LoginResult.Cancel)
                } catch (e: Exception) {
                }
            } else if ("action_login_finish" == action) {
                AppLog.verbose("Login finish")
                try {
                    cont.resume(LoginResult.Finish)
                } catch (e: Exception) {
                }

                // Runs after the resume attempt on every finish broadcast, whether or not resume
                // threw.
                SnsUtils.onLoginFinish()
                LoginManager.Holder.notifyLoginFinish()
            }
        }
    }

    /**
     * Returns the first LoginResult delivered. A dialog failure and both cancel actions all give
     * Cancel. By default mShowType is "LoginNormal" and mShowFrom is the call time in
     * milliseconds.
     */
    suspend fun start(
        activity: FragmentActivity,
        mShowType: String? = "LoginNormal", mShowFrom: Long = System.currentTimeMillis(),
        cameraPageFrom: Int = 0, callbackActionId: Int = 0
    ): LoginResult {
        // The activity is stored as context and later dereferenced with !!, so unregistering after
        // onCleared nulls it would throw; unregisterLoginReceiver swallows that.
        context = activity
        loginStarted = true
        AppLog.verbose("new model login start")
        var loginReceiver: LoginReceiver? = null
        // Suspends until a login broadcast or the dialog callback delivers the result
        val deferred = suspendFuncWrap(coroutineContext) { _, cont ->
            val filter = buildLoginFilter()
            // Kept in loginReceiver so it can be unregistered after await returns.
            val receiver = LoginReceiver(cont).also {
                loginReceiver = it
            }
            receivers.add(receiver)
            LocalBroadcastManager.getInstance(context!!).registerReceiver(receiver, filter)
            showNormalLoginDialog(cont, activity, mShowType, mShowFrom, cameraPageFrom, callbackActionId)
        }
        val result = deferred.await()
        // If await throws, for instance because the scope was cancelled, this cleanup is skipped
        // and the receiver stays in receivers for onCleared to remove.
        loginReceiver?.let {
            unregisterLoginReceiver(it)
            receivers.remove(it)
        }
        AppLog.verbose("new model login end loginResult = $result")
        return result
    }

    private fun showNormalLoginDialog(
        continuation: Continuation<LoginResult>,
        activity: FragmentActivity,
        mShowType: String?,
        mShowFrom: Long,
        cameraPageFrom: Int,
        callbackActionId: Int
    ) {
        NormalLoginDialogFragment.showLoginDialog(
            activity,
            object : LoginAdapter() {
                override fun onSuccess() {
                    AppLog.verbose("new model login loading")
                }

                // The dialog reports failure as Cancel, not Failed; onSuccess only logs, because
                // the success result comes by broadcast.
                override fun onFailure() {
                    AppLog.verbose("new model login cancel")
                    continuation.resume(LoginResult.Cancel)
                }
            }, mShowType, mShowFrom, cameraPageFrom, callbackActionId
        )
    }

    /**
     * An action handled in LoginReceiver.onReceive only fires if it is also added here.
     */
    private fun buildLoginFilter(): IntentFilter {
        val filter = IntentFilter()
        filter.addAction("action_login_success")
        filter.addAction("action_login_failed")
        filter.addAction("action_login_cancel")
        filter.addAction("action_login_cancel_from_login")
        filter.addAction("action_jump_to_chat")
        filter.addAction("action_login_finish")
        return filter
    }

    private fun unregisterLoginReceiver(receiver: LoginReceiver) {
        try {
            LocalBroadcastManager.getInstance(context!!).unregisterReceiver(receiver)
        } catch (e: Exception) {
        }
    }

    /**
     * Cancels first so no coroutine in this scope resumes after clearing, then unregisters while
     * context is still set, because unregisterLoginReceiver dereferences it with !!.
     */
    override fun onCleared() {
        job.cancel()
        receivers.forEach {
            try {
                unregisterLoginReceiver(it)
            } catch (e: Exception) {

            }
        }
        context = null
    }
}
