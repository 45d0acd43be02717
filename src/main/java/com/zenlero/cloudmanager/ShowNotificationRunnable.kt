package com.zenlero.cloudmanager

import android.view.View

/**
 * Slides the notification banner up into view over 300 ms, the reverse of
 * NotificationHideRunnable.
 */
class ShowNotificationRunnable(private val activity: VideoStreamActivity) : Runnable {
    override fun run() {
        val notificationView = activity.findViewById<View>(R.id.activity_notification)
        notificationView.translationY = notificationView.height.toFloat()
        notificationView.visibility = View.VISIBLE
        notificationView.animate().translationY(0F).setListener(null).setDuration(300).start()
    }
}
