package com.zenlero.cloudmanager.easywififragments

import android.os.Bundle
import android.view.View
import com.zenlero.cloudmanager.EasyWifiAddDeviceActivity
import com.zenlero.cloudmanager.R

/**
 * The camera restarts after the reset; next stays off for a minute while it boots, unless the
 * user taps the timer to skip the wait.
 */
class EasyWifiBootAndReadyStep5 : EasyWifiInfoStepAbstract(R.layout.easywifi_boot_and_ready_step5) {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val activity = activity as? EasyWifiAddDeviceActivity ?: return
        activity.setTimer(60, { activity.stopTimer() })
    }
}
