/*
 * Passes start minute, end minute and the start-changed flag straight through to
 * timeRangeChangedHandler on the stored activity.
 */
package com.zenlero.cloudmanager.myers.alarms

internal class PagerTimeRangeChangedRef2(
    private val receiver: MyersAlarmScheduleSettingsActivity
) : (Int, Int, Boolean) -> Unit {
    override fun invoke(startMinute: Int, endMinute: Int, isStartChanged: Boolean) {
        receiver.timeRangeChangedHandler(startMinute, endMinute, isStartChanged)
    }
}
