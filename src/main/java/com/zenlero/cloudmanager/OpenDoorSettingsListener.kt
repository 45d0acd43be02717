/*
 * Handles the result of a door-open settings request: on success it shows a notification, and in
 * both cases it clears the current device's settings listener so later results are not routed
 * here.
 */
package com.zenlero.cloudmanager

import com.zenlero.cloudmanager.devices.IDevice

class OpenDoorSettingsListener(private val activity: VideoStreamActivity) : IDevice.SettingsListener {
    override fun onSuccess() {
        val notificationText = this@OpenDoorSettingsListener.activity.getString(R.string.connection_incoming_call_door_open)
        activity.showNotification(notificationText)
        val v = activity.currentDev
        v?.setSettingsListener(null)
    }

    override fun onFailed() {
        val v = activity.currentDev
        v?.setSettingsListener(null)
    }

}
