/*
 * When TuyaManager finishes, rebuilds the devices fragment from the activity's device tree on the
 * UI thread, whatever the success flag.
 */
package com.zenlero.cloudmanager

import com.zenlero.cloudmanager.utils.TuyaManager

class DevicesRefreshListener(private val activity: MainActivity) : TuyaManager.OnFinishedListener {
    override fun finished(success: Boolean) {
        activity.runOnUiThread {
            activity.devicesFragment?.initDevices(activity, activity.devicesTree!!)
        }
    }
}
