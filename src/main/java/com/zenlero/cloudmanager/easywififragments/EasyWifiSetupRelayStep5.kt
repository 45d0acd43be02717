/*
 * Runs one step of a Wi-Fi pairing wizard. When the view is created, it starts a Tuya EZ-mode
 * activation with the host activity's token, SSID and password, and arms a timer of 120. Activator
 * callbacks are posted back to the UI thread. A timeout or error shows a failure message. An added
 * device is checked for support: a supported one is stored on the activity and the wizard
 * advances, while an unsupported one is removed. The bottom card is hidden on start and shown
 * again once an outcome is known.
 */
package com.zenlero.cloudmanager.easywififragments

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.zenlero.cloudmanager.EasyWifiAddDeviceActivity
import com.zenlero.cloudmanager.R
import com.zenlero.cloudmanager.utils.TuyaManager

class EasyWifiSetupRelayStep5 : EasyWifiAbstractFragment() {

    private val TAG = EasyWifiSetupRelayStep5::class.qualifiedName

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.easywifi_setup_relay_step5, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val activity = activity as EasyWifiAddDeviceActivity
        val tuyaManager = TuyaManager(activity as Context)

        // On timeout, the listener is cleared before stopping the activator, so later results are
        // not handled by this fragment.
        activity.setTimer(120, { _ ->
            activity.stopTimer()
            tuyaManager.onFinished = null
            tuyaManager.stopActivator()
            failConfigure("")
        })
        tuyaManager.onFinished = object : TuyaManager.OnFinishedListener {
            override fun onError(errorCode: String, errorMessage: String) {
                activity.runOnUiThread { failConfigure(errorCode) }
            }

            override fun onDeviceAdded(devId: String) {
                activity.runOnUiThread { successfulConfigure(devId) }
            }

            // Completion is ignored here; the outcome is handled only through onError and
            // onDeviceAdded.
            override fun finished(success: Boolean) {
            }
        }

        tuyaManager.startConfigWifiEZ(activity.tuyaActivatorToken, activity.currentSSID, activity.currentSSIDPassword)
    }

    /**
     * The null check skips callbacks that arrive after the fragment has left its activity.
     * DEVICE_ALREADY_BIND gets the ownership message, and any other code, including the timeout's
     * empty string, gets the generic failure.
     */
    fun failConfigure(errorCode: String) {
        if (activity != null) {
            val activity = activity as EasyWifiAddDeviceActivity
            activity.showBottomCardView(true)
            activity.setError(
                if (errorCode == "DEVICE_ALREADY_BIND")
                    R.string.devices_add_device_errors_wrong_ownership
                else
                    R.string.wizards_common_configuration_failed
            )
        }
    }

    fun successfulConfigure(devId: String) {
        val activity = activity as? EasyWifiAddDeviceActivity ?: return
        activity.showBottomCardView(true)
        // This is a new TuyaManager, separate from the one running the activation.
        val tuyaManager = TuyaManager(activity as Context)
        if (tuyaManager.isSupported(devId)) {
            Log.d(TAG, "successful configure.IP =$devId")
            if (this.activity != null) {
                val activity = this.activity as EasyWifiAddDeviceActivity
                activity.stopTimer()
                activity.tuyaDevId = devId
                // The device id is stored before next(), so the following step can read it from
                // the activity.
                activity.next()
            }
        } else { // device type not supported by the app
            tuyaManager.removeDevice(devId)
            activity.setError(R.string.wizards_common_configuration_failed)
        }
    }

    /**
     * The bottom card stays hidden while configuration runs; both outcome paths show it again.
     */
    override fun onStart() {
        super.onStart()
        (activity as EasyWifiAddDeviceActivity).showBottomCardView(false)
    }

}
