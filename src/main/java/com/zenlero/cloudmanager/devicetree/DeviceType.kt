package com.zenlero.cloudmanager.devicetree

/**
 * The kind of a device, stored as type in DeviceItem.deviceType and sent to the cloud as
 * device_type. 0 is also what an unset deviceType holds. IPCAM 1 and DVR 2 are the type numbers
 * of the device QR codes (AddDeviceQRActivity); the rest are numbered in turn.
 */
enum class DeviceType(var type: Int) {
    UNKNOWN(0),
    IPCAM(1),
    DVR(2),
    INTERCOM(3),
    TERMINAL(4),
    SATEL(5),
    BATTERY_CAM(6),
    DOORBELL(7),
    SMART_LOCK(8),
    SMARTPLUG_EU(9),
    SMARTPLUG_UK(10),
    SMART_RELAY12V(11),
    SMART_RELAY12V_2X2(12),
    SMART_SWITCH220V(13),
    GARAGE_RELAY(14),
    SMART_REED_SWITCH(15),
    SMART_RADIATOR_CONTROL(16),
    SMART_POWER_METER(17),
    ZIGBEE_SMART_HUB(18),
    ZIGBEE_SMART_CURTAIN(19),
    ZIGBEE_SMART_DIMMER(20),
    ZIGBEE_SMART_RELAY_220V(21);

    companion object {
        /**
         * Null when no constant has this type.
         */
        fun getByValue(value: Int): DeviceType? = values().firstOrNull { it.type == value }
    }
}
