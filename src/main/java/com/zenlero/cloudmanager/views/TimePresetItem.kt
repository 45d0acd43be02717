package com.zenlero.cloudmanager.views

/**
 * One schedule preset: start and end in seconds of the day, days numbered 1 (Monday) to 7.
 * An end before the start runs past midnight.
 */
data class TimePresetItem(val shift_start: Long, val shift_end: Long, val days: List<Int>)
