/*
 * Timer callback that posts a ShowNotificationRunnable to the activity's UI thread.
 */
package com.zenlero.cloudmanager

import java.util.TimerTask

internal class ShowNotificationTask(private val activity: VideoStreamActivity) : TimerTask() {
    override fun run() {
        activity.runOnUiThread(ShowNotificationRunnable(activity))
    }
}
