package com.zenlero.cloudmanager.devices

/**
 * Marks a screen that shows a device's picture. There a FUN device whose direct login fails
 * logs in again through the cloud (connection type 4), see DeviceFUN.
 */
interface DeviceScreenActivity
