/*
 * Turns horizontal flings into onLeftSwipe or onRightSwipe callbacks, and mirrors the direction
 * when isRTL() returns true. Subclasses must implement onRightSwipe and may override onLeftSwipe,
 * which does nothing by default.
 */
package com.zenlero.cloudmanager.utils

import android.util.Log
import android.view.GestureDetector
import android.view.MotionEvent
import kotlin.math.abs

abstract class BidirectionalSwipeGestureListener: GestureDetector.SimpleOnGestureListener() {
    private companion object {
        private const val SWIPE_THRESHOLD = 100
        private const val SWIPE_VELOCITY_THRESHOLD = 50
    }

    open fun onLeftSwipe(){}
    abstract fun onRightSwipe()

    /**
     * Returning true here lets GestureDetector keep tracking the gesture, so onFling can fire.
     */
    override fun onDown(e: MotionEvent): Boolean {
        return true
    }

    override fun onFling(
        e1: MotionEvent?,
        e2: MotionEvent?,
        velocityX: Float,
        velocityY: Float
    ): Boolean {

        var result = false

        if (e1 != null && e2 != null) {
            try {
                val diffX: Float = e2.x - e1.x

                // Both distance and speed must pass their thresholds. A 150-pixel drag at 80 px/s
                // qualifies, while a 90-pixel drag does not at any speed.
                if (abs(diffX) > SWIPE_THRESHOLD && abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {

                // When isRTL() is false, a positive diffX calls onRightSwipe; otherwise a negative
                // diffX does.
                if (!isRTL())
                    if (diffX > 0) {
                        Log.e("FLING","$diffX $velocityX $velocityY")
                        onRightSwipe()
                    } else {
                        onLeftSwipe()
                    }
                else
                    if (diffX < 0) {
                        Log.e("FLING","$diffX $velocityX $velocityY")
                        onRightSwipe()
                    } else {
                        onLeftSwipe()
                    }
                    result = true
                }

            } catch (exception: Exception) {
                exception.printStackTrace()
            }
        }

        return result
    }
}
