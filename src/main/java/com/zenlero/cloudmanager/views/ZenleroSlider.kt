package com.zenlero.cloudmanager.views

import android.content.Context
import android.util.AttributeSet
import android.widget.SeekBar
import androidx.appcompat.widget.AppCompatSeekBar

/**
 * A 0 to 100 slider. Setting value moves it without a report; the listener gets the value the
 * user leaves it at, once per drag.
 */
class ZenleroSlider @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatSeekBar(context, attrs) {

    private var onValueChanged: (Int) -> Unit = {}

    var value: Int
        get() = progress
        set(value) {
            progress = value
        }

    init {
        max = 100
        setOnSeekBarChangeListener(object : OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) = Unit
            override fun onStartTrackingTouch(seekBar: SeekBar) = Unit
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                onValueChanged(progress)
            }
        })
    }

    fun setOnValueChanged(onValueChanged: (Int) -> Unit) {
        this.onValueChanged = onValueChanged
    }
}
