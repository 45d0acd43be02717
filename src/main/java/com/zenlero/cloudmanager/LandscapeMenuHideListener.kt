/*
 * Animator listener that sets the landscape controls block to GONE once an animation ends, the
 * same end step HideoutTimerTask uses after its fade.
 */
package com.zenlero.cloudmanager

import android.animation.Animator
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout

class LandscapeMenuHideListener(private val activity: VideoStreamActivity) : Animator.AnimatorListener {
    /**
     * Repeat, cancel and start events need no handling.
     */
    override fun onAnimationRepeat(animation: Animator) {}
    override fun onAnimationCancel(animation: Animator) {}
    override fun onAnimationStart(animation: Animator) {}
    override fun onAnimationEnd(animation: Animator) {
        val v1 = activity.findViewById<ConstraintLayout>(R.id.landscape_controls_block)
        v1!!.visibility = View.GONE
    }
}
