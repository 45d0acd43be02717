/*
 * A wizard step that runs the camera's QR-based network configuration and waits for the result.
 * onViewCreated arms a timeout on the activity, installs a TuyaManager listener and starts
 * configuration with the activity's token, SSID and password. Results arrive through the listener
 * and are moved onto the UI thread. They end in failConfigure, in successfulConfigure, or in the
 * activity's already-bound flow. onStart hides the bottom card, and it reappears on any outcome.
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

class EasyWifiBatteryCameraConfiguratingStep5 : EasyWifiAbstractFragment() {
    private val TAG = EasyWifiBatteryCameraConfiguratingStep5::class.qualifiedName

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.easywifi_battery_camera_configurating_step5, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val activity = getActivity() as EasyWifiAddDeviceActivity
        val tuyaManager = TuyaManager(activity)
        val fragment = this
        // Timeout path: clearing onFinished before stopActivator makes late listener callbacks go
        // nowhere. The empty code then maps to the generic failure message.
        activity.setTimer(120, {
            activity.stopTimer()
            tuyaManager.onFinished = null
            tuyaManager.stopActivator()
            fragment.failConfigure("")
        })
        tuyaManager.onFinished = object : TuyaManager.OnFinishedListener {
            override fun onError(errorCode: String, error: String) {
                activity.runOnUiThread {
                    // 1007: the device is already bound to another account
                    if (errorCode.toIntOrNull() == 1007) {
                        activity.setAlreadyBoundError(error)
                    } else {
                        // A non-numeric code such as "DEVICE_ALREADY_BIND" gives null from
                        // toIntOrNull and lands here, where failConfigure maps it to the
                        // wrong-ownership message. Codes that are neither 1007 nor that string
                        // fall through to the generic failure.
                        fragment.failConfigure(errorCode)
                    }
                }
            }

            override fun onDeviceAdded(devId: String) {
                activity.runOnUiThread {
                    fragment.successfulConfigure(devId)
                }
            }

            override fun finished(success: Boolean) {
            }
        }
        // Starts configuration with the token and Wi-Fi credentials held by the activity, which
        // must already be filled in by earlier steps.
        tuyaManager.startQRConfig(
            activity.tuyaActivatorToken,
            activity.currentSSID,
            activity.currentSSIDPassword
        )
    }

    /**
     * Does nothing once the fragment is detached, so a late result after the user leaves cannot
     * touch a missing activity.
     */
    fun failConfigure(errorCode: String?) {
        if (getActivity() != null) {
            val activity = getActivity() as EasyWifiAddDeviceActivity
            activity.showBottomCardView(true)
            activity.setError(
                if (errorCode == "DEVICE_ALREADY_BIND") R.string.devices_add_device_errors_wrong_ownership else R.string.wizards_common_configuration_failed
            )
        }
    }

    /**
     * An added device that TuyaManager does not support is removed again and reported as a
     * failure. A supported one stops the timer, stores its id on the activity and advances the
     * wizard.
     */
    fun successfulConfigure(devId: String) {
        val activity = getActivity() as? EasyWifiAddDeviceActivity ?: return
        activity.showBottomCardView(true)
        val tuyaManager = TuyaManager(activity)
        if (tuyaManager.isSupported(devId)) {
            Log.d(TAG, "successful configure.IP =" + devId)
            if (getActivity() != null) {
                activity.stopTimer()
                activity.tuyaDevId = devId
                activity.next()
            }
        } else {
            tuyaManager.removeDevice(devId)
            activity.setError(R.string.wizards_common_configuration_failed)
        }
    }

    /**
     * The bottom card stays hidden while configuration runs and is shown again by the failure and
     * success handlers.
     */
    override fun onStart() {
        super.onStart()
        val activity = getActivity() as EasyWifiAddDeviceActivity
        activity.showBottomCardView(false)
    }
}
