/*
 * Follows the same channel-to-schedule flow as the relay listeners for a Tuya smart relay, but
 * opens SmartPlukUkScheduleActivity instead of RelayScheduleActivity. The chosen channel index and
 * the relay's id go out under the same tuya_ extra keys, and the result comes back with request
 * code 1.
 */
package com.zenlero.cloudmanager

import android.content.Intent
import com.zenlero.cloudmanager.advanceddevicesettingsfragments.AdvancedDeviceSettingsChooseTuyaRelayChannelFragment
import com.zenlero.cloudmanager.devices.DeviceTuyaSmartRelay
import com.zenlero.cloudmanager.myers.schedule.SmartPlukUkScheduleActivity

class TuyaSmartPlukScheduleListener(
        private val activity: AdvancedDeviceSettingsActivity,
        private val relay: DeviceTuyaSmartRelay) :
    AdvancedDeviceSettingsChooseTuyaRelayChannelFragment.OnChannelSelectedListener {
    override fun onSelected(index: Int) {
        val intent = Intent(activity, SmartPlukUkScheduleActivity::class.java).apply {
            this.putExtra("tuya_channel_intent_name", index)
            this.putExtra("tuya_device_id_intent_name", relay.id)

        }
        activity.startActivityForResult(intent, 1)
    }

}
