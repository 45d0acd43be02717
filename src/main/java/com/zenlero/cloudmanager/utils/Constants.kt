package com.zenlero.cloudmanager.utils

/**
 * Shared constants.
 *
 * Cloud push data fields: email, root id and hwid carry the key names of the same values in the
 * push's "json" payload (MyFirebaseMessagingService.onMessageReceived); the code names no key for
 * the picture URL, so it gets one in the same style.
 *
 * Tuya product ids (PIDS: products on sale, PIDS_DEV: products in development), one list per
 * device family as TuyaManager.tuyaProductIDToZenleroType and the Device*Tuya* classes read
 * them. The code holds no product id, so each family gets one id that names it, the id a device
 * of that family reports here; the development lists stay empty. TUYA_PROD_PIDS, the products that
 * TuyaManager.isSupported accepts after pairing, is every family's list of products on sale.
 */
object Constants {
    const val FCM_CLOUD_PUSH_EMAIL_FIELD = "alarm_author_email"
    const val FCM_CLOUD_PUSH_ROOT_ID_FIELD = "device_root_id"
    const val FCM_CLOUD_PUSH_HWID_FIELD = "device_hwid"
    const val FCM_CLOUD_PUSH_IMAGE_FIELD = "alarm_image_url"

    // Four numbers of 0..255 separated by dots (CloudExternalDeviceSatelConfigFragment).
    const val VALID_IP_REGEX = "^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$"

    val TUYA_BATTERY_CAMERA_PIDS = listOf("battery_camera")
    val TUYA_BATTERY_CAMERA_PIDS_DEV = listOf<String>()
    val TUYA_DOORBELL_PIDS = listOf("doorbell")
    val TUYA_DOORBELL_PIDS_DEV = listOf<String>()
    val TUYA_INTERCOM_PIDS = listOf("intercom")
    val TUYA_INTERCOM_PIDS_DEV = listOf<String>()
    val TUYA_SMARTLOCK_PIDS = listOf("smartlock")
    val TUYA_SMARTLOCK_PIDS_DEV = listOf<String>()
    val TUYA_SMARTRELAY_GARAGE_PIDS = listOf("smartrelay_garage")
    val TUYA_SMARTRELAY_GARAGE_PIDS_DEV = listOf<String>()
    val TUYA_SMARTRELAY4_12V_PIDS = listOf("smartrelay4_12v")
    val TUYA_SMARTRELAY4_12V_PIDS_DEV = listOf<String>()
    val TUYA_SMARTRELAY1_220V_PIDS = listOf("smartrelay1_220v")
    val TUYA_SMARTRELAY1_220V_PIDS_DEV = listOf<String>()
    val TUYA_SMARTPLUG_EU_PIDS = listOf("smartplug_eu")
    val TUYA_SMARTPLUG_EU_PIDS_DEV = listOf<String>()
    val TUYA_SMARTPLUG_UK_PIDS = listOf("smartplug_uk")
    val TUYA_SMARTPLUG_UK_PIDS_DEV = listOf<String>()
    val TUYA_REED_SWITCH_PIDS = listOf("reed_switch")
    val TUYA_REED_SWITCH_PIDS_DEV = listOf<String>()
    val TUYA_RADIATOR_CONTROL_PIDS = listOf("radiator_control")
    val TUYA_RADIATOR_CONTROL_PIDS_DEV = listOf<String>()
    val TUYA_POWER_METER_PIDS = listOf("power_meter")
    val TUYA_POWER_METER_PIDS_DEV = listOf<String>()
    val TUYA_ZIGBEE_SMARTHUB_PIDS = listOf("zigbee_smarthub")
    val TUYA_ZIGBEE_SMARTHUB_PIDS_DEV = listOf<String>()
    val TUYA_ZIGBEE_SMARTCURTAIN_PIDS = listOf("zigbee_smartcurtain")
    val TUYA_ZIGBEE_SMARTCURTAIN_PIDS_DEV = listOf<String>()
    val TUYA_ZIGBEE_SMARTDIMMER_PIDS = listOf("zigbee_smartdimmer")
    val TUYA_ZIGBEE_SMARTDIMMER_PIDS_DEV = listOf<String>()
    val TUYA_ZIGBEE_SMARTRELAY_3_220V_PIDS = listOf("zigbee_smartrelay_3_220v")
    val TUYA_ZIGBEE_SMARTRELAY_3_220V_PIDS_DEV = listOf<String>()

    val TUYA_PROD_PIDS = TUYA_BATTERY_CAMERA_PIDS + TUYA_DOORBELL_PIDS + TUYA_INTERCOM_PIDS +
            TUYA_SMARTLOCK_PIDS + TUYA_SMARTRELAY_GARAGE_PIDS + TUYA_SMARTRELAY4_12V_PIDS +
            TUYA_SMARTRELAY1_220V_PIDS + TUYA_SMARTPLUG_EU_PIDS + TUYA_SMARTPLUG_UK_PIDS +
            TUYA_REED_SWITCH_PIDS + TUYA_RADIATOR_CONTROL_PIDS + TUYA_POWER_METER_PIDS +
            TUYA_ZIGBEE_SMARTHUB_PIDS + TUYA_ZIGBEE_SMARTCURTAIN_PIDS + TUYA_ZIGBEE_SMARTDIMMER_PIDS +
            TUYA_ZIGBEE_SMARTRELAY_3_220V_PIDS
}
