/*
 * Runs a log-in-again-then-delete flow for the signed-in account. The positive button shows a
 * login fragment, and the login activity result is handed to SnsLoginManager. The login outcome
 * comes back as local broadcasts to a receiver registered in onCreate; a success broadcast starts
 * the deletion request. While that request runs, the loading panel's visibility serves as the busy
 * flag that makes the three buttons ignore taps. deleteCompleted records a finished deletion so
 * that Back leaves through the main page, and every error dialog finishes the activity when
 * confirmed.
 */
package com.bravonex.app.sns.deleteaccount.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.app.AlertDialog
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.bravonex.app.MainPage
import com.bravonex.app.R
import com.bravonex.app.release.ParentActivity
import com.bravonex.app.sns.login.SingleLoginFragment
import com.bravonex.app.sns.login.SnsLoginManager
import com.bravonex.app.sns.models.SnsModel
import com.bravonex.baselib.common.DialogUtils
import com.bravonex.baselib.util.AppLog
import com.bravonex.baselib.view.TypefacedButton
import com.bravonex.cloudlib.sns.SnsUtils
import com.bravonex.cloudlib.sns.data.ProfileManager
import kotlinx.coroutines.launch

class DeleteAccountActivity : ParentActivity(), SnsLoginManager.LoginFlowListener {

    /**
     * Assigned when the fragment is shown and not reset when it is removed, so later progress and
     * animation calls still reach the last fragment shown.
     */
    private var loginFragment: SingleLoginFragment? = null
    /**
     * Set only after a successful deletion; onBackPressed reads it.
     */
    private var deleteCompleted = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_delete_user_account)

        setupButtons()
        // Registered before any login can start, so no outcome broadcast arrives without a
        // listener.
        registerLoginReceiver()
    }

    private fun setupButtons() {
        // Positive button - log in again before deleting
        val btnLogin: TypefacedButton = findViewById(R.id.positive_btn)
        btnLogin.setOnClickListener {
            // Returns without opening the login page when offline, and also while a request is
            // loading.
            if (isNetworkUnavailable()) {
                return@setOnClickListener
            }
            if (isLoadingVisible()) {
                return@setOnClickListener
            }
            showLoginFragment()
        }

        // Decline button
        findViewById<TypefacedButton>(R.id.negative_btn).setOnClickListener {
            if (isLoadingVisible()) {
                return@setOnClickListener
            }
            // Unregistering here means onDestroy may unregister a second time;
            // unregisterLoginReceiver ignores any exception that causes.
            unregisterLoginReceiver()
            finish()
        }

        // OK button - Return to main page
        findViewById<TypefacedButton>(R.id.btn_ok).setOnClickListener {
            if (isLoadingVisible()) {
                return@setOnClickListener
            }
            unregisterLoginReceiver()
            returnToMainPage()
        }

        // The activity starts with loading hidden, so isLoadingVisible returns false and the
        // buttons respond.
        findViewById<RelativeLayout>(R.id.account_manage_loading).visibility = View.GONE
    }

    private fun returnToMainPage() {
        val intent = Intent().apply {
            setClass(this@DeleteAccountActivity, MainPage::class.java)
            // CLEAR_TASK together with NEW_TASK drops the current task, so Back from the main page
            // cannot reopen this screen.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        startActivity(intent)
        finish()
    }

    private fun isLoadingVisible(): Boolean {
        val loadingPanel = findViewById<RelativeLayout>(R.id.account_manage_loading)
        return loadingPanel.visibility == View.VISIBLE
    }

    private fun isNetworkUnavailable(): Boolean {
        return DialogUtils.isNetworkUnavailable(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterLoginReceiver()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == SnsUtils.REQUEST_LOGIN) {
            // When SnsUtils reports login state 1, that state is reset before the result is
            // examined.
            if (SnsUtils.getLoginState() == 1) {
                SnsUtils.resetLoginState(this)
            }
            // Any result other than OK, a cancelled login included, removes the fragment and shows
            // the dialog with code 1.
            if (resultCode != RESULT_OK) {
                removeLoginFragment()
                showServerErrorDialog(1)
                return
            }
            // The page name, the event serial id (0 when absent) and the sign data go to a new
            // SnsLoginManager keyed by this activity's hash code. Its outcome arrives later as a
            // broadcast to loginReceiver, not as a return value.
            data!!.let {
                val fromPage = it.getStringExtra("page_name")
                val eventSerialId = it.getLongExtra("login_event_serial_id", 0)
                val extra = it.getBundleExtra("signData")
                SnsLoginManager(hashCode(), eventSerialId)
                    .setFlowListener(this)
                    .loginWithSns(fromPage, this, extra)
                loginFragment?.showAnimation()
            }
        }
    }

    private val loginReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            // Broadcasts that arrive while the activity is finishing are dropped, so no deletion
            // or dialog starts on a closing screen.
            if (isFinishing) {
                return
            }
            when (action) {
                "action_login_success" -> {
                    // Login success - proceed with account deletion
                    requestDeleteAccount()
                }
                "action_login_failed" -> {
                    AppLog.verbose("Login failed")
                    val fromPage = intent.getStringExtra("extra_string_from_page")
                    // A failure reported by the email login page leaves its fragment in place with
                    // no dialog. A failure from any other page, or with no page given, shows code
                    // 1.
                    if (TextUtils.isEmpty(fromPage) || fromPage != "EmailLogin") {
                        showServerErrorDialog(1)
                        removeLoginFragment()
                    }
                }
                "action_login_cancel" -> {
                    AppLog.verbose("Login cancel")
                    removeLoginFragment()
                }
                "action_login_finish" -> {
                    removeLoginFragment()
                    AppLog.verbose("Login finish")
                }
            }
            // Runs after every action except a failure reported by the email login page, including
            // "action_login_success", so the login fragment is removed as soon as deletion starts;
            // the loading panel is what stays up while it runs.
            if (action != "action_login_failed" ||
                intent.getStringExtra("extra_string_from_page") != "EmailLogin") {
                removeLoginFragment()
            }
            // Because loginFragment is never cleared, this runs whenever a fragment has been shown
            // at least once.
            if (loginFragment != null) {
                loginFragment?.showProgress()
            }
        }
    }

    private fun registerLoginReceiver() {
        val filter = IntentFilter()
        filter.addAction("action_login_success")
        filter.addAction("action_login_failed")
        filter.addAction("action_login_cancel")
        // No branch of the when matches this action, but it still reaches the removal step after
        // the when.
        filter.addAction("action_jump_to_chat")
        filter.addAction("action_login_finish")
        LocalBroadcastManager.getInstance(this).registerReceiver(loginReceiver, filter)
    }

    private fun unregisterLoginReceiver() {
        // This is called from the decline button, the OK button and onDestroy, so it can run more
        // than once; any exception is ignored.
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(loginReceiver)
        } catch (e: Exception) {
            // Receiver not registered
        }
    }

    private fun showLoginFragment() {
        val fragmentLayout = findViewById<FrameLayout>(R.id.fragment_frame_layout)
        fragmentLayout.visibility = View.VISIBLE
        // The page name tells SingleLoginFragment which flow opened it.
        val fragment = SingleLoginFragment.newInstance("delete_account_login_again_page")
        loginFragment = fragment
        supportFragmentManager
            .beginTransaction()
            .replace(com.elmevia.collagemaker.R.id.fragment_frame_layout, fragment, "SINGLE_LOGIN")
            .commit()
    }

    private fun removeLoginFragment() {
        try {
            loginFragment?.let {
                // commitAllowingStateLoss lets the removal go through even when a broadcast or the
                // coroutine finishes after the activity's state was saved.
                supportFragmentManager.beginTransaction().remove(it).commitAllowingStateLoss()
            }
        } catch (e: Exception) {
        }
    }

    private fun requestDeleteAccount() {
        // The panel is shown before the request, so the buttons ignore taps until hideLoading
        // runs.
        showLoading()
        launch {
            val deleted = SnsModel.deleteUserAccount(this@DeleteAccountActivity)
            // On success the app signs out and swaps in the deleted view before the flag is set.
            // On failure the dialog shows code 3. Loading is hidden in both cases.
            if (deleted) {
                logoutAndClearProfile()
                showDeletedView()
                deleteCompleted = true
            } else {
                showServerErrorDialog(3)
            }
            hideLoading()
            removeLoginFragment()
        }
    }

    private fun showDeletedView() {
        findViewById<LinearLayout>(R.id.delete_account_deleted_view).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.delete_account_default_view).visibility = View.GONE
    }

    private fun logoutAndClearProfile() {
        // With no stored profile, the server sign-out is skipped but the local logout still runs.
        ProfileManager.getInstance(this).getProfile()?.let { profile ->
            SnsModel.signOutRequest(profile.token!!, profile.uid!!)
        }
        SnsUtils.logout(this)
    }

    private fun showLoading() {
        val loadingLayout = findViewById<RelativeLayout>(R.id.account_manage_loading)
        loadingLayout.visibility = View.VISIBLE
    }

    private fun hideLoading() {
        val loadingLayout = findViewById<RelativeLayout>(R.id.account_manage_loading)
        loadingLayout.visibility = View.GONE
    }

    private fun showServerErrorDialog(code: Int) {
        // For example, code 3 gives the server error text, then a new line, then "code: 3".
        val msg = getString(R.string.lips_dialog_server_error) + "\ncode: " + code.toString()
        val dialog = AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog)
            .setMessage(msg)
            .setCancelable(false)
            .setPositiveButton(getString(R.string.cloud_yes)) { _, _ -> finish() }
            .create()
        dialog.show()
    }

    override fun onBackPressed() {
        // Once deletion has finished, Back clears the task and opens the main page instead of
        // popping to the previous screen.
        if (deleteCompleted) {
            returnToMainPage()
        } else {
            super.onBackPressed()
        }
    }
}
