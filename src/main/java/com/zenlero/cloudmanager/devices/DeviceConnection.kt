package com.zenlero.cloudmanager.devices

import java.io.Serializable

/**
 * vssDeviceID uses -1 as its default, the other IDs 0. Serializable lets it travel in a Bundle or
 * Intent.
 */
data class DeviceConnection (
    var funsdkID: Long = 0,
    var deviceIDRS: Long = 0,
    var vssDeviceID: Int = -1,
    //RTSP
    var streamURL: String = ""
):Serializable
