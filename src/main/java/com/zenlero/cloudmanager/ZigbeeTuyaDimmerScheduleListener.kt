/*
 * Opens RelayScheduleActivity for a chosen channel of a Zigbee Tuya dimmer. It reuses the relay
 * extra keys, so the schedule screen gets the dimmer's id under tuya_device_id_intent_name just as
 * it would get a relay's id, with request code 1.
 */
package com.zenlero.cloudmanager

import android.content.Intent
import com.zenlero.cloudmanager.advanceddevicesettingsfragments.AdvancedDeviceSettingsChooseTuyaRelayChannelFragment
import com.zenlero.cloudmanager.devices.DeviceZigbeeTuyaDimmer
import com.zenlero.cloudmanager.myers.schedule.RelayScheduleActivity

class ZigbeeTuyaDimmerScheduleListener(private val activity: AdvancedDeviceSettingsActivity, private val dimmer: DeviceZigbeeTuyaDimmer) :
    AdvancedDeviceSettingsChooseTuyaRelayChannelFragment.OnChannelSelectedListener {
    override fun onSelected(index: Int) {
        val intent = Intent(activity, RelayScheduleActivity::class.java).apply {
            this.putExtra("tuya_channel_intent_name", index)
            this.putExtra("tuya_device_id_intent_name", dimmer.id)
        }
        activity.startActivityForResult(intent, 1)
    }
}
