/*
 * Treats the device looked up by id in the Tuya SDK's cached data as a multi-relay switch. It
 * reads relay states, per-relay timers, modes and power-on state from the cached data points (dps)
 * and writes them by publishing small JSON objects through the Wi-Fi lock handle. An IDevListener
 * registered in init merges each pushed dp update into the cached DeviceBean and then tells the
 * ZigbeeTuyaSmartRelayListener, so getters already return the reported value. Relay names go
 * through a cloud API call and scheduled tasks through the SDK timer instance, and both report to
 * the same listener. Many ITuyaInterface members are no-ops or fixed defaults here.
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
 * id is used for the lock handle, the cached bean lookup and timer calls; the relay dps are
 * addressed by their string keys in deviceBean.dps.
 */
class DeviceZigbeeTuyaRelay(val act: Activity, var homeId: Long, var id: String) : ITuyaInterface {
    private val TAG = DeviceZigbeeTuyaRelay::class.qualifiedName
    /**
     * Snapshot from the SDK cache whose dps map is changed in place by onDpUpdate; every getter
     * reads it and falls back to a default while it or a key is missing.
     */
    var deviceBean: DeviceBean? = null
    var deviceInstance: ITuyaDevice? = null

    var tuyaListener: ITuyaInterface.ITuyaSettingsListener? = null

    var zigbeeTuyaSmartRelayListener: ZigbeeTuyaSmartRelayListener? = null

    /**
     * Both are obtained once in init; publishDps on tuyaLockDevice is how every relay, timer and
     * mode write in this class reaches the device.
     */
    val tuyaLockManager: ITuyaLockManager
    val tuyaLockDevice: ITuyaWifiLock

    private var tuyaDeviceListener = object : IDevListener {
        // For a payload {"2":true,"8":30.0}, dps["2"] becomes true and onRelayChanged(2, true)
        // fires; dps["8"] becomes 30 and onRelayTimerChanged(2, 30) fires.
        override fun onDpUpdate(devId: String?, dpStr: String?) {
            Log.e(TAG, "onDpUpdate $devId $dpStr")
            deviceBean?.let { dev ->
                Log.e(TAG, "onDpUpdate1")
                // The payload is a JSON object keyed by dp id strings, so keys line up with the
                // string keys of deviceBean.dps.
                val values = Gson().fromJson<Map<String, Any>>(dpStr ?: "", object : TypeToken<Map<String, Any>>() {}.type)
                Log.e(TAG, "onDpUpdate2 ${values}")

                values.forEach {
                    Log.e(TAG, "onDpUpdate3 $it ${it.key} ${it.value}")
                    // Gson parses numbers as Double, the device keeps them as Int
                    var toput: Any? = it.value
                    if (toput is Double) {
                        toput = toput.toInt()
                    }
                    // The cache is written before the listener call below, so a listener that
                    // calls getSwitch or getSwitchMode sees the new value.
                    dev.dps.put(it.key, toput)
                    Log.e(TAG, "onDpUpdate4 ${dev.dps}")
                    // Keys outside these cases are still stored in dps but raise no callback.
                    when(it.key) {
                        "1", "2", "3", "4" -> zigbeeTuyaSmartRelayListener?.onRelayChanged(it.key.toInt(), it.value as Boolean)
                        "47" -> zigbeeTuyaSmartRelayListener?.onSwitchModeChanged(SwitchMode.fromString(deviceBean?.dps?.get("47") as String? ?: ""))
                        "14" -> zigbeeTuyaSmartRelayListener?.onPowerOnStateChanged(PowerOnState.fromString(deviceBean?.dps?.get("14") as String? ?: ""))
                        "7", "8", "9", "10" -> zigbeeTuyaSmartRelayListener?.onRelayTimerChanged(it.key.toInt()-6, (it.value as Double).toInt())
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
     * Order matters: the lock handle comes from id, then the bean and device instance are fetched,
     * then the listener is registered and its removal is tied to the activity's destruction.
     */
    init {
        tuyaLockManager = TuyaOptimusSdk.getManager(ITuyaLockManager::class.java) as ITuyaLockManager

        tuyaLockDevice = tuyaLockManager.getWifiLock(id)

        deviceInstance?.unRegisterDevListener()
        deviceBean = TuyaHomeSdk.getDataInstance().getDeviceBean(id)
        deviceInstance = TuyaHomeSdk.newDeviceInstance(deviceBean?.devId)

        deviceInstance?.registerDevListener(tuyaDeviceListener)
        // Without this hook the registered listener would keep receiving updates after the
        // activity is gone.
        act.doOnDestroy { deviceInstance?.unRegisterDevListener() }

        Log.e(TAG, "dps = ${deviceBean?.dps} dpName = ${deviceBean?.dpName}")
    }

    fun getSwitch(index: Int): Boolean {
        // Relay n is stored under dp key "n"; a missing bean or key reads as off.
        return deviceBean?.dps?.get(index.toString()) as Boolean? ?: false
    }

    fun getSwitchName(index: Int): String {
        return deviceBean?.dpName?.get(index.toString()) ?: ""
    }

    /**
     * devId is sent as both devId and gwId; the cached dpName map is not changed here, only the
     * listener is told on success.
     */
    fun setSwitchName(index: Int, name: String) {
        val vals = HashMap<String, Any>()
        val gwId = deviceBean?.devId ?: ""
        vals["devId"] = gwId
        vals["gwId"] = gwId
        vals["dpId"] = index.toString()
        vals["name"] = name

        TuyaHomeSdk.getRequestInstance()
            .requestWithApiName("s.m.dev.dp.name.update", "1.0", vals, String::class.java, object : ITuyaDataCallback<String> {
                override fun onSuccess(result: String?) {
                    Log.e(TAG, "requestWithApiName.onSuccess() $result")
                    zigbeeTuyaSmartRelayListener?.onRelayNameChanged(index, name)
                }

                override fun onError(errorCode: String?, errorMessage: String?) {
                    Log.e(TAG, "requestWithApiName.onError() $errorCode, $errorMessage")
                    zigbeeTuyaSmartRelayListener?.onError(errorCode ?: "", errorMessage ?: "")
                }
            })
    }

    fun toggleSwitch(index: Int, state: Boolean) {
        // For index 2 and state true this publishes {"2":true}.
        tuyaLockDevice.publishDps("{\"$index\":$state}", object: IResultCallback {
            override fun onSuccess() {
                Log.e(TAG, "toggleSwitch success")
            }

            override fun onError(code: String?, error: String?) {
                zigbeeTuyaSmartRelayListener?.onError(code ?: "", error ?: "")
                Log.e(TAG, "toggleSwitch error($code, $error)")
            }

        })
    }

    /**
     * Relay 1's timer lives in dp "7"; values pushed through onDpUpdate are stored as Int, so the
     * cast matches them, and a missing key returns 0.
     */
    fun getRelayTimer(index: Int): Int {
        return deviceBean?.dps?.get((index+6).toString()) as Int? ?: 0
    }

    fun setRelayTimer(index: Int, time: Int) {
        // For index 1 and time 30 this publishes {"7":30}.
        tuyaLockDevice.publishDps("{\"${index+6}\":$time}", object: IResultCallback {
            override fun onSuccess() {
                Log.e(TAG, "setRelayTimer success")
            }

            override fun onError(code: String?, error: String?) {
                zigbeeTuyaSmartRelayListener?.onError(code ?: "", error ?: "")
                Log.e(TAG, "setRelayTimer error($code, $error)")
            }

        })
    }

    /**
     * Uses ITuyaInterface.SwitchMode on dp "102", which is a different enum from the nested
     * SwitchMode used for dp "47".
     */
    fun getMode(): ITuyaInterface.SwitchMode {
        return ITuyaInterface.SwitchMode.fromString(deviceBean?.dps?.get("102") as String? ?: "")
    }

    fun toggleMode(mode: ITuyaInterface.SwitchMode) {
        // The mode's string value is quoted, for example {"102":"flip"} when the mode string is
        // flip.
        tuyaLockDevice.publishDps("{\"102\":\"${mode.mode}\"}", object: IResultCallback {
            override fun onSuccess() {
                Log.e(TAG, "toggleSwitch success")
            }

            override fun onError(code: String?, error: String?) {
                zigbeeTuyaSmartRelayListener?.onError(code ?: "", error ?: "")
                Log.e(TAG, "toggleSwitch error($code, $error)")
            }

        })
    }

    /**
     * Publishes {"14":"memory"} for MEMORY; the cached dp changes only when the device pushes it
     * back through onDpUpdate.
     */
    fun setPowerOnState(state: PowerOnState) {
        tuyaLockDevice.publishDps("{\"14\":\"${state.mode}\"}", object: IResultCallback {
            override fun onSuccess() {
                Log.e(TAG, "toggleSwitch success")
            }

            override fun onError(code: String?, error: String?) {
                zigbeeTuyaSmartRelayListener?.onError(code ?: "", error ?: "")
                Log.e(TAG, "toggleSwitch error($code, $error)")
            }

        })
    }

    fun getPowerOnState(): PowerOnState {
        return PowerOnState.fromString(deviceBean?.dps?.get("14") as String? ?: "")
    }

    /**
     * Publishes {"47":"sync"} for SYNC; getSwitchMode reflects it only after the device reports
     * the change.
     */
    fun setSwitchMode(state: DeviceZigbeeTuyaRelay.SwitchMode) {
        tuyaLockDevice.publishDps("{\"47\":\"${state.mode}\"}", object: IResultCallback {
            override fun onSuccess() {
                Log.e(TAG, "toggleSwitch success")
            }

            override fun onError(code: String?, error: String?) {
                zigbeeTuyaSmartRelayListener?.onError(code ?: "", error ?: "")
                Log.e(TAG, "toggleSwitch error($code, $error)")
            }

        })
    }

    fun getSwitchMode(): SwitchMode {
        return SwitchMode.fromString(deviceBean?.dps?.get("47") as String? ?: "")
    }

    override fun setITuyaSettingsListener(listener: ITuyaInterface.ITuyaSettingsListener?) {
        tuyaListener = listener
    }

    override fun isBatteryDevice(): Boolean {
        // Only the presence of dp "147" is checked, not its value.
        return deviceBean?.dps?.containsKey("147") ?: false
    }

    /**
     * Battery listener, motion, PIR, LED, filtering, SD card, sensitivity, door and alarm members
     * below ignore writes and report unsupported, false, zero or unknown.
     */
    override fun setBatteryListener(batteryListener: ITuyaInterface.BatteryListener) {
    }

    override fun isSupportMotion(): Boolean {
        return false
    }

    override fun enableMotion(state: Boolean) {
    }

    override fun getMotionState(): Boolean {
        return false
    }

    override fun isSupportPIR(): Boolean {
        return false
    }

    override fun enablePIR(state: Boolean) {
    }

    override fun getPIRState(): Boolean {
        return false
    }

    override fun isSupportLEDIndicator(): Boolean {
        return false
    }

    override fun setLEDIndicator(state: Boolean) {
    }

    override fun getLEDIndicator(): Boolean {
        return false
    }

    override fun isSupportHumanoidFiltering(): Boolean {
        return false
    }

    override fun setHumanoidFiltering(state: Boolean) {
    }

    override fun getHumanoidFiltering(): Boolean {
        return false
    }

    override fun getSupplyType(): ITuyaInterface.SupplyType {
        // Dp "146" holds a numeric string; "1" gives CHARGING, "2" gives NO_SUPPLY, and a missing
        // value counts as 0 and gives BATTERY.
        return when((deviceBean?.dps?.get("146") as String?)?.toInt() ?: 0) {
            0 -> ITuyaInterface.SupplyType.BATTERY
            1 -> ITuyaInterface.SupplyType.CHARGING
            else -> ITuyaInterface.SupplyType.NO_SUPPLY
        }
    }

    override fun getBatteryLevel(): Int {
        // The level string maps to coarse percentages; a missing dp defaults to "poweroff", which
        // falls to 0 like any other unknown string.
        return when(deviceBean?.dps?.get("11") as String? ?: "poweroff") {
            "high" -> 100
            "medium" -> 66
            "low" -> 33
            else -> 0
        }
    }

    override fun getSDCardState(): ITuyaInterface.SDCardStatus {
        return ITuyaInterface.SDCardStatus.UNKNOWN
    }

    override fun getSDCardSpace(): ITuyaInterface.SDCardSpace {
        return ITuyaInterface.SDCardSpace(0, 0, 0)
    }

    override fun formatSDCard() {
    }

    override fun getMotionSens(): Int {
        return 0
    }

    override fun setMotionSens(level: Int) {
    }

    override fun getPIRSens(): Int {
        return 0
    }

    override fun setPIRSens(level: Int) {
    }

    override fun openDoor() {
    }

    override fun setBatteryAlarmLevel(level: Int) {
    }

    override fun getBatteryAlarmLevel(): Int {
        return 0
    }

    /**
     * Re-fetches the bean from the SDK cache by devId; returns 3 only when its product id is in
     * either constant list, otherwise 0.
     */
    fun getRelayCountByPID(): Int {
        val deviceBean = TuyaHomeSdk.getDataInstance().getDeviceBean(this.deviceBean?.devId)

        if (deviceBean?.productId in (Constants.TUYA_ZIGBEE_SMARTRELAY_3_220V_PIDS + Constants.TUYA_ZIGBEE_SMARTRELAY_3_220V_PIDS_DEV))
            return 3

        return 0
    }

    fun getTimerTask(switchNumber: Int) {
        // The task name id_switchN follows the same pattern addTimerTask builds from the first dp
        // key, so getTimerTask(1) finds tasks added for dp "1".
        TuyaHomeSdk.getTimerInstance().getTimerList(id+"_switch$switchNumber", id, TimerDeviceTypeEnum.DEVICE, object: ITuyaDataCallback<TimerTask> {
            override fun onSuccess(result: TimerTask?) {
                Log.e(TAG, "getTimerList onSuccess $result")
                // Timers are copied into a new list, so the listener gets an empty list when the
                // result or its timer list is null.
                val timersList = ArrayList<Timer>()
                result?.timerList?.forEach {
                    timersList.add(it)
                    Log.e(TAG, "$it ${it.date} ${it.dpId} ${it.isAppPush} ${it.isOpen} ${it.loops} ${it.remark} ${it.status} ${it.time} ${it.timerId} ${it.value}")
                }
                zigbeeTuyaSmartRelayListener?.onRelayTaskReceived(timersList)
            }

            override fun onError(errorCode: String?, errorMessage: String?) {
                zigbeeTuyaSmartRelayListener?.onError(errorCode ?: "", errorMessage ?: "")
                Log.e(TAG, "timerTask onSuccess $errorCode $errorMessage")
            }
        })
    }

    fun addTimerTask(task: Timer) {
        // task.value is parsed as a JSON object of dps; its first key becomes the switch number in
        // the task name.
        val keys = Gson().fromJson<HashMap<String, Any>>(task.value, object : TypeToken<HashMap<String, Any>>() {}.type).keys
//        нужно выцепить ключ  = новый индекс

        val actions = "{\"dps\":${task.value},\"time\":\"${task.time}\"}"
        Log.e(TAG, "addTimerTask HEEEERE$actions")
        // The id is generated here rather than by the server and is copied onto task only in
        // onSuccess, so a failed add leaves task.timerId as it was.
        val newTimerId = Random.nextLong()
        val timer: TuyaTimerBuilder = TuyaTimerBuilder.Builder()
            .timerId(newTimerId)
            .taskName("${id}_switch${keys.first()}")
            .devId(id)
            .deviceType(TimerDeviceTypeEnum.DEVICE)
            .actions(actions)
            .loops(task.loops)
            .aliasName(task.remark)
            .status(1)
            .appPush(task.isAppPush)
            .build()
        TuyaHomeSdk.getTimerInstance().addTimer(timer, object: IResultCallback {
            override fun onError(code: String?, error: String?) {
                Log.e(TAG, "addTimer onError $code $error")
                zigbeeTuyaSmartRelayListener?.onError(code ?: "", error ?: "")
            }

            override fun onSuccess() {
                // The listener gets the caller's task, carrying the random timerId that was sent.
                task.timerId = newTimerId.toString()
                zigbeeTuyaSmartRelayListener?.onRelayTaskAdded(task)
                Log.e(TAG, "addTimer success")
            }
        })
    }
    fun removeTimerTask(task: Timer) {
        // Deletes a single timer by the string id stored on task; the listener receives the same
        // task object on success.
        TuyaHomeSdk.getTimerInstance().updateTimerStatus(id, TimerDeviceTypeEnum.DEVICE, arrayListOf<String>(task.timerId), TimerUpdateEnum.DELETE, object: IResultCallback {
            override fun onError(code: String?, error: String?) {
                Log.e(TAG, "updateTimerStatus.DELETE onError $code $error")
                zigbeeTuyaSmartRelayListener?.onError(code ?: "", error ?: "")
            }

            override fun onSuccess() {
                Log.e(TAG, "updateTimerStatus.DELETE onSuccess ")
                zigbeeTuyaSmartRelayListener?.onRelayTaskRemoved(task)
            }
        })
    }
    fun updateTimerTask(task: Timer) {
        val actions = "{\"dps\":${task.value},\"time\":\"${task.time}\"}"
        Log.e(TAG, "updateTimerTask HEEEERE$actions")
        // task.timerId must parse as a Long, as ids set by addTimerTask do; status comes from the
        // task here, whereas addTimerTask always sends 1.
        val timer: TuyaTimerBuilder = TuyaTimerBuilder.Builder()
            .devId(id)
            .timerId(task.timerId.toLong())
            .deviceType(TimerDeviceTypeEnum.DEVICE)
            .actions(actions)
            .loops(task.loops)
            .aliasName(task.remark)
            .status(task.status)
            .appPush(task.isAppPush)
            .build()
        TuyaHomeSdk.getTimerInstance().updateTimer(timer, object: IResultCallback {
            override fun onError(code: String?, error: String?) {
                Log.e(TAG, "updateTimer onError $code $error")
                zigbeeTuyaSmartRelayListener?.onError(code ?: "", error ?: "")
            }

            override fun onSuccess() {
                zigbeeTuyaSmartRelayListener?.onRelayTaskUpdated(task)
                Log.e(TAG, "updateTimer success")
            }
        })
    }
    /**
     * Modes for dp "47"; toString returns the wire string, and fromString falls back to FLIP for
     * an empty or unknown value.
     */
    enum class SwitchMode(val mode: String) {
        FLIP("flip"),
        SYNC("sync"),
        BUTTON("button");

        override fun toString(): String {
            return mode
        }

        companion object {
            fun fromString(value: String): SwitchMode {
                return values().firstOrNull { it.mode == value } ?: FLIP
            }
        }
    }

    /**
     * Power-on behaviour for dp "14"; fromString falls back to OFF for an empty or unknown value.
     */
    enum class PowerOnState(val mode: String) {
        OFF("off"),
        ON("on"),
        MEMORY("memory");

        override fun toString(): String {
            return mode
        }

        companion object {
            fun fromString(value: String): PowerOnState {
                return values().firstOrNull { it.mode == value } ?: OFF
            }
        }
    }
    
    /**
     * Implementers must supply the four relay, timer, switch mode and power-on callbacks; the
     * name, task and error callbacks default to doing nothing.
     */
    interface ZigbeeTuyaSmartRelayListener {
        fun onRelayChanged(index: Int, state: Boolean)
        fun onRelayNameChanged(index: Int, name: String) {}
        fun onRelayTimerChanged(index: Int, time: Int)
        fun onRelayTaskReceived(task: ArrayList<Timer>) {}
        fun onRelayTaskAdded(task: Timer) {}
        fun onRelayTaskRemoved(task: Timer) {}
        fun onRelayTaskUpdated(task: Timer) {}
        fun onSwitchModeChanged(mode: SwitchMode)
        fun onPowerOnStateChanged(state: PowerOnState)
        fun onError(error: String, msg: String) {}
    }
}
