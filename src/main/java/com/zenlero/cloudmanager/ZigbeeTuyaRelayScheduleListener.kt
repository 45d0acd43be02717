/*
 * Opens RelayScheduleActivity for a chosen channel of a Zigbee Tuya relay. It sends the channel
 * index and the relay's id under the same tuya_ keys the other schedule listeners use, and waits
 * for a result with request code 1.
 */
package com.zenlero.cloudmanager

import android.content.Intent
import com.zenlero.cloudmanager.advanceddevicesettingsfragments.AdvancedDeviceSettingsChooseTuyaRelayChannelFragment
import com.zenlero.cloudmanager.devices.DeviceZigbeeTuyaRelay
import com.zenlero.cloudmanager.myers.schedule.RelayScheduleActivity

class ZigbeeTuyaRelayScheduleListener(
    private val activity: AdvancedDeviceSettingsActivity,
    private val relay: DeviceZigbeeTuyaRelay) :
    AdvancedDeviceSettingsChooseTuyaRelayChannelFragment.OnChannelSelectedListener {
    override fun onSelected(index: Int) {
        val intent = Intent(activity, RelayScheduleActivity::class.java).apply {
            this.putExtra("tuya_channel_intent_name", index)
            this.putExtra("tuya_device_id_intent_name", relay.id)
        }
        activity.startActivityForResult(intent, 1)
    }
}
