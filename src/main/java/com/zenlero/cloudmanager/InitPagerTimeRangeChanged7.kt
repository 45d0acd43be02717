/*
 * Function object that passes its two Ints and one Boolean, in order, to the activity's
 * timeRangeChangedHandler.
 */
package com.zenlero.cloudmanager

internal class InitPagerTimeRangeChanged7(private val activity: CloudRecordingScheduleSettingsActivity): (Int, Int, Boolean) -> Unit {
    override fun invoke(startDay: Int, from: Int, to: Boolean) {
        activity.timeRangeChangedHandler(startDay, from, to)
    }
}
