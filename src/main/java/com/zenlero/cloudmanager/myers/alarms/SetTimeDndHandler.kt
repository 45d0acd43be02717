/*
 * When the preceding step succeeds, saves one day's do-not-disturb window for the activity's
 * device, using the loop from getLoopByIndex. A day holding a preset id (>= 0) is edited;
 * otherwise a new preset is added. Edit results reach the handler with id -1, while add results
 * pass on the id given to the callback.
 */
package com.zenlero.cloudmanager.myers.alarms

import com.zenlero.cloudmanager.utils.TuyaManager
import com.zenlero.cloudmanager.utils.intToTimeMinutes

class SetTimeDndHandler(
    private val day: MyersAlarmScheduleSettingsActivity.DayCircle,
    private val mgr: TuyaManager,
    private val end: Int,
    private val start: Int,
    private val activity: MyersAlarmScheduleSettingsActivity,
    private val index: Int,
    private val handler: (Boolean, Long) -> Unit
) :
    (Boolean) -> Unit {
    override fun invoke(p1: Boolean) {
        // On false nothing runs, so the handler is never called.
        if (p1)
            if (day.tuyaID >= 0)
                mgr.editDNDPreset(
                    day.tuyaID,
                    intToTimeMinutes(end),
                    intToTimeMinutes(start),
                    activity.tuyaDeviceID,
                    mgr.getLoopByIndex(index),
                    NoIdHandler(handler)
                )
            else
                mgr.addDNDPreset(
                    intToTimeMinutes(end),
                    intToTimeMinutes(start),
                    activity.tuyaDeviceID,
                    mgr.getLoopByIndex(index),
                    ValueHandler(handler)
                )
    }
}
