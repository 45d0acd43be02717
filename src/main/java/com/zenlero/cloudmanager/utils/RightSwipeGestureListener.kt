/*
 * Turns horizontal flings into swipe callbacks: subclasses must supply onRightSwipe and may
 * override onLeftSwipe. When isRTL() is true the direction is mirrored, so a leftward fling counts
 * as a right swipe.
 */
package com.zenlero.cloudmanager.utils

import android.util.Log
import android.view.GestureDetector
import android.view.MotionEvent
import kotlin.math.abs

abstract class RightSwipeGestureListener: GestureDetector.SimpleOnGestureListener() {
    /**
     * Consuming the down event lets a view that returns the detector's result keep receiving the
     * gesture's later events.
     */
    override fun onDown(e: MotionEvent) : Boolean {
        return true
    }

    override fun onFling(
        event1: MotionEvent?,
        event2: MotionEvent?,
        velocityX: Float,
        velocityY: Float
    ): Boolean {
        var result = false
        try {
            if (event1 == null || event2 == null) {
                return result
            }
            val diffX = event2.x - event1.x
            // Only horizontal distance in pixels and speed in pixels per second are tested: a 350
            // px fling at 500 px/s passes, while a 250 px fling fails whatever its speed.
            if (abs(diffX) > SWIPE_THRESHOLD && abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                if (isRTL()) {
                    if (diffX < 0) {
                        Log.e("FLING", "$diffX $velocityX $velocityY")
                        onRightSwipe()
                    } else {
                        onLeftSwipe()
                    }
                } else {
                    if (diffX > 0) {
                        Log.e("FLING", "$diffX $velocityX $velocityY")
                        onRightSwipe()
                    } else {
                        onLeftSwipe()
                    }
                }
                // True only when a callback ran; an exception thrown by a callback is printed and
                // leaves the result false.
                result = true
            }
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
        return result
    }

    abstract fun onRightSwipe()

    open fun onLeftSwipe() {
    }

    companion object {
        private const val SWIPE_VELOCITY_THRESHOLD = 100
        private const val SWIPE_THRESHOLD = 300
    }

}
