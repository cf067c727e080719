/*
 * Dialog that takes an email address, trims it and checks it against the platform's email pattern.
 * On a match it stores the address and the SOURCE argument under two data-store keys, then closes.
 * An entry that does not match only shows a short toast and returns, leaving the dialog open with
 * the text still in it.
 */
package com.bravonex.app.release

import android.os.Bundle
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import com.bravonex.app.R
import com.bravonex.baselib.prefs.GlobalPrefManager

/** Shown after a subscription: asks the new subscriber for an email address and keeps it, with the entry (argument SOURCE) it came from. */
class PremiumEmailFragment : DialogFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_premium_email, container, false)
        val input = view.findViewById<EditText>(R.id.premium_email_input)
        view.findViewById<View>(R.id.premium_email_send).setOnClickListener {
            val email = input.text.toString().trim()
            if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                Toast.makeText(requireContext(), R.string.premium_email_invalid, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            GlobalPrefManager.getInstance().setDataStoreData("premium_email", email)
            // With no arguments or no SOURCE entry the source is stored as an empty string, never
            // as null.
            GlobalPrefManager.getInstance().setDataStoreData("premium_email_source", arguments?.getString("SOURCE") ?: "")
            // The state-loss variant lets the click close the dialog even after the host has saved
            // its state.
            dismissAllowingStateLoss()
        }
        return view
    }
}
