/*
 * Launches RelayScheduleActivity for one channel of a Tuya smart relay, passing the chosen channel
 * index and the relay's id as extras and asking for a result with code 1. The Zigbee dimmer and
 * relay listeners open the same activity with the same two keys.
 */
package com.zenlero.cloudmanager

import android.content.Intent
import com.zenlero.cloudmanager.advanceddevicesettingsfragments.AdvancedDeviceSettingsChooseTuyaRelayChannelFragment
import com.zenlero.cloudmanager.devices.DeviceTuyaSmartRelay
import com.zenlero.cloudmanager.myers.schedule.RelayScheduleActivity

class TuyaRelayScheduleListener(
    private val activity: AdvancedDeviceSettingsActivity,
private val relay: DeviceTuyaSmartRelay) :
AdvancedDeviceSettingsChooseTuyaRelayChannelFragment.OnChannelSelectedListener {
override fun onSelected(index: Int) {
    val intent = Intent(activity, RelayScheduleActivity::class.java).apply {
        this.putExtra("tuya_channel_intent_name", index)
        this.putExtra("tuya_device_id_intent_name", relay.id)
    }
    activity.startActivityForResult(intent, 1)
}
}
