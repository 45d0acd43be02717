/*
 * Passes each swipe-state boolean unchanged to the activity's onSwipeChangedHandler.
 */
package com.zenlero.cloudmanager.myers.alarms

class MyersAlarmScheduleSettingsActivityOnSwipeChanged(private val activity: MyersAlarmScheduleSettingsActivity) :
    (Boolean) -> Unit {
    override fun invoke(p1: Boolean) {
        activity.onSwipeChangedHandler(p1)
    }
}
