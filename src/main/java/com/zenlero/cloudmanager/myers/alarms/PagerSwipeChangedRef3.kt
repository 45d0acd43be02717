/*
 * Delegates swipe toggles to the activity's onSwipeChangedHandler without altering the flag.
 */
package com.zenlero.cloudmanager.myers.alarms

internal class PagerSwipeChangedRef3(
    private val receiver: MyersAlarmScheduleSettingsActivity
) : (Boolean) -> Unit {
    override fun invoke(swipeOn: Boolean) {
        receiver.onSwipeChangedHandler(swipeOn)
    }
}
