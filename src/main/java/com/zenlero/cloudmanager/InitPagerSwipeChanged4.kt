/*
 * Function object that passes its Boolean argument unchanged to the activity's
 * onSwipeChangedHandler.
 */
package com.zenlero.cloudmanager

internal class InitPagerSwipeChanged4(private val activity: CloudRecordingScheduleSettingsActivity): (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        activity.onSwipeChangedHandler(enabled)
    }
}
