package com.zenlero.cloudmanager.easywififragments

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatTextView

/**
 * Countdown shown in the wizard's bottom bar while a step waits for the device, as m:ss. When it
 * runs out the listener is called; a skippable timer also ends early on a tap.
 */
class MenuTimer @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatTextView(context, attrs) {

    fun interface OnTimerListener {
        fun onTimerFinished(timer: MenuTimer)
    }

    private var listener: OnTimerListener? = null
    private var secondsLeft = 0

    private val tick = object : Runnable {
        override fun run() {
            secondsLeft--
            show()
            if (secondsLeft > 0) postDelayed(this, 1000) else finish()
        }
    }

    fun setOnTimerListener(listener: OnTimerListener?) {
        this.listener = listener
    }

    fun start(sec: Int, skipable: Boolean) {
        removeCallbacks(tick)
        secondsLeft = sec
        visibility = View.VISIBLE
        show()
        setOnClickListener(if (skipable) View.OnClickListener { finish() } else null)
        postDelayed(tick, 1000)
    }

    fun stop() {
        removeCallbacks(tick)
        setOnClickListener(null)
        visibility = View.GONE
    }

    private fun show() {
        text = String.format("%d:%02d", secondsLeft / 60, secondsLeft % 60)
    }

    private fun finish() {
        removeCallbacks(tick)
        listener?.onTimerFinished(this)
    }
}
