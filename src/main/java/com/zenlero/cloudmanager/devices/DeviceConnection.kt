package com.zenlero.cloudmanager.devices

import android.app.Activity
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
    var streamURL: String = "",
    var connectionSDKType: Int = SdkType.UNKNOWN.type
):Serializable {
    fun onPause() {}
    /** No device is built from a bare connection yet; callers keep their interface null. */
    fun getDeviceInterface(act: Activity, ip: String, port: Int, channel: Int): IDevice? = null
}
