/*
 * Full-screen GDPR prompt that asks the user to tick a checkbox before accepting the terms.
 * Setting up the view renders the HTML title into the description, routes its links to the base
 * web-view listener and logs event code 1. The accept button calls acceptTerms only when the
 * checkbox is ticked; otherwise it shows a centered hint toast. Pressing back logs code 2 and
 * exits the app after a delay.
 */
package com.bravonex.app.gdpr

import android.text.Html
import com.bravonex.app.R
import com.bravonex.baselib.common.ToastUtils
import com.bravonex.baselib.gridlog.GdprLog
import com.bravonex.baselib.prefs.GlobalPrefManager
import com.bravonex.baselib.support.ViewBatch
import java.lang.ref.WeakReference

class FooterGdprTermsUpdateDialog:AbstractGdprTermsUpdateDialog(), android.view.View.OnClickListener {

    override fun onCreateDialog(savedInstanceState:android.os.Bundle?):android.app.Dialog {
        // setStyle must run before super.onCreateDialog, so the no-frame style and the full-screen
        // theme apply to the dialog that call builds.
        setStyle(STYLE_NO_FRAME, R.style.Theme_FullScreen)
        return super.onCreateDialog(savedInstanceState)
    }

    override fun onCreateView(
        inflater:android.view.LayoutInflater, container:android.view.ViewGroup?,
        savedInstanceState:android.os.Bundle?
    ):android.view.View? {
        return inflater.inflate(R.layout.fragment_footer_gdpr_terms_update, container)
    }

    override fun onViewCreated(view:android.view.View, savedInstanceState:android.os.Bundle?) {
        // The views are wired before super.onViewCreated is called.
        setupViews(view)
        super.onViewCreated(view, savedInstanceState)
    }

    private fun setupViews(view:android.view.View) {

        val blockingLayer = view.findViewById<android.view.View>(R.id.blocking_layer)
        // The id of the blocking layer matches no branch in onClick, so a tap on it consumes the
        // click and does nothing.
        blockingLayer.setOnClickListener(this)

        val okBtn =
            view.findViewById<android.widget.TextView>(R.id.footer_gdpr_accept)
        okBtn.setOnClickListener(this)

        val src = resources.getString(R.string.gdpr_splash_title)
        // On API 24 and above, fromHtml takes an explicit legacy mode; older devices use the
        // single-argument overload.
        val dest = if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N)
            Html.fromHtml(src, Html.FROM_HTML_MODE_LEGACY)
        else
            Html.fromHtml(src)

        val desc = view.findViewById<android.widget.TextView>(R.id.footer_aggrGdprDesc)
        desc.text = dest
        // Wraps the same description view so that links in the rendered HTML go to the base
        // listener rather than to a browser.
        ViewBatch.with(
            arrayOf(view.findViewById<android.widget.TextView>(R.id.footer_aggrGdprDesc))
        ).setCallback(getLinkClickListener())

        // dialog is non-null here because onCreateDialog runs before onViewCreated for a shown
        // DialogFragment.
        dialog!!.setOnKeyListener(object:android.content.DialogInterface.OnKeyListener {
            override fun onKey(
                dialog:android.content.DialogInterface, keyCode:Int,
                event:android.view.KeyEvent
            ):Boolean {
                if(keyCode==android.view.KeyEvent.KEYCODE_BACK) {
                    // Acting only on ACTION_UP makes one press trigger once; the ACTION_DOWN event
                    // falls through and returns false.
                    if(event.action==android.view.KeyEvent.ACTION_UP) {
                        // back key pressed
                        val logSession = GlobalPrefManager.getInstance().getGdprRandomUuid()
                        GdprLog(logSession, 2).report()
                        exitAppDelayed()
                        return true
                    }
                }
                return false
            }
        })

        // Logs code 1 each time setupViews runs, which also happens when the view is recreated.
        val sessionId = GlobalPrefManager.getInstance().getGdprRandomUuid()
        GdprLog(sessionId, 1).report()
    }

    override fun onClick(view:android.view.View?) {
        view?.run {
            when(id) {
                com.elmevia.collagemaker.R.id.footer_gdpr_accept -> {
                    val checked =
                        requireView().findViewById<android.widget.CheckBox>(R.id.footer_aggrGdpr_checkbox)
                    // The checkbox is read at click time, so its current state decides between
                    // accepting the terms (and restarting) and showing the not-agreed hint.
                    if(checked.isChecked) {
                        this@FooterGdprTermsUpdateDialog.acceptTerms()
                    } else {
                        ToastUtils.showCentered(
                            WeakReference(this@FooterGdprTermsUpdateDialog.context),
                            this@FooterGdprTermsUpdateDialog.getString(R.string.privacy_not_agreed_hint)
                        )
                    }
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
