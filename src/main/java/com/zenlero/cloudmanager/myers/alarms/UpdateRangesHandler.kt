package com.zenlero.cloudmanager.myers.alarms

import com.zenlero.cloudmanager.utils.timeMinutesToInt
import com.tuya.smart.sdk.bean.message.DeviceAlarmNotDisturbVO
import kotlin.math.log2

class UpdateRangesHandler(private val activity: MyersAlarmScheduleSettingsActivity) :
    (List<DeviceAlarmNotDisturbVO>) -> Unit {
    override fun invoke(p1: List<DeviceAlarmNotDisturbVO>) {
        p1.forEach { it ->

            // The loops bit mask has one bit set per day; its position gives the day index
            val i =
                5 - log2(Integer.parseInt(it.loops, 2).toDouble()).toInt()
            // Index is 5 minus the set bit's position. For example, "0100000" gives 32, log2 of 5,
            // so index 0. "1000000" gives position 6, so index -1, which is mapped to 6.
            activity.setRange(
                if (i < 0) 6 else i,
                timeMinutesToInt(it.startTime),
                timeMinutesToInt(it.endTime)
            )
            activity.days[if (i < 0) 6 else i].tuyaID = it.id
        }
    }
}
