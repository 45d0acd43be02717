/*
 * Slides the activity_notification view down by its own height over 300 ms, then makes it
 * INVISIBLE once the animation ends.
 */
package com.zenlero.cloudmanager

import android.animation.Animator
import android.view.View

class NotificationHideRunnable(private val activity: VideoStreamActivity): Runnable {
    override fun run() {
        val notificationView = activity.findViewById<View>(R.id.activity_notification)
        // Translation moves the view without changing layout, so the view still takes its place
        // until it is marked INVISIBLE.
        notificationView.animate().translationY(notificationView.height.toFloat()).setDuration(300).setListener(object: Animator.AnimatorListener{
            override fun onAnimationEnd(animation: Animator?) {
                activity.findViewById<View>(R.id.activity_notification).visibility = View.INVISIBLE
            }

            override fun onAnimationRepeat(animation: Animator?) {}

            override fun onAnimationCancel(animation: Animator?) {}

            override fun onAnimationStart(animation: Animator?) {}

        })
    }

}
