package com.zenlero.cloudmanager.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.zenlero.cloudmanager.R

/**
 * A small 24 hour ring, midnight at the top, showing one day's time range. Start and length are
 * in minutes; the day being edited is drawn in the active colour.
 */
class SmallTimeCircle @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    View(context, attrs) {

    private var start = 0
    private var length = 0
    private var editting = false
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val oval = RectF()

    fun setRange(start: Int, length: Int) {
        // A negative length runs back from start, past midnight if need be.
        this.start = start + minOf(0, length)
        this.length = Math.abs(length).coerceAtMost(24 * 60)
        invalidate()
    }

    fun setEditting(editting: Boolean) {
        this.editting = editting
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val stroke = Math.min(width, height) * 0.12f
        oval.set(stroke, stroke, width - stroke, height - stroke)
        paint.strokeWidth = stroke
        paint.color = Color.LTGRAY
        canvas.drawArc(oval, 0f, 360f, false, paint)
        paint.color = ContextCompat.getColor(
            context,
            if (editting) R.color.radial_text_color else R.color.radial_text_disabled_color
        )
        // 4 minutes per degree; the canvas counts angles from 3 o'clock, midnight is at -90.
        canvas.drawArc(oval, start / 4f - 90f, length / 4f, false, paint)
    }
}
