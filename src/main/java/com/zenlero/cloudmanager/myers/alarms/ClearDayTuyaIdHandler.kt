/*
 * Callback that, only on success, resets the day's preset id to -1 and reports success with id -1.
 */
package com.zenlero.cloudmanager.myers.alarms

class ClearDayTuyaIdHandler(
    private val day: MyersAlarmScheduleSettingsActivity.DayCircle,
    private val handler: (Boolean, Long) -> Unit
) :
    (Boolean) -> Unit {
    override fun invoke(p1: Boolean) {
        if (p1) {
            day.tuyaID = -1
            handler.invoke(p1, -1)
        }
    }

}
