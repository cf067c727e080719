/*
 * Base dialog fragment for a GDPR terms update prompt, shared by the full-screen footer variant
 * and the restricted variant. Subclasses route link taps in their text through
 * getLinkClickListener, which opens each URL in SimpleWebViewActivity. On acceptance, acceptTerms
 * logs the event, stores the accepted flag and relaunches the app at SplashActivity. On refusal,
 * exitAppDelayed ends the process through ExitObserver.
 */
package com.bravonex.app.gdpr

import android.content.Intent
import com.bravonex.app.SplashActivity
import com.bravonex.baselib.common.DialogUtils
import com.bravonex.baselib.common.SimpleWebViewActivity
import com.bravonex.baselib.gridlog.GdprLog
import com.bravonex.baselib.prefs.GlobalPrefManager
import com.bravonex.baselib.release.GdprCheckUtils
import com.bravonex.baselib.support.ViewBatch
import com.bravonex.baselib.util.CrashlyticsUtils
import io.reactivex.Completable
import io.reactivex.CompletableObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess

open class AbstractGdprTermsUpdateDialog:androidx.fragment.app.DialogFragment() {

    private val requestCode = 1024

    protected fun getLinkClickListener():ViewBatch.ViewBatchCallback {
        return linkClickListener
    }

    private val linkClickListener = object:ViewBatch.ViewBatchCallback {

        // Opens the tapped URL in SimpleWebViewActivity, with an empty string as the third
        // argument.
        override fun onLinkClicked(view:android.widget.TextView, url:String):Boolean {
            SimpleWebViewActivity.start(context, url, "")
            return true
        }
    }

    /**
     * Shows the passed dialog, not this instance, under the simple name of GdprTermsUpdateDialog
     * as the tag for every variant; returns false without showing anything if either argument is
     * null.
     */
    fun show(activity:androidx.fragment.app.FragmentActivity?, dialog:AbstractGdprTermsUpdateDialog?):Boolean {
        if(activity==null||dialog==null) {
            return false
        }
        DialogUtils.show(
            activity.supportFragmentManager, dialog,
            GdprTermsUpdateDialog::class.java.simpleName
        )
        return true
    }

    /**
     * The flag is saved before restartApp because restartApp ends the process; 3 is the log code
     * for acceptance, next to 1 and 2 in the footer variant.
     */
    fun acceptTerms() {
        val logSession = GlobalPrefManager.getInstance().getGdprRandomUuid()
        GdprLog(logSession, 3).report()
        GdprCheckUtils.setGdprAccepted(true)
        restartApp()
    }

    protected fun exitAppDelayed() {
        // Exit the process after a short delay, observed on the main thread
        Completable.complete().delay(200, TimeUnit.MILLISECONDS).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread()).subscribe(ExitObserver())
    }

    /**
     * Does nothing if the dialog or its context is null; in that case the process keeps running.
     */
    private fun restartApp() {
        dialog?.let {
            it.context?.run {
                // The launch intent can be null, and then nothing is started and the process does
                // not exit.
                var intent = packageManager.getLaunchIntentForPackage(this.packageName)
                intent?.let {
                    // Points the launcher intent at SplashActivity, whatever the manifest's
                    // launcher activity is.
                    it.setClassName(
                        requireActivity().applicationContext.packageName,
                        SplashActivity::class.java.getName()
                    )
                }
                intent?.let {
                    it.component?.let {
                        // makeRestartActivityTask clears the existing task before starting, and
                        // exit(0) then ends the current process.
                        startActivity(Intent.makeRestartActivityTask(it))
                        Runtime.getRuntime().exit(0)
                    }
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * onComplete exits with status 0. A Throwable passed in is only logged, so the
     * process keeps running.
     */
    class ExitObserver:CompletableObserver {
        override fun onComplete() {
            exitProcess(0)
        }

        override fun onSubscribe(disposable:Disposable) {

        }

        override fun onError(e:Throwable) {
            CrashlyticsUtils.logException(e)
        }
    }
}
