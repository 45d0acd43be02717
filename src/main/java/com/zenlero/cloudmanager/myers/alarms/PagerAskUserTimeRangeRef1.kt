/*
 * Calls askUserTimeRange on the held activity each time it is invoked, taking no arguments.
 */
package com.zenlero.cloudmanager.myers.alarms

internal class PagerAskUserTimeRangeRef1(
    private val receiver: MyersAlarmScheduleSettingsActivity
) : () -> Unit {
    override fun invoke() {
        receiver.askUserTimeRange()
    }
}
