/*
 * Request body for adding a virtual device by name, camera group and stream. Its toString renders
 * the body as JSON.
 */
package com.zenlero.cloudapi.json

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

class AddUserVirtualDeviceRequest(
    @SerializedName("device_name") val device_name: String,
    /** Параметры камеры/устройства при добавлении: идентификатор группы камер */
    @SerializedName("cameras_group_id") val cameras_group_id: Long,
    @SerializedName("stream") val stream: String,
) {
    /**
     * Builds a fresh Gson on every call.
     */
    override fun toString(): String {
        return Gson().toJson(this)
    }
}
