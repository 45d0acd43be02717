package com.zenlero.cloudmanager.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.zenlero.cloudmanager.R

/**
 * A week overview: one bar per day, Monday on top, midnight to midnight left to right, with the
 * time covered by any preset filled in.
 */
class TimePresetView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    View(context, attrs) {

    private val daySeconds = 24 * 3600f
    private var presets: List<TimePresetItem> = ArrayList()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    fun setTimePresetList(presets: List<TimePresetItem>) {
        this.presets = presets
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val rowHeight = height / 7f
        paint.color = Color.LTGRAY
        for (day in 0 until 7)
            canvas.drawRect(0f, day * rowHeight + 1, width.toFloat(), (day + 1) * rowHeight - 1, paint)
        paint.color = ContextCompat.getColor(context, R.color.radial_text_color)
        for (preset in presets) {
            for (day in preset.days) {
                val top = (day - 1) * rowHeight + 1
                val start = preset.shift_start * width / daySeconds
                val end = preset.shift_end * width / daySeconds
                if (preset.shift_end >= preset.shift_start) {
                    canvas.drawRect(start, top, end, top + rowHeight - 2, paint)
                } else {
                    // Past midnight: the end of this day and the start of the next.
                    canvas.drawRect(start, top, width.toFloat(), top + rowHeight - 2, paint)
                    val next = (day % 7) * rowHeight + 1
                    canvas.drawRect(0f, next, end, next + rowHeight - 2, paint)
                }
            }
        }
    }
}
