package com.zenlero.cloudapi.json

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

//server_port 	Порт аудио/видео сервера для соединения
//server_addr 	IP адрес аудио/видео сервера для соединения
//conn_id

class AccessDeviceResponse: ErrorResponse() {
    // Порт аудио/видео сервера для соединения
    @SerializedName("server_port")
    @Expose
    var server_port: Int = 0
        private set

    // IP адрес аудио/видео сервера для соединения
    @SerializedName("server_addr")
    @Expose
    val server_addr: String = ""

    // уникальный идентификатор соединения.
    @SerializedName("conn_id")
    @Expose
    val conn_id: String = ""
}
