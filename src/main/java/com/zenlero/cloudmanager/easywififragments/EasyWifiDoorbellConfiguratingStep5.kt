/*
 * Runs the final doorbell pairing step: it starts a QR-based activation through TuyaManager with
 * the token, SSID and password held by EasyWifiAddDeviceActivity, then waits for a device id, an
 * error, or the activity's timer to fire. A reported device is checked for support. Supported
 * devices are stored on the activity and the wizard advances; unsupported ones are removed again.
 * Errors and timeouts go to failConfigure, which picks the message shown. onStart hides the
 * activity's bottom card, and both result paths show it again.
 */
package com.zenlero.cloudmanager.easywififragments

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.zenlero.cloudmanager.EasyWifiAddDeviceActivity
import com.zenlero.cloudmanager.R
import com.zenlero.cloudmanager.utils.TuyaManager

class EasyWifiDoorbellConfiguratingStep5 : EasyWifiAbstractFragment() {
    private val TAG = EasyWifiDoorbellConfiguratingStep5::class.qualifiedName

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.easywifi_doorbell_configurating_step5, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val act: EasyWifiAddDeviceActivity = activity as EasyWifiAddDeviceActivity
        val tuyaManager = TuyaManager(act)
        // Give up on the activation once the timer runs out
        act.setTimer(120, { _ ->
            act.stopTimer()
            // Clearing onFinished first detaches this fragment's handlers from the manager before
            // the activator is stopped; the empty code passed on makes failConfigure show the
            // generic failure text.
            tuyaManager.onFinished = null
            tuyaManager.stopActivator()
            failConfigure("")
        })
        tuyaManager.onFinished = object : TuyaManager.OnFinishedListener {
            override fun finished(success: Boolean) {}

            override fun onDeviceAdded(devId: String) {
                act.runOnUiThread {
                    successfulConfigure(devId)
                }
            }

            override fun onError(errorCode: String, errorMessage: String) {
                act.runOnUiThread {
                    // Only a code that parses as the integer 1007 goes to the activity's
                    // already-bound handling, together with the message. A non-numeric code such
                    // as "DEVICE_ALREADY_BIND" yields null here and falls through to
                    // failConfigure.
                    if (errorCode.toIntOrNull() == 1007) {
                        act.setAlreadyBoundError(errorMessage)

                    } else {
                        failConfigure(errorCode)
                    }
                }
            }

        }
        tuyaManager.startQRConfig(act.tuyaActivatorToken, act.currentSSID, act.currentSSIDPassword)
    }

    /**
     * This can run after the fragment has left its activity, because callbacks are posted to the
     * UI thread, so a null activity makes it do nothing. The code "DEVICE_ALREADY_BIND" selects
     * the ownership message; anything else, including the empty timeout code, selects the generic
     * failure.
     */
    fun failConfigure(errorCode: String) {
        if (activity != null) {
            val act: EasyWifiAddDeviceActivity = activity as EasyWifiAddDeviceActivity
            act.showBottomCardView(true)
            act.setError(if (errorCode == "DEVICE_ALREADY_BIND") R.string.devices_add_device_errors_wrong_ownership
            else R.string.wizards_common_configuration_failed)
        }
    }

    fun successfulConfigure(devId: String) {
        val act: EasyWifiAddDeviceActivity = activity as? EasyWifiAddDeviceActivity ?: return
        act.showBottomCardView(true)
        val tuyaManager = TuyaManager(act)
        // A separate TuyaManager is built only to ask whether this device id is supported. If it
        // is not, the device is removed, an error is shown, and next() is not called.
        if (tuyaManager.isSupported(devId)) {
            Log.d(TAG, "successful configure.IP =$devId")
            if (activity != null) {
                val act: EasyWifiAddDeviceActivity = activity as EasyWifiAddDeviceActivity
                act.stopTimer()
                act.tuyaDevId = devId
                act.next()
            }
        } else {
            tuyaManager.removeDevice(devId)
            act.setError(R.string.wizards_common_configuration_failed)
        }
    }

    override fun onStart() {
        super.onStart()
        val act: EasyWifiAddDeviceActivity = activity as EasyWifiAddDeviceActivity
        act.showBottomCardView(false)
    }

}
