/*
 * Wraps one Tuya device, found by id, as a battery reed switch behind ITuyaInterface. Construction
 * loads the device bean from the SDK's data instance and makes a device instance. It registers a
 * listener that writes each data-point update into the bean's dps map and passes dp "1" and dp "2"
 * to a MyersSmartReedSwitchListener. That listener is unregistered when the activity is destroyed.
 * The getters read those dps back from the same bean, two methods send notification-rule requests
 * to the cloud and log the replies, and most other interface members return fixed defaults.
 */
package com.zenlero.cloudmanager.devices

import android.app.Activity
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.tuya.smart.home.sdk.TuyaHomeSdk
import com.tuya.smart.optimus.lock.api.ITuyaLockManager
import com.tuya.smart.optimus.lock.api.ITuyaWifiLock
import com.tuya.smart.optimus.sdk.TuyaOptimusSdk
import com.tuya.smart.sdk.api.IDevListener
import com.tuya.smart.sdk.api.ITuyaDataCallback
import com.tuya.smart.sdk.api.ITuyaDevice
import com.tuya.smart.sdk.bean.DeviceBean
import com.zenlero.cloudmanager.utils.doOnDestroy
import java.util.HashMap

// Myers: gerkon
// -------------
// dp id: 1 - reed switch state  (read-only)
// dp id: 2 - battery percent value (read-only)


class DeviceMyersReedSwitch(
    val act: Activity,
    var homeId: Long,
    var id: String
) : ITuyaInterface {

    /**
     * Used as the log tag for every Log.e call in this class, including those inside the listener
     * and request callbacks.
     */
    private val TAG : String? = DeviceMyersReedSwitch::class.qualifiedName

    /**
     * Gson fills this from the rule query reply, one element per JSON object with matching id and
     * enabled fields.
     */
    data class Notification(val id: String, val enabled: Boolean)

    private val tuyaLockManager = TuyaOptimusSdk.getManager(ITuyaLockManager::class.java)
    fun getTuyaLockManager() = tuyaLockManager
    /**
     * The property initializers run in declaration order, and id is a constructor parameter, so it
     * is already set when this lock handle is fetched.
     */
    private val tuyaLockDevice = tuyaLockManager.getWifiLock(id)
    fun getTuyaLockDevice() = tuyaLockDevice
    fun getDeviceBean() = deviceBean
    fun setDeviceBean(deviceBean: DeviceBean?) { this.deviceBean = deviceBean }
    fun getDeviceInstance() = deviceInstance
    fun setDeviceInstance(deviceInstance: ITuyaDevice?) { this.deviceInstance = deviceInstance }
    fun getTuyaListener() = tuyaListener
    fun setTuyaListener(tuyaListener: ITuyaInterface.ITuyaSettingsListener?) { this.tuyaListener = tuyaListener }
    fun getMyersSmartReedSwitchListener() = myersSmartReedSwitchListener
    fun setMyersSmartReedSwitchListener(myersSmartReedSwitchListener: MyersSmartReedSwitchListener?) { this.myersSmartReedSwitchListener = myersSmartReedSwitchListener }
    fun getNotificationStatus() = notificationStatus
    fun setNotificationStatus(notificationStatus: Array<Notification>?) { this.notificationStatus = notificationStatus }

    /**
     * These initializers must stay above the init block, because Kotlin runs initializers and init
     * blocks top to bottom and would otherwise reset the values init assigns back to null.
     */
    private var deviceBean: DeviceBean? = null
    private var deviceInstance: ITuyaDevice? = null
    private var tuyaListener: ITuyaInterface.ITuyaSettingsListener? = null
    private var myersSmartReedSwitchListener : MyersSmartReedSwitchListener? = null
    private var notificationStatus : Array<Notification>? = null

    /**
     * Gets callbacks only after init registers it, and only until the activity's destroy hook
     * unregisters it.
     */
    private val tuyaDeviceListener = object : IDevListener {
        override fun onDpUpdate(devId: String?, dpStr: String?) {
            Log.e(TAG, "onDpUpdate " + devId + " " + dpStr)
            deviceBean?.apply {
                // The payload is read as a JSON object keyed by dp id strings, for example
                // {"1":true} or {"2":85}.
                Gson().fromJson<Map<String, Any>>(dpStr ?: "", object : TypeToken<Map<String, Any>>() {}.type)
                        .apply {
                            // Every key is written into dps, even ones with no callback below, so
                            // the getters see the latest values.
                            forEach {
                                // Gson parses numbers as Double; store them as Int
                                (if (it.value is Double) (it.value as Double).toInt() else (it.value))
                                        .let { value ->
                                            dps[it.key] = value
                                            Log.e(TAG, "onDpUpdate $it.key $it")
                                            // For {"2":85}, Gson yields 85.0, which is stored as
                                            // 85 and sent as onBatteryChanged(85). For {"1":true},
                                            // this calls onRelayChanged(1, true) with the raw
                                            // value. Keys other than "1" and "2" fire no callback.
                                            when (it.key) {
                                                "1" -> myersSmartReedSwitchListener?.onRelayChanged(it.key.toInt(), it.value as Boolean)
                                                "2" -> myersSmartReedSwitchListener?.onBatteryChanged(value as? Int ?: 0)
                                            }
                                        }
                            }
                        }
            }
        }

        /**
         * Device status update callback
         *
         * @param devId The device's ID
         * @param online Whether the device is online or not
         */
        override fun onStatusChanged(devId: String?, online: Boolean) {
            Log.e(TAG, "onStatusChanged " + devId + " " + online)
        }
        /**
         * Device removal callback
         *
         * @param devId The device's ID
         */
        override fun onRemoved(devId: String?) {
            Log.e(TAG, "onRemoved " + devId)
        }
        /**
         * Device info update callback
         *
         * @param devId The device's ID
         */
        override fun onDevInfoUpdate(devId: String?) {
            Log.e(TAG, "onDevInfoUpdate " + devId)
        }
        /**
         * Network status change callback
         *
         * @param devId The device's ID
         * @param status Whether there is a network or not
         */
        override fun onNetworkStatusChanged(devId: String?, status: Boolean) {
            Log.e(TAG, "onNetworkStatusChanged " + devId + " " + status)
        }
    }

    init {
        deviceInstance?.unRegisterDevListener()
        // The bean comes from the SDK's cached data for this id, and its devId is then used to
        // create the device instance that sends the callbacks.
        deviceBean = TuyaHomeSdk.getDataInstance().getDeviceBean(id)
        deviceInstance = TuyaHomeSdk.newDeviceInstance(deviceBean?.devId)
        deviceInstance?.registerDevListener(tuyaDeviceListener)
        // Ties the listener's lifetime to act, so updates stop reaching this object once the
        // activity is destroyed.
        act.doOnDestroy { deviceInstance?.unRegisterDevListener() }

        Log.e(TAG, "dps = " + deviceBean?.dps + " dpName = " + deviceBean?.dpName)
    }

    /**
     * Every method has an empty default body, so an implementer overrides only the events it
     * needs.
     */
    interface MyersSmartReedSwitchListener {
        // Reed switch & Battery support
        fun onRelayChanged(index: Int, state: Boolean) {}
        fun onBatteryChanged(percent: Int) {}

        // Errors
        fun onError(error: String, msg: String) {}
    }

    /**
     * The cloud reply is read as a JSON list of Notification and each entry's id and enabled flag
     * is logged; the result is not returned to the caller.
     */
    fun getNotificationStatus(devId: String, notificationId: String) {
        val params = HashMap<String, Any>()
        params["devId"] = devId

        TuyaHomeSdk.getRequestInstance().requestWithApiName("tuya.m.linkage.rule.product.query", "1.0", params, String::class.java, object : ITuyaDataCallback<String> {
            override fun onSuccess(result: String?) {
                val listType = object : TypeToken<List<Notification>>() {}.type
                val notifications: List<Notification> = Gson().fromJson<List<Notification>>(result, listType)
                notifications.forEach { Log.e(TAG, "getNotificationStatus.onSuccess() " + it.id + " " + it.enabled) }
            }

            override fun onError(errorCode: String?, errorMessage: String?) {
                Log.e(TAG, "getNotificationStatus.onError() " + errorCode + ", " + errorMessage)
            }
        })
    }

    /**
     * The rule id goes under ruleIds and the flag under disabled. The reply or the error is only
     * logged.
     */
    fun setNotificationStatus(devId: String, notificationId: String, disabled: Boolean) {
        val params = HashMap<String, Any>()
        params["devId"] = devId
        params["disabled"] = disabled // true or false, important!!!
        params["ruleIds"] = notificationId

        TuyaHomeSdk.getRequestInstance().requestWithApiName("tuya.m.linkage.dev.warn.set", "1.0", params, String::class.java, object : ITuyaDataCallback<String> {
            override fun onSuccess(result: String?) {
                Log.e(TAG, "gerkon.onSuccess() " + result)
            }

            override fun onError(errorCode: String?, errorMessage: String?) {
                Log.e(TAG, "gerkon.onError() " + errorCode + ", " + errorMessage)
            }
        })
    }

    /**
     * Reads the dp "1" value the listener keeps current. It returns false when the bean, its dps
     * or the key is missing.
     */
    fun getSwitchState() : Boolean {
        return deviceBean?.dps?.get("1") as Boolean? ?: false
    }

    override fun getBatteryLevel(): Int {
        // Reads dp "2", which onDpUpdate stores as an Int after converting Gson's Double. It
        // returns 0 when the bean, dps or key is missing.
        return deviceBean?.dps?.get("2") as Int? ?: 0
    }

    /**
     * Writes the same field that setTuyaListener writes.
     */
    override fun setITuyaSettingsListener(listener: ITuyaInterface.ITuyaSettingsListener?) {
        tuyaListener = listener
    }

    /**
     * Fixed to BATTERY, which matches isBatteryDevice returning true.
     */
    override fun getSupplyType(): ITuyaInterface.SupplyType {
        return ITuyaInterface.SupplyType.BATTERY
    }
    /**
     * The device exposes only the reed state and battery dps. The SD card, motion, PIR, humanoid
     * filtering, LED and battery-alarm members therefore return UNKNOWN, zeros or false, or do
     * nothing.
     */
    override fun getSDCardState(): ITuyaInterface.SDCardStatus {
        return ITuyaInterface.SDCardStatus.UNKNOWN
    }
    override fun getSDCardSpace(): ITuyaInterface.SDCardSpace {
        return ITuyaInterface.SDCardSpace(0, 0, 0)
    }
    override fun isSupportMotion(): Boolean {
        return false
    }
    override fun enableMotion(state: Boolean) {}
    override fun getMotionSens(): Int {
        return 0
    }
    override fun setMotionSens(level: Int) {}
    override fun getMotionState(): Boolean {
        return false
    }

    override fun isSupportPIR(): Boolean {
        return false
    }
    override fun enablePIR(state: Boolean) {}
    override fun getPIRSens(): Int {
        return 0
    }
    override fun setPIRSens(level: Int) {}
    override fun getPIRState(): Boolean {
        return false
    }

    override fun isSupportHumanoidFiltering(): Boolean {
        return false
    }
    override fun getHumanoidFiltering(): Boolean {
        return false
    }
    override fun setHumanoidFiltering(state: Boolean) {}

    override fun isSupportLEDIndicator(): Boolean {
        return false
    }
    override fun getLEDIndicator(): Boolean {
        return false
    }
    override fun setLEDIndicator(state: Boolean) {}

    override fun setBatteryAlarmLevel(level: Int) {}
    override fun getBatteryAlarmLevel(): Int {
        return 0
    }

    /**
     * Fixed to true for this device type, the same as getSupplyType.
     */
    override fun isBatteryDevice(): Boolean { return true }

    override fun formatSDCard() {}

    /**
     * The reed switch only reports its state, so opening a door does nothing here.
     */
    override fun openDoor() {}

    /**
     * The given listener is not stored; battery changes are reported through
     * MyersSmartReedSwitchListener.onBatteryChanged.
     */
    override fun setBatteryListener(batteryListener: ITuyaInterface.BatteryListener) {}
}
