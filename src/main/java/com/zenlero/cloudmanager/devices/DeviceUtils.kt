/*
 * Translates stored integer codes into SdkType values, reports which types count as supported and
 * gives each type's default port.
 */
package com.zenlero.cloudmanager.devices

/**
 * Codes 0 through 13 map in order; any other value, including negatives, yields UNKNOWN, the same
 * as 0.
 */
fun getSdkTypeFromInt(sdkType: Int): SdkType {
    return when (sdkType) {
        0 -> SdkType.UNKNOWN
        1 -> SdkType.FUN
        2 -> SdkType.ONVIF
        3 -> SdkType.WIFIKIT
        4 -> SdkType.HH
        5 -> SdkType.IPC
        6 -> SdkType.ZENO
        7 -> SdkType.RS
        8 -> SdkType.VIRTUAL
        9 -> SdkType.TUYA
        10 -> SdkType.CLOUD_SATEL
        11 -> SdkType.ARDUINO
        12 -> SdkType.IMOU
        13 -> SdkType.DAHUA
        else -> SdkType.UNKNOWN
    }
}

/**
 * Only FUN, ZENO, RS and TUYA return true.
 */
fun isSupportedSdk(sdkType: SdkType): Boolean {
    return when (sdkType) {
        SdkType.FUN, SdkType.ZENO, SdkType.RS, SdkType.TUYA -> true
        else -> false
    }
}

/**
 * UNKNOWN shares FUN's port, and every type without a branch, TUYA included, gets 0.
 */
fun getSdkDefaultPort(sdkType: SdkType): Int {
    return when (sdkType) {
        SdkType.UNKNOWN, SdkType.FUN -> 34567
        SdkType.WIFIKIT -> 80
        SdkType.ZENO -> 8000
        SdkType.RS -> 9988
        else -> 0
    }
}
