/*
 * Links a preset to a camera for a time window and a set of days, serialized to JSON by toString
 * through Gson.
 */
package com.zenlero.cloudapi.json

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class SchedulePreset(
        @SerializedName("preset_id") var preset_id: Long = 0L,
        @SerializedName("camera_id") var camera_id: Long = 0L,
        @SerializedName("shift_start") var shift_start: Long = 0L,
        @SerializedName("shift_end") var shift_end: Long = 86399L,
        @SerializedName("days") var days: ArrayList<Int> = arrayListOf(1, 2, 3, 4, 5, 6, 7)
) : Serializable {

    override fun toString(): String {
        return Gson().toJson(this)
    }

}
