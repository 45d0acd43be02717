/*
 * Collects the Wi-Fi network name and password the device should join, with the name field
 * prefilled from the phone's current SSID. onViewCreated fills the SSID and clears any old
 * password error. For WIFI_CAMERA and SMARTLOCK_EZ, onStart sets the SSID field to take no typed
 * input. onNext finds the scanned network with the entered name and checks the password length
 * against its reported security. On success, onNext copies the SSID and password onto
 * EasyWifiAddDeviceActivity. A false return from onNext keeps the wizard on this step.
 */
package com.zenlero.cloudmanager.easywififragments

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatEditText
import com.google.android.material.textfield.TextInputLayout
import com.zenlero.cloudmanager.EasyWifiAddDeviceActivity
import com.zenlero.cloudmanager.R
import com.sdk.funsdk.funsupport.DeviceWiFiManager

class EasyWifiChooseWiFiAPStep2 : EasyWifiAbstractFragment() {

    private val TAG = EasyWifiChooseWiFiAPStep2::class.qualifiedName



    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val rootView: View = inflater.inflate(R.layout.easywifi_choose_wifi_ap_step2, container, false)

        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<AppCompatEditText>(R.id.wifi_text).setText(getCurrentSSID())

        requireView().findViewById<TextInputLayout>(R.id.password_block).error = null
    }

    override fun onStart() {
        val activity = activity as EasyWifiAddDeviceActivity?

        if (activity != null
            && arrayOf(EasyWifiAddDeviceActivity.EasyWifiDeviceType.WIFI_CAMERA, EasyWifiAddDeviceActivity.EasyWifiDeviceType.SMARTLOCK_EZ).contains(activity.currentDeviceType))
        {
            // TYPE_NULL sets the field to take no soft keyboard input, so these types keep the
            // detected SSID.
            activity.findViewById<AppCompatEditText>(R.id.wifi_text).setInputType(InputType.TYPE_NULL);
        }

        super.onStart()
    }

    override fun onNext(): Boolean {
        // Clearing first means a passing attempt leaves no stale error from an earlier try.
        requireView().findViewById<TextInputLayout>(R.id.password_block).error = null

        // If no scan result exists for the entered SSID, the wizard stops here with no error
        // shown.
        val sr = DeviceWiFiManager.getInstance(context).getCurScanResult(requireView().findViewById<AppCompatEditText>(R.id.wifi_text).text.toString()) ?: return false

        if (sr.capabilities == null) return false

        // The password must meet the minimum length of the network's security protocol.
        val password = requireView().findViewById<AppCompatEditText>(R.id.password_text).text.toString()
        // WPA is tested first, and contains matches substrings. For example,
        // "[WPA2-PSK-CCMP][ESS]" gives 8 and "[WEP][ESS]" gives 1. An open "[ESS]" network gives
        // 0, so any password passes, even an empty one.
        val minLength = when {
            sr.capabilities.contains(WPA_SECURITY_PROTOCOL) -> MIN_WPA_PASSWORD_LENGTH
            sr.capabilities.contains(WEP_SECURITY_PROTOCOL) -> MIN_WEP_PASSWORD_LENGTH
            else -> 0
        }
        // Example: a WPA network with password "abc" gives 3 < 8, so the error reads "at least 8
        // characters" and onNext returns false.
        if (password.length < minLength) {
            requireView().findViewById<TextInputLayout>(R.id.password_block).error =
                "Password must be at least $minLength characters"
            return false
        }

        if (activity == null) return false

        with (activity as EasyWifiAddDeviceActivity) {
            // The SSID and password are read again from the fields at commit time, so whatever
            // passed validation is what the activity receives.
            currentSSID = requireView().findViewById<AppCompatEditText>(R.id.wifi_text).text.toString()
            currentSSIDPassword = requireView().findViewById<AppCompatEditText>(R.id.password_text).text.toString()
        }

        return true
    }

    /**
     * Returns the SSID of the connected Wi-Fi network, or "" when Wi-Fi is not connected or there
     * is no connection info.
     */
    fun getCurrentSSID(): String {
        val manager: ConnectivityManager = activity?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo: NetworkInfo? = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)

        if (networkInfo != null && networkInfo.isConnected) {
            val wifiManager: WifiManager? = activity?.applicationContext?.getSystemService(Context.WIFI_SERVICE) as WifiManager?
            val connectionInfo: WifiInfo? = wifiManager!!.connectionInfo
            // WifiInfo reports a UTF-8 SSID wrapped in double quotes; removing every quote turns
            // "\"Home\"" into Home.
            if (connectionInfo != null) return connectionInfo.ssid.replace("\"", "")
        }

        return ""
    }

    /**
     * These values are compared with password.length in onNext: a WPA network needs at least 8
     * characters and a WEP network at least 1.
     */
    private val MIN_WPA_PASSWORD_LENGTH = 8
    private val MIN_WEP_PASSWORD_LENGTH = 1

    private val WEP_SECURITY_PROTOCOL = "WEP"
    private val WPA_SECURITY_PROTOCOL = "WPA"
}
