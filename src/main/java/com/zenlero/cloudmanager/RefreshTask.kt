/*
 * Timer task that calls the activity's refreshTimer on the timer's own thread.
 */
package com.zenlero.cloudmanager

import java.util.TimerTask

class RefreshTask(private val activity: VideoStreamActivity) : TimerTask() {
    override fun run() {
        activity.refreshTimer()
    }
}
