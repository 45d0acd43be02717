package com.zenlero.cloudapi.json

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

/**
 * All parameters have defaults, so an empty preset serializes cameras as [] and cameras_group_id
 * as 0.
 */
data class AddUserViewPresetRequest(
    @SerializedName("name") val name: String = "",
    /** идентификатор группы где будет создан пресет */
    @SerializedName("cameras_group_id") val cameras_group_id: Long = 0L,
    /** Массив позиций камер. Поле camera_position это номер элемента отображения в сетке */
    @SerializedName("cameras") val cameras: ArrayList<CameraPreset> = arrayListOf()
) {
    override fun toString(): String {
        return Gson().toJson(this)
    }
}
