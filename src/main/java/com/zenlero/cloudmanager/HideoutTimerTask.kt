/*
 * Timer action that fades the landscape controls block out over 500 ms and then removes it from
 * layout, unless the time bar is in progress-bar mode.
 */
package com.zenlero.cloudmanager

import android.animation.Animator
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.zenlero.cloudmanager.views.TimeBarView

class HideoutTimerTask(private val activity: VideoStreamActivity) : Runnable {
    override fun run() {
        // In progress-bar mode the landscape menu is never faded out, as in hideLandscapeMenu().
        if (activity.findViewById<TimeBarView>(R.id.timeBarView).progressBarMode) return
        // Resetting alpha to 1 makes the fade start from fully visible, even if an earlier
        // animation left the block partly faded.
        activity.findViewById<ConstraintLayout>(R.id.landscape_controls_block)!!.alpha = 1f
        activity.findViewById<ConstraintLayout>(R.id.landscape_controls_block)!!.animate().alpha(0f).setDuration(500).setListener(
            object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator) {}
                override fun onAnimationCancel(animation: Animator) {}
                override fun onAnimationStart(animation: Animator) {}
                // The view is looked up again when the fade ends; GONE both hides the block and
                // frees its layout space.
                override fun onAnimationEnd(animation: Animator) {
                    val v1 = activity.findViewById<ConstraintLayout>(R.id.landscape_controls_block)
                    v1!!.visibility = View.GONE
                }
            })
    }
}
