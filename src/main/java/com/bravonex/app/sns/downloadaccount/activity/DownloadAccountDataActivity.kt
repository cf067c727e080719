/*
 * Lets the user download their account profile. A download tap checks the network, the busy state
 * and storage permission, then shows a login fragment. onActivityResult receives the SNS screen
 * result and starts SnsLoginManager, whose outcome comes back to loginReceiver as local
 * broadcasts. A success broadcast fetches and saves the profile file. Each failing stage shows a
 * dialog with code 1, 2 or 3, and its button finishes the activity.
 */
package com.bravonex.app.sns.downloadaccount.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.FrameLayout
import android.widget.RelativeLayout
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.bravonex.app.R
import com.bravonex.app.release.ParentActivity
import com.bravonex.app.sns.login.SingleLoginFragment
import com.bravonex.app.sns.login.SnsLoginManager
import com.bravonex.app.sns.models.SnsModel
import com.bravonex.baselib.common.DialogUtils
import com.bravonex.baselib.permission.PermissionUtils
import com.bravonex.baselib.permission.StoragePermissionActivity
import com.bravonex.baselib.view.TypefacedButton
import com.bravonex.baselib.view.TypefacedTextView
import com.bravonex.cloudlib.sns.SnsUtils
import com.bravonex.cloudlib.sns.login.LoginType
import kotlinx.coroutines.launch

class DownloadAccountDataActivity : ParentActivity(), SnsLoginManager.LoginFlowListener {
    /**
     * Lets unregisterLoginReceiver be reached from the buttons, from a back press and from
     * onDestroy while unregistering only once.
     */
    private var receiverRegistered = false
    /**
     * Set by showLoginFragment and not cleared by removeLoginFragment. The receiver treats a
     * non-null value as the sign that this screen started a login.
     */
    private var loginFragment: SingleLoginFragment? = null
    private val closeRunnable: Runnable = Runnable { this.closeActivity() }

    private val loginReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            // Broadcasts are ignored after finishing, or before any login fragment exists, so a
            // login started elsewhere cannot trigger a download here.
            if (isFinishing || loginFragment == null) {
                return
            }
            if ("action_login_success" == action) {
                requestDownloadData()
            } else if ("action_login_failed" == action) {
                val fromPage = intent.getStringExtra("extra_string_from_page")
                // A failure from the page EmailLogin keeps the fragment and shows no dialog. Any
                // other page, including null, shows error 2 and removes the fragment. Loading is
                // hidden in both cases.
                if (TextUtils.isEmpty(fromPage) || "EmailLogin" != fromPage) {
                    showServerErrorDialog(2, closeRunnable)
                    removeLoginFragment()
                }
                hideLoading()
            } else if ("action_login_cancel" == action) {
                removeLoginFragment()
            } else if ("action_login_finish" == action) {
                removeLoginFragment()
            }
            // Runs for every received action while the field is non-null, including right after
            // removeLoginFragment.
            if (loginFragment != null) {
                loginFragment!!.showProgress()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_download_user_data)
        initViews()
        // Registered before any login can start, so the success broadcast is not missed.
        registerLoginReceiver()
    }

    private fun initViews() {
        findViewById<TypefacedTextView>(R.id.description).text =
            getString(R.string.edit_account_downloaddec, getString(R.string.application_name))
        findViewById<RelativeLayout>(R.id.account_manage_loading).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.data_download_checking).visibility = View.VISIBLE

        // Checks run in order: no network or a visible loading overlay ends the tap. With storage
        // permission the login fragment opens at once. Without it, the permission screen opens and
        // onActivityResult continues.
        findViewById<TypefacedButton>(R.id.btn_download).setOnClickListener {
            if (isNetworkUnavailable()) {
                return@setOnClickListener
            }

            if (isLoading()) {
                return@setOnClickListener
            }

            if (PermissionUtils.hasStoragePermission(this)) {
                showLoginFragment()
                return@setOnClickListener
            }

            val bundle = Bundle()
            // 20560: request code of the storage permission screen
            StoragePermissionActivity.startWithExtras(this, 20560, bundle)
        }
        findViewById<TypefacedButton>(R.id.btn_cancel).setOnClickListener {
            if (isLoading()) {
                return@setOnClickListener
            }
            unregisterLoginReceiver()
            finish()
        }
        findViewById<TypefacedButton>(R.id.btn_ok).setOnClickListener {
            if (isLoading()) {
                return@setOnClickListener
            }
            unregisterLoginReceiver()
            finish()
        }
    }

    /**
     * The visibility of the loading overlay is the only busy flag that the buttons read.
     */
    private fun isLoading(): Boolean {
        val loading = findViewById<RelativeLayout>(R.id.account_manage_loading)
        return loading.visibility == View.VISIBLE
    }

    private fun isNetworkUnavailable(): Boolean {
        return DialogUtils.isNetworkUnavailable(this)
    }

    private fun hideLoading() {
        findViewById<RelativeLayout>(R.id.account_manage_loading).visibility = View.GONE
    }

    private fun closeActivity() {
        finish()
    }

    /**
     * The message is the server error text, a newline, then "code: " and the number, for example
     * "code: 3" after an empty download. Because the dialog can't be cancelled, the button and its
     * runnable are the only way out.
     */
    private fun showServerErrorDialog(errorCode: Int, runnable: Runnable) {
        val builder = StringBuilder()
            .append(getString(R.string.lips_dialog_server_error))
            .append("\n")
            .append("code: ")
            .append(errorCode)
        val msg = builder.toString()
        val alertDialog: AlertDialog = AlertDialog.Builder(
            this,
            R.style.Theme_AppCompat_Light_Dialog
        )
            .setMessage(msg)
            .setCancelable(false)
            .setPositiveButton(
                getString(R.string.cloud_yes),
                RunnableClickListener(runnable)
            )
            .create()
        alertDialog.show()
    }

    /**
     * Each call builds a new fragment, replaces the frame's content under the tag SINGLE_LOGIN and
     * overwrites the loginFragment field.
     */
    private fun showLoginFragment() {
        findViewById<FrameLayout>(R.id.fragment_frame_layout).visibility = View.VISIBLE
        loginFragment = SingleLoginFragment.newInstance("download_account_login_again_page")
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(com.elmevia.collagemaker.R.id.fragment_frame_layout, loginFragment!!, "SINGLE_LOGIN")
            .commit()
    }

    /**
     * commitAllowingStateLoss and the swallowed exception let this run from broadcasts and
     * activity results even after the state has been saved.
     */
    private fun removeLoginFragment() {
        try {
            if (loginFragment == null || loginFragment!!.isUnavailable()) {
                return
            }
            val beginTransaction = supportFragmentManager.beginTransaction()
            val fragment: Fragment = loginFragment!!
            beginTransaction.remove(fragment).commitAllowingStateLoss()
        } catch (ignored: Exception) {
        }
    }

    private fun requestDownloadData() {
        // launch runs on the activity's coroutine scope, so this@DownloadAccountDataActivity names
        // the Context. The file name is the app name plus _profile.txt, so "App" gives
        // "App_profile.txt".
        launch {
            val stringBuilder = StringBuilder()
            stringBuilder.append(getString(R.string.application_name))
            stringBuilder.append("_profile.txt")
            // A null result becomes "", so both null and empty results show error 3. The fragment
            // removal and hideLoading below run in either case.
            val downFile = SnsModel.downloadAndSaveUserProfile(
                this@DownloadAccountDataActivity,
                stringBuilder.toString()
            ) ?: ""
            if (downFile.isNotEmpty()) {
                showDownloadReady(downFile)
            } else {
                showServerErrorDialog(3, closeRunnable)
            }
            removeLoginFragment()
            hideLoading()
        }
    }

    /**
     * Swaps the not-activated panel for the ready panel and puts the saved file name into the
     * notice.
     */
    private fun showDownloadReady(fileName: String) {
        val textView = findViewById<TypefacedTextView>(R.id.downloaded_description)
        textView.text = getString(R.string.download_notice_page_content, fileName)
        findViewById<RelativeLayout>(R.id.data_download_not_activated).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.data_download_ready).visibility = View.VISIBLE
    }

    override fun onBackPressed() {
        super.onBackPressed()
        unregisterLoginReceiver()
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterLoginReceiver()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 13273: result of the sns login screen
        if (requestCode == SnsUtils.REQUEST_LOGIN) {
            // For the Facebook login type, SnsUtils handles the result before the result code is
            // checked.
            if (SnsUtils.getLoginType() == LoginType.Facebook.id) {
                SnsUtils.handleLoginType(this)
            }
            if (resultCode != RESULT_OK) {
                removeLoginFragment()
                showServerErrorDialog(1, closeRunnable)
                return
            }
            // With RESULT_OK, data is assumed non-null, and serialId defaults to 0. The manager,
            // keyed by this activity's hash code, continues the login and reports back through
            // loginReceiver.
            val fromPage = data!!.getStringExtra("page_name")
            val serialId = data.getLongExtra("login_event_serial_id", 0L)
            val bundle = data.getBundleExtra("signData")
            val loginManager = SnsLoginManager(hashCode(), serialId)
            loginManager.setFlowListener(this).loginWithSns(fromPage, this, bundle)
            if (loginFragment != null) {
                loginFragment!!.showAnimation()
            }
            return
        }
        // 10: storage permission granted
        if (requestCode == 20560 && resultCode == 10) {
            showLoginFragment()
        }
    }

    private fun registerLoginReceiver() {
        val intentFilter = IntentFilter()
        intentFilter.addAction("action_login_success")
        intentFilter.addAction("action_login_failed")
        intentFilter.addAction("action_login_cancel")
        intentFilter.addAction("action_jump_to_chat")
        intentFilter.addAction("action_login_finish")
        LocalBroadcastManager.getInstance(this).registerReceiver(loginReceiver, intentFilter)
        receiverRegistered = true
    }

    /**
     * A failure to unregister is swallowed, and the flag is cleared either way.
     */
    private fun unregisterLoginReceiver() {
        if (!receiverRegistered) {
            return
        }
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(loginReceiver)
        } catch (ignored: Exception) {
        }
        receiverRegistered = false
    }
}
