/*
 * On a successful delete, empties the day circle's range and clears the pager's current page. A
 * failed result changes nothing.
 */
package com.zenlero.cloudmanager.myers.alarms

internal class DeleteScheduleResultHandler(
    private val circle: MyersAlarmScheduleSettingsActivity.DayCircle,
    private val activity: MyersAlarmScheduleSettingsActivity
) :
    (Boolean, Long) -> Unit {
    override fun invoke(result: Boolean, tuyaId: Long) {
        if (result) {
            circle.circle.setRange(0, 0)
            activity.viewPagerFragmentAdapter?.clearCurrent()
            // The -1 sent by DeleteScheduleResultAdapter fails this check, so the stored id is
            // kept.
            if (tuyaId >= 0) {
                circle.tuyaID = tuyaId
            }
        }
    }
}
