package com.zenlero.cloudmanager

import android.view.GestureDetector
import android.view.MotionEvent
import androidx.appcompat.app.AppCompatActivity
import com.zenlero.cloudmanager.utils.RightSwipeGestureListener

/**
 * Base of the app's screens: a right swipe anywhere on the screen calls onSwipedRight(). Touches
 * still reach the views as usual.
 */
open class SwipeRightActivity : AppCompatActivity() {

    private val swipeDetector by lazy {
        GestureDetector(this, object : RightSwipeGestureListener() {
            override fun onRightSwipe() {
                onSwipedRight()
            }
        })
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        swipeDetector.onTouchEvent(ev)
        return super.dispatchTouchEvent(ev)
    }

    open fun onSwipedRight() {
    }
}
