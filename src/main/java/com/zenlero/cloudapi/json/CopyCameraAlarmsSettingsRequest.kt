package com.zenlero.cloudapi.json

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

/**
 * Destinations serialize as a JSON array. For example, source 1 with [2, 3] copies to two cameras,
 * and an empty list gives [].
 */
data class CopyCameraAlarmsSettingsRequest(
    /** идентификатор камеры в облачном аккаунте */
    @SerializedName("source_camera_id") val source_camera_id: Long,
    /** идентификаторы камер, в которые копируются настройки */
    @SerializedName("destination_cameras_ids") val destination_cameras_ids: List<Long>,
) {
    override fun toString(): String {
        return Gson().toJson(this)
    }
}
