/*
 * Runs the Wi-Fi pairing step. onViewCreated starts an activity timer of 120 whose callback just
 * stops it, and onStart launches configuration with the activity's token, SSID and password.
 * TuyaManager callbacks are moved onto the UI thread. They either record the device id and advance
 * the wizard, or show an error and bring back the bottom card. A retained fragment keeps
 * quickSettingStarted across activity recreation, and each new view resets it.
 */
package com.zenlero.cloudmanager.easywififragments

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import com.zenlero.cloudmanager.EasyWifiAddDeviceActivity
import com.zenlero.cloudmanager.R
import com.zenlero.cloudmanager.utils.TuyaManager

class EasyWifiSetupIntercomStep5 : EasyWifiAbstractFragment() {
    private val TAG: String? =
        EasyWifiSetupIntercomStep5::class.qualifiedName

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.easywifi_setup_intercom_step5, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val activity = activity as EasyWifiAddDeviceActivity
        // The timer callback only stops the timer. Success stops it too, in successfulConfigure.
        activity.setTimer(120, { _ -> activity.stopTimer() }, false)
        // A new view is a new visit to the step (first entry or retry), so it configures again.
        quickSettingStarted = false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on during pairing. The flag is added to the activity's window and is
        // not cleared in this class.
        activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The retained instance survives activity recreation, so quickSettingStarted persists and
        // pairing is not restarted by a rotation alone.
        retainInstance = true
    }

    /**
     * Set to true in onStart before configuration begins, and reset to false by onViewCreated.
     */
    private var quickSettingStarted = false

    override fun onStart() {
        // Starts the Wi-Fi configuration with the activity's token, SSID and password once per
        // fragment instance; returning to this step does not start another one.
        if (!quickSettingStarted && activity != null) {
            quickSettingStarted = true
            startQuickSetting()
        }
        super.onStart()
    }


    fun startQuickSetting() {
        // Returns without configuring if the fragment has no activity.
        val activity = getActivity() as EasyWifiAddDeviceActivity? ?: return

        val tuyaManager = TuyaManager(activity)
        val step = this
        tuyaManager.onFinished = object : TuyaManager.OnFinishedListener {
            override fun onError(errorCode: String, errorMessage: String) {
                // Both outcome callbacks are posted to the UI thread before they touch the
                // activity or its views.
                activity.runOnUiThread { step.failConfigure(errorCode) }
            }

            override fun onDeviceAdded(devId: String) {
                activity.runOnUiThread { step.successfulConfigure(devId) }
            }

            // The outcome is handled in onError and onDeviceAdded, so this callback does nothing.
            override fun finished(success: Boolean) {

            }
        }
        tuyaManager.startConfigWifi(
            activity.tuyaActivatorToken,
            activity.currentSSID,
            activity.currentSSIDPassword
        )


    }

    fun failConfigure(errorCode: String) {
        val activity = getActivity() as EasyWifiAddDeviceActivity? ?: return
        activity.showBottomCardView(true)
        activity.setError(
            if (errorCode == "DEVICE_ALREADY_BIND")
                R.string.devices_add_device_errors_wrong_ownership
            else R.string.wizards_common_configuration_failed
        )
    }

    fun successfulConfigure(devId: String) {
        Log.d(TAG, "successful configure.IP =" + devId)
        val activity = getActivity() as EasyWifiAddDeviceActivity? ?: return
        activity.showBottomCardView(true)

        // A separate TuyaManager is used for the support check and for removal.
        val tuyaManager = TuyaManager(activity)

        // A supported device stops the timer, stores its id and advances the wizard. An
        // unsupported one is removed from the Tuya side, so it is not left paired, and the step
        // reports a failure.
        if (tuyaManager.isSupported(devId)) {
            activity.stopTimer()
            activity.tuyaDevId = devId
            activity.next()
        } else {
            tuyaManager.removeDevice(devId)
            activity.setError(R.string.wizards_common_configuration_failed)
        }
    }
}
