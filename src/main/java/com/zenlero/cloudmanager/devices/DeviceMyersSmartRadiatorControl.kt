/*
 * Wraps one Tuya device, looked up by id, for an Android screen. It reads data point values from a
 * cached DeviceBean, writes new values by publishing JSON through the Wi-Fi lock interface, and
 * lists, adds, updates and deletes cloud timers for the device. Construction loads the bean from
 * the home SDK data cache and registers a device listener whose onDpUpdate merges pushed values
 * into the bean's dps map, so the getters see later changes; the activity's destroy unregisters
 * it. Results of writes, renames and timer calls arrive asynchronously through the optional
 * Listener, with failures sent to its onError. Many ITuyaInterface members here are empty or
 * return fixed values.
 */
package com.zenlero.cloudmanager.devices

import android.app.Activity
import android.util.Log

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.zenlero.cloudmanager.utils.Constants
import com.tuya.smart.android.device.builder.TuyaTimerBuilder
import com.tuya.smart.android.device.enums.TimerDeviceTypeEnum
import com.tuya.smart.home.sdk.TuyaHomeSdk
import com.tuya.smart.home.sdk.constant.TimerUpdateEnum
import com.tuya.smart.optimus.lock.api.ITuyaLockManager
import com.tuya.smart.optimus.lock.api.ITuyaWifiLock
import com.tuya.smart.optimus.sdk.TuyaOptimusSdk
import com.tuya.smart.sdk.api.IDevListener
import com.tuya.smart.sdk.api.IResultCallback
import com.tuya.smart.sdk.api.ITuyaDataCallback
import com.tuya.smart.sdk.api.ITuyaDevice
import com.tuya.smart.sdk.bean.DeviceBean
import com.tuya.smart.sdk.bean.Timer
import com.tuya.smart.sdk.bean.TimerTask

import com.zenlero.cloudmanager.utils.doOnDestroy
import kotlin.random.Random

/**
 * The id is used three ways: to look up the bean in the data cache, to get the Wi-Fi lock used for
 * every publish, and as the device id and task-name prefix for timers.
 */
class DeviceMyersSmartRadiatorControl(val act: Activity, var homeId: Long, var id: String) : ITuyaInterface {
    /**
     * Receives asynchronous results; while it is null, results are only logged.
     */
    var listener: Listener? = null
        set(value) {
            field = value
        }
    var tuyaListener: ITuyaInterface.ITuyaSettingsListener? = null
        set(value) {
            field = value
        }
    private val TAG = DeviceMyersSmartRadiatorControl::class.qualifiedName
    /**
     * Snapshot whose dps map backs every getter; if the cache has no bean for id it stays null and
     * the getters return their defaults.
     */
    var deviceBean: DeviceBean? = null
    var deviceInstance : ITuyaDevice? = null
    /**
     * Keeps deviceBean current: the device pushes changed data points here as a JSON object of dp
     * id to value.
     */
    private val tuyaDeviceListener = object : IDevListener {
        override fun onDpUpdate(devId: String?, dpStr: String?) {
            Log.e(TAG, "onDpUpdate $devId $dpStr")
            deviceBean?.let {
                val dataValues : Map<String, Any?> = Gson().fromJson(dpStr ?: "", DpValuesType().type)
                dataValues.entries.forEach { entry ->
                    // Gson parses JSON numbers as Double; store them as Int
                    val value = if (entry.value is Double) (entry.value as Double).toInt() else entry.value
                    // Writing into the bean's own dps map is what lets the getters reflect the
                    // push, e.g. {"1":true} makes getSwitchState() return true and {"38":"manual"}
                    // makes getPowerOnState() return MANUAL.
                    it.dps[entry.key] = value
                    Log.e(TAG, "onDpUpdate ${entry.key} ${entry.value}")
                    when (entry.key) {
                    }
                }
            }
        }

        override fun onStatusChanged(devId: String?, online: Boolean) {
            Log.e(TAG, "onStatusChanged $devId $online")
        }

        override fun onRemoved(devId: String?) {
            Log.e(TAG, "onRemoved $devId")
        }

        override fun onDevInfoUpdate(devId: String?) {
            Log.e(TAG, "onDevInfoUpdate $devId")
        }

        override fun onNetworkStatusChanged(devId: String?, status: Boolean) {
            Log.e(TAG, "onNetworkStatusChanged $devId $status")
        }
    }
    /**
     * Gson needs these subclasses to keep the generic map type, which erasure would otherwise
     * drop.
     */
    private class DpValuesType : TypeToken<Map<String, Any?>>() {}
    private class DpsMapType : TypeToken<HashMap<String, Any?>>() {}
    /**
     * In the shown code the lock device only serves as the channel for publishDps writes.
     */
    val tuyaLockManager: ITuyaLockManager = TuyaOptimusSdk.getManager(ITuyaLockManager::class.java)
    val tuyaLockDevice: ITuyaWifiLock = tuyaLockManager.getWifiLock(id)

    /**
     * toString returns the device string, so string templates such as the one in setPowerOnState
     * send "auto", "manual", "off" or "on".
     */
    enum class RadiatorMode(val mode: String) {
        SCHEDULE("auto"),
        MANUAL("manual"),
        OFF("off"),
        HEAT_MAX("on");

        override fun toString(): String {
            return mode
        }

        companion object {
            /**
             * Any unmatched value, including the empty string for a missing dp 38, falls back to
             * OFF.
             */
            fun fromString(value: String): RadiatorMode {
                for (mode in values()) {
                    if (mode.mode == value) {
                        return mode
                    }
                }
                return OFF
            }
        }
    }

    init {
        deviceInstance?.unRegisterDevListener()
        // The bean must be loaded before the device instance, because the instance is created from
        // the bean's devId.
        deviceBean = TuyaHomeSdk.getDataInstance().getDeviceBean(this.id)
        deviceInstance = TuyaHomeSdk.newDeviceInstance(deviceBean?.devId)
        deviceInstance?.registerDevListener(tuyaDeviceListener)
        // Ties unregistering to the activity's lifetime, so the listener is not left attached
        // after the screen is gone.
        act.doOnDestroy { deviceInstance?.unRegisterDevListener() }
        Log.e(TAG, "dps = ${deviceBean?.dps} dpName = ${deviceBean?.dpName}")
    }

    fun getPowerOnState(): RadiatorMode {
        // Data point 38 holds the mode as a string; a missing value becomes "" and so OFF.
        var mode = deviceBean?.dps?.get("38") as String? ?: ""
        return RadiatorMode.fromString(mode)
    }

    fun setPowerOnState(state: RadiatorMode) {
        // Sends e.g. {"38":"manual"}; success does not touch the bean, which changes only when the
        // device echoes the value through onDpUpdate.
        tuyaLockDevice.publishDps("{\"38\":\"$state\"}", object : IResultCallback {
            override fun onError(code: String?, error: String?) {
                listener?.onError(code ?: "", error ?: "")
                Log.e(TAG, "setPowerOnState error($code, $error)")
            }

            override fun onSuccess() {
                Log.e(TAG, "setPowerOnState success")
            }
        })
    }

    fun getSwitchName(index: Int): String {
        // dpName is keyed by the dp id as a string; an unnamed index gives an empty string.
        return deviceBean?.dpName?.get(index.toString()) ?: ""
    }

    /**
     * Renames a data point through a cloud API call, passing the device id as both devId and gwId;
     * on success the Listener gets the index and new name.
     */
    fun setSwitchName(index: Int, name: String) {
        val params = HashMap<String, Any>()
        params["devId"] = deviceBean?.devId ?: ""
        params["gwId"] = deviceBean?.devId ?: ""
        params["dpId"] = index.toString()
        params["name"] = name
        TuyaHomeSdk.getRequestInstance().requestWithApiName("s.m.dev.dp.name.update", "1.0", params, String::class.java, object : ITuyaDataCallback<String> {
            override fun onSuccess(result: String?) {
                Log.e(TAG, "requestWithApiName.onSuccess() $result")
                listener?.onRelayNameChanged(index, name)
            }

            override fun onError(errorCode: String?, errorMessage: String?) {
                Log.e(TAG, "requestWithApiName.onError() $errorCode, $errorMessage")
                listener?.onError(errorCode ?: "", errorMessage ?: "")
            }
        })
    }

    fun getSwitchState(): Boolean {
        // Data point 1 holds a Boolean; missing gives false, and a stored value of another type
        // makes the cast throw.
        return deviceBean?.dps?.get("1") as Boolean? ?: false
    }

    fun toggleSwitch(state: Boolean) {
        tuyaLockDevice.publishDps("{\"1\":$state}", object : IResultCallback {
            override fun onError(code: String?, error: String?) {
                listener?.onError(code ?: "", error ?: "")
                Log.e(TAG, "toggleSwitch error($code, $error)")
            }

            override fun onSuccess() {
                Log.e(TAG, "toggleSwitch success")
            }
        })
    }

    /**
     * Builds the JSON key from the index, e.g. i = 2 and state = true sends {"2":true}.
     */
    fun toggleSwitch(i: Int, state: Boolean) {
        tuyaLockDevice.publishDps("{\"$i\":$state}", object : IResultCallback {
            override fun onError(code: String?, error: String?) {
                listener?.onError(code ?: "", error ?: "")
                Log.e(TAG, "toggleSwitch error($code, $error)")
            }

            override fun onSuccess() {
                Log.e(TAG, "toggleSwitch success")
            }
        })
    }

    fun getIntDpsValue(i: Int): Int {
        // Values merged by onDpUpdate are stored as Int, so this cast matches them; a missing
        // value gives 0.
        return deviceBean?.dps?.get(i.toString()) as Int? ?: 0
    }

    fun getBoolDpsValue(i: Int): Boolean {
        return deviceBean?.dps?.get(i.toString()) as Boolean? ?: false
    }

    /**
     * The second argument is sent as a bare JSON number under key i, e.g. (5, 30) sends {"5":30}.
     */
    fun setIntDpsValue(i: Int, time: Int) {
        tuyaLockDevice.publishDps("{\"$i\":$time}", object : IResultCallback {
            override fun onError(code: String?, error: String?) {
                listener?.onError(code ?: "", error ?: "")
                Log.e(TAG, "setIntDpsValue error($code, $error)")
            }

            override fun onSuccess() {
                Log.e(TAG, "setIntDpsValue success")
            }
        })
    }

    fun getPowerOffDps(): Boolean {
        // Data point 46 holds a Boolean, false when missing; setPowerOffDps writes the same key.
        return deviceBean?.dps?.get("46") as Boolean? ?: false
    }

    fun setPowerOffDps(enabled: Boolean) {
        tuyaLockDevice.publishDps("{\"46\":$enabled}", object : IResultCallback {
            override fun onError(code: String?, error: String?) {
                listener?.onError(code ?: "", error ?: "")
                Log.e(TAG, "setPowerOffDps error($code, $error)")
            }

            override fun onSuccess() {
                Log.e(TAG, "setPowerOffDps success")
            }
        })
    }

    override fun setITuyaSettingsListener(listener: ITuyaInterface.ITuyaSettingsListener?) {
        tuyaListener = listener
    }

    override fun getSupplyType(): ITuyaInterface.SupplyType {
        // Data point 146 is read as a numeric string: missing gives 0 and BATTERY, "1" gives
        // CHARGING, any other number NO_SUPPLY, and a non-numeric string makes toInt throw.
        val supplyType = deviceBean?.dps?.get("146") as String?
        return when (supplyType?.toInt() ?: 0) {
            0 -> ITuyaInterface.SupplyType.BATTERY
            1 -> ITuyaInterface.SupplyType.CHARGING
            else -> ITuyaInterface.SupplyType.NO_SUPPLY
        }
    }

    override fun enableMotion(state: Boolean) {
    }

    override fun enablePIR(state: Boolean) {
    }

    override fun formatSDCard() {
    }

    override fun getBatteryAlarmLevel(): Int {
        return 0
    }

    override fun getBatteryLevel(): Int {
        // Data point 11 holds a level word mapped to a rough percentage; a missing value defaults
        // to "poweroff" and so 0.
        val battery = deviceBean?.dps?.get("11") as String? ?: "poweroff"
        return when (battery) {
            "high" -> 100
            "medium" -> 66
            "low" -> 33
            else -> 0
        }
    }

    override fun getHumanoidFiltering(): Boolean {
        return false
    }

    override fun getLEDIndicator(): Boolean {
        return false
    }

    override fun getMotionSens(): Int {
        return 0
    }

    override fun getMotionState(): Boolean {
        return false
    }

    override fun getPIRSens(): Int {
        return 0
    }

    override fun getPIRState(): Boolean {
        return false
    }

    fun getRelayCountByPID() : Int {
        // Fetches the bean again from the cache by device id and only reads its product id.
        val deviceBean = TuyaHomeSdk.getDataInstance().getDeviceBean(deviceBean?.devId)
        val pid = deviceBean?.productId
        val supported4RelayPIDs = Constants.TUYA_SMARTRELAY4_12V_PIDS_DEV + Constants.TUYA_SMARTRELAY4_12V_PIDS
        // A product id found in either Constants list means 4; anything else, including a null id,
        // gives 0.
        if (supported4RelayPIDs.contains(pid)) {
            return 4
        }
        return 0
    }

    override fun getSDCardState(): ITuyaInterface.SDCardStatus {
        return ITuyaInterface.SDCardStatus.UNKNOWN
    }

    override fun getSDCardSpace(): ITuyaInterface.SDCardSpace {
        return ITuyaInterface.SDCardSpace(0, 0, 0)
    }

    override fun isBatteryDevice(): Boolean {
        return false
    }

    override fun isSupportHumanoidFiltering(): Boolean {
        return false
    }

    override fun isSupportLEDIndicator(): Boolean {
        return false
    }

    override fun isSupportMotion(): Boolean {
        return false
    }

    override fun isSupportPIR(): Boolean {
        return false
    }

    override fun openDoor() {
    }

    override fun setBatteryAlarmLevel(level: Int) {
    }

    override fun setBatteryListener(batteryListener: ITuyaInterface.BatteryListener) {
    }

    override fun setHumanoidFiltering(state: Boolean) {
    }

    override fun setLEDIndicator(state: Boolean) {
    }

    override fun setMotionSens(level: Int) {
    }

    override fun setPIRSens(level: Int) {
    }

    fun getTimerTask(switchNumber : Int) {
        // Timers are grouped under a task name built from the device id and a number, e.g. id
        // "abc" with 2 gives "abc_switch2"; addTimerTask names its timers the same way from the dp
        // id.
        TuyaHomeSdk.getTimerInstance().getTimerList(id+"_switch${switchNumber}", id, TimerDeviceTypeEnum.DEVICE, object : ITuyaDataCallback<TimerTask> {
            override fun onSuccess(result: TimerTask?) {
                Log.e(TAG, "getTimerList onSuccess $result")
                // A null result or timer list still reaches the Listener, as an empty list.
                val task = ArrayList<Timer>()
                result?.timerList?.let { list ->
                    list.forEach {
                        task.add(it)
                        Log.e(TAG, "$it ${it.date} ${it.dpId} ${it.isAppPush} ${it.isOpen} ${it.loops} ${it.remark} ${it.status} ${it.time} ${it.timerId} ${it.value}")
                    }
                }
                listener?.onRelayTaskReceived(task)
            }

            override fun onError(errorCode: String?, errorMessage: String?) {
                listener?.onError(errorCode ?: "", errorMessage ?: "")
                Log.e(TAG, "timerTask onSuccess $errorCode $errorMessage")
            }
        })
    }

    fun addTimerTask(task: Timer) {
        // task.value must be a JSON object of dp values; its first key names the timer's task,
        // e.g. {"1":true} gives "<id>_switch1", while an empty object makes first() throw.
        val actions = Gson().fromJson<HashMap<String, Any?>>(task.value, DpsMapType().type).keys
        val dpid = actions.first()
        // The action string wraps the dps object and time, e.g. value {"1":true} and time T give
        // {"dps":{"1":true},"time":"T"}.
        val taskValue = "{\"dps\":${task.value},\"time\":\"${task.time}\"}"
        Log.e(TAG, "addTimerTask HEEEERE$taskValue")
        // The timer id is picked on the client at random and copied into task.timerId only after
        // the cloud accepts it.
        val newTimerId = Random.nextLong()
        val timer = TuyaTimerBuilder.Builder()
            .timerId(newTimerId)
            .taskName(id+"_switch${dpid}")
            .devId(id)
            .deviceType(TimerDeviceTypeEnum.DEVICE)
            .actions(taskValue)
            .loops(task.loops)
            .aliasName(task.remark)
            .status(1)
            .appPush(task.isAppPush)
            .build()
        TuyaHomeSdk.getTimerInstance().addTimer(timer, object : IResultCallback {
            override fun onError(code: String?, msg: String?) {
                Log.e(TAG, "addTimer onError $code $msg")
                listener?.onError(code ?: "", msg ?: "")
            }

            override fun onSuccess() {
                task.timerId = newTimerId.toString()
                listener?.onRelayTaskAdded(task)
                Log.e(TAG, "addTimer success")
            }
        })
    }

    fun removeTimerTask(task: Timer) {
        // Deletes by the task's timerId, passed as a one-item list; the Listener gets the same
        // Timer back on success.
        TuyaHomeSdk.getTimerInstance().updateTimerStatus(id, TimerDeviceTypeEnum.DEVICE, arrayListOf(task.timerId), TimerUpdateEnum.DELETE, object : IResultCallback {
            override fun onError(code: String?, msg: String?) {
                Log.e(TAG, "updateTimerStatus.DELETE onError $code $msg")
                listener?.onError(code ?: "", msg ?: "")
            }

            override fun onSuccess() {
                Log.e(TAG, "updateTimerStatus.DELETE onSuccess ")
                listener?.onRelayTaskRemoved(task)
            }
        })
    }

    fun updateTimerTask(task: Timer) {
        // Uses the same action format as addTimerTask.
        val taskValue = "{\"dps\":${task.value},\"time\":\"${task.time}\"}"
        Log.e(TAG, "updateTimerTask HEEEERE$taskValue")
        // Unlike addTimerTask, this keeps the task's own status and sets no task name; timerId
        // must parse as a Long or toLong throws.
        val timer = TuyaTimerBuilder.Builder()
            .devId(id)
            .timerId(task.timerId.toLong())
            .deviceType(TimerDeviceTypeEnum.DEVICE)
            .actions(taskValue)
            .loops(task.loops)
            .aliasName(task.remark)
            .status(task.status)
            .appPush(task.isAppPush)
            .build()
        TuyaHomeSdk.getTimerInstance().updateTimer(timer, object : IResultCallback {
            override fun onError(code: String?, msg: String?) {
                Log.e(TAG, "updateTimer onError $code $msg")
                listener?.onError(code ?: "", msg ?: "")
            }

            override fun onSuccess() {
                listener?.onRelayTaskUpdated(task)
                Log.e(TAG, "updateTimer success")
            }
        })
    }

    /**
     * Every callback has an empty default body, so an implementer overrides only the ones it
     * needs.
     */
    interface Listener {
        fun onError(error: String, msg: String) {
        }
        fun onVoltsChanged(value: Int) {
        }
        fun onAmperChanged(value: Int) {
        }
        fun onWattsChanged(value: Int) {
        }
        fun onPowerOnStateChanged(state: RadiatorMode) {
        }
        fun onAutoPowerOffStateChanged(state: Boolean) {
        }
        fun onTurnRelayOnOnPowerChanged(state: Boolean) {
        }
        fun onRelayChanged(index: Int, state: Boolean) {
        }
        fun onRelayIntervalChanged(interval: Int) {
        }
        fun onRelayModeChanged(mode: ITuyaInterface.SwitchMode) {
        }
        fun onRelayNameChanged(index: Int, name: String) {
        }
        fun onRelayTimerChanged(index: Int, time: Int) {
        }
        fun onRelayTaskReceived(task: ArrayList<Timer>) {
        }
        fun onRelayTaskRemoved(task: Timer) {
        }
        fun onRelayTaskAdded(task: Timer) {
        }
        fun onRelayTaskUpdated(task: Timer) {
        }
    }
}
