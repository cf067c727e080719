/*
 * Screen that lets the user switch XiaoMaiDianService on and off and shows how to reach it from a
 * browser. The switch's state comes from the "enabled" flag in the private "XiaoMaiDian"
 * preferences. That flag is read once when the view is built and then kept in sync by a change
 * listener registered in onViewCreated and removed in onDestroyView. Flipping the switch starts or
 * stops the service. On Android M and later, the user is first sent to the overlay-permission
 * settings page when that permission is missing. Instruction text with the device's IPv4 address
 * is built off the main thread through the fragment's own coroutine scope.
 */
package com.bravonex.xiaoyunkong

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.bravonex.baselib.R
import java.util.Collections
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class XiaoMaiDianFragment: Fragment() , CoroutineScope{
    companion object {
    }

    /**
     * Backs the CoroutineScope implementation at the end of the class, so launch calls in this
     * fragment run in this scope.
     */
    private val coroutineScope = MainScope()
    /**
     * Kept in a field so the identical instance can be unregistered in onDestroyView; changes to
     * any key other than "enabled" are ignored.
     */
    private val preferenceListener =
        SharedPreferences.OnSharedPreferenceChangeListener { sharedPreferences, key ->
            if ("enabled" == key) {
                val sw1 = requireView().findViewById<Switch>(R.id.switch1)
                sw1.isChecked = sharedPreferences.getBoolean("enabled", false)
            }
        }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_xiao_mai_dian, container, false)
    }

    override fun onViewCreated(view:View, savedInstanceState: Bundle?) {
        super.onViewCreated(view,savedInstanceState)
        initSocketStatus()

        val btn = requireView().findViewById<Switch>(R.id.switch1)

        // The stored state is applied before the checked-change listener is attached below, so
        // restoring it here does not start or stop the service.
        btn.isChecked =
            requireContext().getSharedPreferences("XiaoMaiDian", Context.MODE_PRIVATE)
                .getBoolean("enabled", false)

        requireContext().getSharedPreferences("XiaoMaiDian", Context.MODE_PRIVATE)
            .registerOnSharedPreferenceChangeListener(preferenceListener)


        // On Android M and later without overlay permission, checking the switch opens the system
        // settings page for this package with request code 1000, and either direction returns
        // early without touching the service.
        requireView().findViewById<Switch>(R.id.switch1).setOnCheckedChangeListener { btn, isChecked ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.canDrawOverlays(btn.context)) {
                    if (isChecked) {
                        val intent = Intent(
                            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + requireContext().packageName)
                        )
                        startActivityForResult(intent, 1000)
                    }
                    return@setOnCheckedChangeListener
                }
            }

            if (isChecked) {
                val intent = Intent()
                // The service is addressed by explicit class name within this app's package.
                intent.setClassName(
                    requireContext().packageName,
                    XiaoMaiDianService::class.java.name
                )
                requireContext().startService(intent)
            } else if (!isChecked) {
                val intent = Intent()
                intent.setClassName(
                    requireContext().packageName,
                    XiaoMaiDianService::class.java.name
                )
                requireContext().stopService(intent)
            }

        }
    }

    override fun onDestroyView() {
        // Unregisters while the context is still available, mirroring the registration in
        // onViewCreated.
        requireContext().getSharedPreferences("XiaoMaiDian", Context.MODE_PRIVATE)
            .unregisterOnSharedPreferenceChangeListener(preferenceListener)
        super.onDestroyView()
    }


    private fun initSocketStatus() {
        // Placeholder text is shown first on the main thread. The IO block then enumerates network
        // interfaces, and the finished text is set back on the main thread. view is null-checked
        // because the view may be destroyed while the IO work runs.
        launch(Dispatchers.Main) {
                view?.findViewById<TextView>(R.id.socketInstruction)?.setText("服務啟動中...")
                val strBuilder = StringBuilder()
                withContext(Dispatchers.IO) {
                    strBuilder.append("服務啟動完成，請依照下列指令操作").append("\n")
                    strBuilder.append("1.確認你的電腦跟手機同一個網域").append("\n")
                    strBuilder.append("2.在瀏覽器輸入下列網址 http://" + findIpAddress(true) + ":8080/index.html").append("\n")
                    strBuilder.append("3.在網頁的口令欄位輸入" + findIpAddress(true)).append("\n")
                    strBuilder.append("4.切換連線toggle連線").append("\n")
                }
                view?.findViewById<TextView>(R.id.socketInstruction)?.setText(strBuilder.toString())
            }
    }

    /**
     * Returns the first non-loopback address of the requested family across all interfaces, in
     * enumeration order. An address counts as IPv4 when its text has no ':'. For IPv6, the zone
     * after '%' is removed and the rest uppercased, e.g. "fe80::1%wlan0" becomes "FE80::1". If
     * nothing matches or enumeration throws, the empty string after the loop is returned.
     */
    private fun findIpAddress(v4: Boolean): String {
        try {
            for (intf in Collections.list(java.net.NetworkInterface.getNetworkInterfaces())) {
                for (addr in Collections.list(intf.inetAddresses)) {
                    if (!addr.isLoopbackAddress) {
                        val sAddr = addr.hostAddress
                        val isIPv4 = sAddr.indexOf(':') < 0

                        if (v4) {
                            if (isIPv4) return sAddr
                        } else {
                            if (!isIPv4) {
                                val delim = sAddr.indexOf('%') // drop IPv6 zone suffix
                                return if (delim < 0) sAddr.uppercase() else sAddr.substring(
                                    0,
                                    delim
                                ).uppercase()
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
        } // eat exceptions
        return ""
    }

    /**
     * Exposes MainScope's context, so coroutines launched here default to the main dispatcher.
     */
    override val coroutineContext: CoroutineContext
        get() = coroutineScope.coroutineContext
}
