/*
 * Gives each SDK kind an integer code from 0 for UNKNOWN up to 13.
 */
package com.zenlero.cloudmanager.devices

enum class SdkType(var type: Int) {
    UNKNOWN(0),
    FUN(1),
    ONVIF(2),
    WIFIKIT(3),
    HH(4),
    IPC(5),
    ZENO(6),
    RS(7),
    VIRTUAL(8),
    TUYA(9),
    CLOUD_SATEL(10),
    ARDUINO(11),
    IMOU(12),
    DAHUA(13)
}
