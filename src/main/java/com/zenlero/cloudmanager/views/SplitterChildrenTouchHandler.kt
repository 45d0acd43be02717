package com.zenlero.cloudmanager.views

import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import org.json.JSONException
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

/**
 * Touches on the splitter's cells. A double tap on a cell of the grid selects it, and a double tap
 * on the selected cell goes back to the grid. In PTZ mode a one-finger drag turns the camera:
 * angle in degrees on the screen (0 right, 90 down), distance as a percent of the splitter's
 * shorter side, speed as a percent of 3 px/ms; a pinch zooms, with the change of finger spread as
 * a percent of the splitter's width.
 */
abstract class SplitterChildrenTouchHandler(private val splitter: SplitterLayout) {
    var ptzMode = false

    private var touchIndex = -1
    private var startX = 0f
    private var startY = 0f
    private var startTime = 0L
    private var startSpan = 0f
    private var lastSpan = 0f

    private val tapDetector = GestureDetector(splitter.context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDoubleTap(e: MotionEvent): Boolean {
            if (ptzMode || !splitter.selectionEnabled || touchIndex < 0 || splitter.childCount < 2) return false
            val selected = splitter.selectedChild == -1
            // Reported first, so the listener still sees the previous selection.
            onSelectedItem(touchIndex, selected)
            splitter.selectedChild = if (selected) touchIndex else -1
            if (!selected) splitter.showCloudTexture(-1)
            splitter.zoomMode = selected
            splitter.requestLayout()
            return true
        }
    })

    abstract fun onSelectedItem(index: Int, selected: Boolean)

    @Throws(JSONException::class)
    abstract fun onPtzSwipe(angle: Double, distance: Double, speed: Double)

    abstract fun onPtzZoom(zoomIn: Boolean, speed: Int)

    fun processTouch(index: Int, child: View, ev: MotionEvent) {
        touchIndex = index
        tapDetector.onTouchEvent(ev)
        if (!ptzMode) return
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                startX = ev.x
                startY = ev.y
                startTime = ev.eventTime
                startSpan = 0f
            }
            MotionEvent.ACTION_POINTER_DOWN -> if (ev.pointerCount == 2) {
                startSpan = span(ev)
                lastSpan = startSpan
            }
            MotionEvent.ACTION_MOVE -> if (ev.pointerCount >= 2 && startSpan > 0) lastSpan = span(ev)
            MotionEvent.ACTION_UP -> if (startSpan > 0) {
                if (lastSpan != startSpan)
                    onPtzZoom(lastSpan > startSpan, (abs(lastSpan - startSpan) * 100 / max(1, splitter.width)).toInt())
            } else {
                val dx = (ev.x - startX).toDouble()
                val dy = (ev.y - startY).toDouble()
                val length = hypot(dx, dy)
                if (length >= MIN_DRAG_PX) {
                    val angle = (Math.toDegrees(atan2(dy, dx)) + 360) % 360
                    val distance = min(100.0, length * 100 / max(1, min(splitter.width, splitter.height)))
                    val speed = min(100.0, length / max(1L, ev.eventTime - startTime) * 100 / 3)
                    onPtzSwipe(angle, distance, speed)
                }
            }
        }
    }

    private fun span(ev: MotionEvent) = hypot(ev.getX(0) - ev.getX(1), ev.getY(0) - ev.getY(1))
}

private const val MIN_DRAG_PX = 20.0
