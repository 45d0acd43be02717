/*
 * Runs the Wi-Fi pairing step of a lock setup wizard hosted by EasyWifiAddDeviceActivity. When the
 * view is created, it starts EZ-mode pairing through TuyaManager using the token, SSID and
 * password held by the activity, and it arms a timer of 120 on that activity. The first of a
 * pairing error, an added device or the timer decides the outcome. Errors and timeouts go to
 * failConfigure. An added device goes to successfulConfigure, which either removes it as
 * unsupported or stores its id and advances the wizard.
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

class EasyWifiSmartLockConfiguratingStep5: EasyWifiAbstractFragment(){

    private val TAG = EasyWifiSmartLockConfiguratingStep5::class.qualifiedName
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.easywifi_smartlock_configurating_step5, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val addActivity = activity as EasyWifiAddDeviceActivity
        val tuyaManager = TuyaManager(addActivity)

        // Captures the fragment, because inside addActivity.apply the receiver `this` would be the
        // activity.
        val self = this
        // On timeout, stop pairing and report the failure
        addActivity.setTimer(120,{ v -> addActivity.apply {
                stopTimer()
                // Detaching the listener first means no callback arriving after the timeout can
                // report a second result.
                tuyaManager.onFinished = null
                tuyaManager.stopActivator()
                self.failConfigure("")
            }
        })

        tuyaManager.onFinished = object: TuyaManager.OnFinishedListener{
            override fun onError(errorCode: String, errorMessage: String) {
                // Listener callbacks are marshalled onto the UI thread before touching views.
                addActivity.runOnUiThread{self.failConfigure(errorCode)}
            }

            override fun finished(addOk: Boolean) {

            }

            override fun onDeviceAdded(devId: String) {
                addActivity.runOnUiThread{self.successfulConfigure(devId)}
            }

        }
        tuyaManager.startConfigWifiEZ(addActivity.tuyaActivatorToken,addActivity.currentSSID,addActivity.currentSSIDPassword)
    }

    fun failConfigure(errorCode: String) {
        // A late callback may arrive after the fragment has detached, in which case nothing is
        // shown.
        if (activity != null) {
            with(activity as EasyWifiAddDeviceActivity) {
                showBottomCardView(true)
                // Only "DEVICE_ALREADY_BIND" gets the ownership message; any other code, including
                // the one passed on timeout, gets the generic failure.
                setError(if(errorCode == "DEVICE_ALREADY_BIND"){
                    R.string.devices_add_device_errors_wrong_ownership
                } else {
                    R.string.wizards_common_configuration_failed
                })
            }
        }
    }

    fun successfulConfigure(devId: String) {
        val addDeviceActivity = activity as? EasyWifiAddDeviceActivity ?: return
        addDeviceActivity.showBottomCardView(true)

        val tuyaManager = TuyaManager(addDeviceActivity)
        if(!tuyaManager.isSupported(devId)) {
            tuyaManager.removeDevice(devId)
            addDeviceActivity.setError(R.string.wizards_common_configuration_failed)
        } else {
            Log.d(TAG, "successful configure.IP =" + devId)
            if (activity != null) {
                with(activity as EasyWifiAddDeviceActivity) {
                    // The timer is stopped before next(), so the timeout handler cannot fail a
                    // later step.
                    stopTimer()
                    tuyaDevId = devId
                    next()
                }
            }
        }
    }


    override fun onStart() {
        // The bottom card stays hidden while pairing runs; both outcome paths show it again.
        super.onStart()
        (activity as EasyWifiAddDeviceActivity).showBottomCardView(false)
    }


}
