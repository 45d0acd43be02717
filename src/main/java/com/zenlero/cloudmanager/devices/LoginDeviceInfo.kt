/*
 * Carries one mutable channel count and gets data-class equality and copy.
 */
package com.zenlero.cloudmanager.devices

data class LoginDeviceInfo(
    var channels: Int
)
