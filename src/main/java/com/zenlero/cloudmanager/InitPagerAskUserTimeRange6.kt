/*
 * Function object that forwards each call to the activity's askUserTimeRange.
 */
package com.zenlero.cloudmanager

internal class InitPagerAskUserTimeRange6(private val activity: CloudRecordingScheduleSettingsActivity): () -> Unit {
    override fun invoke() {
        activity.askUserTimeRange()
    }
}
