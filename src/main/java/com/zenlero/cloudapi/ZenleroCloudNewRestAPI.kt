package com.zenlero.cloudapi

import com.zenlero.cloudapi.json.AccessDeviceResponse
import com.zenlero.cloudapi.json.ErrorResponse
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

/**
 * Paths start with "/", so Retrofit resolves them from the host root and drops any path in
 * cloudServerNewURL. Fields are sent form-encoded in the body.
 */
interface ZenleroCloudNewRestAPI {

    /**
     * Получение реквизитов для стрима
     *
     * @param device_hwid    hardware id устройства
     * @param device_port    номер порта на устройстве
     * @param connection_count    количество соединений
     * @return json-ответ с полями server_port, server_addr, conn_id
     */
    @FormUrlEncoded
    @POST("/access/accessDevice")
    fun accessDevice(
        @Field("device_hwid") device_hwid: Long,
        @Field("device_port") device_port: Long,
        @Field("connection_count") connection_count: Long
    ): Call<AccessDeviceResponse>


    /**
     * Закрыть соединение
     *
     * @param hwid     hardware id устройства
     * @param connection_id     conn_id полученный в ответе /access/accessDevice
     */
    @FormUrlEncoded
    @POST("/access/accessDeviceClose")
    fun accessDeviceClose(
        @Field("device_hwid") hwid: Long,
        @Field("connection_id") connection_id: String
    ): Call<ErrorResponse>


}
