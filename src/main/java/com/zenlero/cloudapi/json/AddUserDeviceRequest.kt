package com.zenlero.cloudapi.json

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

/**
 * Every property is required and non-null, so each key always appears in the serialized body.
 */
data class AddUserDeviceRequest(
    /** Дополнительные данные необходимые для устройства которое использует технологию HWID */
    @SerializedName("device_hwid") val device_hwid: Long,
    @SerializedName("device_login") val device_login: String,
    @SerializedName("device_password") val device_password: String,
    @SerializedName("device_name") val device_name: String,
    /** Уникальный ID устройства */
    @SerializedName("device_udid") val device_udid: Int,
    /** Тип устройства. Тип устройства определяет, что за камера/видео-сервер добавляется в облако.*/
    @SerializedName("device_type") val device_type: Int,
    /** Количество каналов в IP-устройстве (количество IP-камер) */
    @SerializedName("device_channels") val device_channels: Int,
    @SerializedName("cameras_group_id") val cameras_group_id: Long,
    @SerializedName("device_tzname") val device_tzname: String,
) {
    /**
     * Prints the JSON body, device_password included, instead of the data-class form. A new Gson
     * is built on each call.
     */
    override fun toString(): String {
        return Gson().toJson(this)
    }
}
