/*
 * Wraps one Tuya device, looked up by id, as a switchable plug or relay behind ITuyaInterface.
 * Construction fetches the cached DeviceBean, creates a device instance and registers a listener
 * that merges each data-point update into the bean's dps map before forwarding relay-state and
 * countdown changes to tuyaSmartPlugListener. Getters read that dps map synchronously. Setters
 * publish JSON data points and report failures through tuyaSmartPlugListener.onError without
 * writing dps, so cached values change only through onDpUpdate. Timer methods use task names of
 * the form id_switchN and report every outcome through the same listener.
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
 * id has three roles here: it is the key for the cached DeviceBean, the handle for the Wi-Fi lock
 * used to publish data points, and the devId and name prefix of timer requests.
 */
class DeviceTuyaSmartPlug(val act: Activity, var homeId: Long, var id: String): ITuyaInterface {
    private val TAG = DeviceTuyaSmartPlug::class.qualifiedName
    /**
     * Receives every asynchronous result and error of this class; while it is null, those results
     * are only logged.
     */
    var tuyaSmartPlugListener: TuyaSmartPlugListener? = null
    var tuyaListener: ITuyaInterface.ITuyaSettingsListener? = null

    override fun setITuyaSettingsListener(listener: ITuyaInterface.ITuyaSettingsListener?) {
        tuyaListener = listener
    }

    override fun getSupplyType(): ITuyaInterface.SupplyType {
        // Point "146" is read as a string and parsed, and a missing value counts as 0. So an
        // absent entry reports BATTERY, "1" gives CHARGING, and any other number, for example "2",
        // gives NO_SUPPLY.
        val _type = deviceBean?.dps?.get("146") as String?
        return when( _type?.toInt() ?: 0 ) {
            0 -> ITuyaInterface.SupplyType.BATTERY
            1 -> ITuyaInterface.SupplyType.CHARGING
            else -> ITuyaInterface.SupplyType.NO_SUPPLY
        }
    }

    override fun isBatteryDevice(): Boolean {
        return false
    }

    override fun getBatteryLevel(): Int {
        // A missing "11" becomes "poweroff", which maps to 0 like any other unrecognised level;
        // the three named levels map to 100, 66 and 33.
        return when (deviceBean?.dps?.get("11") as String? ?: "poweroff") {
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

    override fun getBatteryAlarmLevel(): Int {
        return 0
    }

    override fun setBatteryAlarmLevel(level: Int) {
        
    }

    override fun getPIRState(): Boolean {
        return false
    }

    override fun enablePIR(state: Boolean) {
        
    }

    override fun isSupportPIR(): Boolean {
        return false
    }

    override fun getPIRSens(): Int {
        return 0
    }

    override fun setPIRSens(level: Int) {
        
    }

    override fun getMotionState(): Boolean {
        return false
    }

    override fun enableMotion(state: Boolean) {
        
    }

    override fun isSupportMotion(): Boolean {
        return false
    }

    override fun getMotionSens(): Int {
        return 0
    }

    override fun setMotionSens(level: Int) {
        
    }

    override fun getLEDIndicator(): Boolean {
        return false
    }

    override fun setLEDIndicator(state: Boolean) {
        
    }

    override fun isSupportLEDIndicator(): Boolean {
        return false
    }

    override fun getHumanoidFiltering(): Boolean {
        return false
    }

    override fun setHumanoidFiltering(state: Boolean) {
        
    }

    override fun isSupportHumanoidFiltering(): Boolean {
        return false
    }

    override fun openDoor() {
        
    }

    override fun setBatteryListener(batteryListener: ITuyaInterface.BatteryListener) {
        
    }

    /**
     * Registered in init; only onDpUpdate changes state, and the other callbacks just log.
     */
    private val tuyaDeviceListener: IDevListener = object : IDevListener {
        override fun onDpUpdate(devId: String?, dpStr: String?) {
            Log.e(TAG, "onDpUpdate $devId $dpStr")
            // The apply block runs only on a non-null bean, so updates are dropped when no
            // DeviceBean was found for id.
            deviceBean?.apply {
                // dpStr is a JSON object of data-point id to value, for example {"1":true,"9":30}.
                // When Gson parses into Map<String, Any>, it reads JSON numbers as Double, so 30
                // arrives as 30.0.
                val _obj: Map<String, Any> = Gson().fromJson(dpStr?: "", object : TypeToken<Map<String, Any>>() {}.type)
                _obj.forEach { it ->
                    // numeric values arrive as Double and are stored as Int
                    val _v = when( it.value is Double ) {
                        // toInt truncates toward zero, so 30.0 is stored as 30 and 12.7 would be
                        // stored as 12.
                        true -> (it.value as Double).toInt()
                        else -> it.value
                    }
                    // The cache is written before the listener is called, so a listener that calls
                    // getSwitchState or getIntDpsValue already sees the new value.
                    dps.put(it.key, _v)
                    // Only ids 1, 2, 9 and 10 are forwarded, and the index passed is the
                    // data-point id itself. The cast uses the raw parsed value rather than _v. For
                    // example, {"9":30} calls onRelayTimerChanged(9, 30).
                    when (it.key) {
                        "1" -> tuyaSmartPlugListener?.onRelayChanged(it.key.toInt(), it.value as Boolean)
                        "2" -> tuyaSmartPlugListener?.onRelayChanged(it.key.toInt(), it.value as Boolean)
                        "9"-> tuyaSmartPlugListener?.onRelayTimerChanged(it.key.toInt(), (it.value as Double).toInt())
                        "10"-> tuyaSmartPlugListener?.onRelayTimerChanged(it.key.toInt(), (it.value as Double).toInt())
                    }
                }
            }
        }

        override fun onRemoved(devId: String?) {
            Log.e(TAG, "onRemoved $devId")
        }

        override fun onStatusChanged(devId: String?, online: Boolean) {
            Log.e(TAG, "onStatusChanged $devId $online")
        }

        override fun onNetworkStatusChanged(devId: String?, status: Boolean) {
            Log.e(TAG, "onNetworkStatusChanged $devId $status")
        }

        override fun onDevInfoUpdate(devId: String?) {
            Log.e(TAG, "onDevInfoUpdate $devId")
        }
    }

    /**
     * Every callback has an empty default body, so an implementer overrides only the events it
     * needs.
     */
    interface TuyaSmartPlugListener {
        fun onAutoPowerOffStateChanged(state: Boolean) {}
        fun onTurnRelayOnOnPowerChanged(state: Boolean) {}
        fun onRelayIntervalChanged(interval: Int) {}
        fun onRelayModeChanged(mode: ITuyaInterface.SwitchMode) {}
        fun onError(error: String, msg: String) {}
        fun onRelayNameChanged(index: Int, name: String) {}
        fun onRelayChanged(index: Int, state: Boolean) {}
        fun onRelayTimerChanged(index: Int, time: Int) {}
        fun onRelayTaskReceived(task: ArrayList<Timer>) {}
        fun onRelayTaskAdded(task: Timer) {}
        fun onRelayTaskRemoved(task: Timer) {}
        fun onRelayTaskUpdated(task: Timer) {}
        fun onAmperChanged(value: Int) {}
        fun onVoltsChanged(value: Int) {}
        fun onWattsChanged(value: Int) {}
        fun onPowerOnStateChanged(state: PowerOnState) {}
    }

    /**
     * Obtained eagerly at construction, and every data-point publish in this class goes through
     * tuyaLockDevice.
     */
    val tuyaLockManager: ITuyaLockManager = TuyaOptimusSdk.getManager(ITuyaLockManager::class.java)
    val tuyaLockDevice: ITuyaWifiLock = tuyaLockManager.getWifiLock(id)

    /**
     * Snapshot from the SDK data cache, whose dps map onDpUpdate mutates in place. Every getter
     * reads from it, so while it is null each getter returns its default.
     */
    var deviceBean: DeviceBean? = null
    var deviceInstance: ITuyaDevice? = null

    /**
     * Properties initialise in declaration order, so tuyaLockDevice already exists here. The bean
     * must be fetched before the device instance, because its devId is passed on, and the listener
     * is registered before its removal is handed to the activity.
     */
    init {
        deviceInstance?.unRegisterDevListener()
        deviceBean = TuyaHomeSdk.getDataInstance().getDeviceBean(id)
        deviceInstance = TuyaHomeSdk.newDeviceInstance(deviceBean?.devId)
        deviceInstance?.registerDevListener(tuyaDeviceListener)
        // Passes doOnDestroy a block that unregisters the listener from the device instance.
        act.doOnDestroy { deviceInstance?.unRegisterDevListener() }
        Log.e(TAG, "dps = ${deviceBean?.dps} dpName = ${deviceBean?.dpName}")
    }

    /**
     * mode is the exact string published as data point "38", and toString returns it as well.
     */
    enum class PowerOnState(val mode: String) {
        OFF("off"),
        ON("on"),
        MEMORY("memory");

        override fun toString(): String = mode

        companion object {
            fun fromString(value: String) =
                    values().firstOrNull { it.mode == value } ?: OFF
        }
    }

    fun getPowerOnState(): PowerOnState {
        return PowerOnState.fromString(deviceBean?.dps?.get("38") as String? ?: "")
    }

    fun setPowerOnState(state: PowerOnState) {
        // The JSON is built by interpolation, so MEMORY publishes {"38":"memory"}. Success only
        // logs, so getPowerOnState changes only after onDpUpdate.
        tuyaLockDevice.publishDps("{\"38\":\"${state.mode}\"}",
            object : IResultCallback {
                override fun onError(code: String?, error: String?) {
                    tuyaSmartPlugListener?.onError(code ?: "", error ?: "")
                    Log.e(TAG, "setPowerOnState error(${code}, ${error})")
                }

                override fun onSuccess() {
                    Log.e(TAG, "setPowerOnState success")
                }
            }
        )
    }

    fun getSwitchName(index: Int): String {
        // Looks up the name by the data-point id as a string and returns "" when the bean, its
        // name map or the entry is missing.
        return deviceBean?.dpName?.get("${index}")?.run {
            this
        } ?: ""
    }

    fun setSwitchName(index: Int, name: String) {
        // Sends a named cloud API request in which the device id fills both devId and gwId;
        // without a bean, both are sent empty.
        val param: HashMap<String, String> = HashMap<String, String>()
        val devId = deviceBean?.devId ?: ""
        param["devId"] = devId
        param["gwId"] = devId
        param["dpId"] = "${index}"
        param["name"] = name
        TuyaHomeSdk.getRequestInstance().requestWithApiName("s.m.dev.dp.name.update", "1.0", param, String::class.java,
                object : ITuyaDataCallback<String> {
                    override fun onSuccess(result: String?) {
                        Log.e(TAG, "requestWithApiName.onSuccess() $result")
                        // The listener hears of the new name only after the request succeeds, and
                        // the bean's dpName is not changed here.
                        tuyaSmartPlugListener?.onRelayNameChanged(index, name)
                    }

                    override fun onError(errorCode: String?, errorMessage: String?) {
                        Log.e(TAG, "requestWithApiName.onError() ${errorCode}, ${errorMessage}")
                        tuyaSmartPlugListener?.onError(errorCode ?: "", errorMessage ?: "")
                    }
                })
    }

    fun getSwitchState(): Boolean {
        // Reads data point "1" only; getBoolDpsValue reads any other relay.
        return deviceBean?.dps?.get("1") as Boolean? ?: false
    }

    fun toggleSwitch(state: Boolean) {
        // state is interpolated as a bare JSON literal, so toggleSwitch(true) publishes
        // {"1":true}.
        tuyaLockDevice.publishDps("{\"1\":${state}}",
                object : IResultCallback {
                    override fun onError(code: String?, error: String?) {
                        tuyaSmartPlugListener?.onError(code ?: "", error ?: "")
                        Log.e(TAG, "toggleSwitch error(${code}, ${error})")
                    }

                    override fun onSuccess() {
                        Log.e(TAG, "toggleSwitch success")
                    }
                }
        )
    }

    fun toggleSwitch(i: Int, state: Boolean) {
        // i is both the data-point id and the relay index, so toggleSwitch(2, false) publishes
        // {"2":false}.
        tuyaLockDevice.publishDps("{\"${i}\":${state}}",
                object : IResultCallback {
                    override fun onError(code: String?, error: String?) {
                        tuyaSmartPlugListener?.onError(code ?: "", error ?: "")
                        Log.e(TAG, "toggleSwitch error(${code}, ${error})")
                    }

                    override fun onSuccess() {
                        Log.e(TAG, "toggleSwitch success")
                    }
                }
        )
    }

    fun getIntDpsValue(i: Int): Int {
        // The Int cast matches what onDpUpdate stores after converting Doubles. A missing key or a
        // missing bean gives 0.
        return deviceBean?.dps?.get(i.toString()) as Int? ?: 0
    }

    fun getBoolDpsValue(i: Int): Boolean {
        // Boolean counterpart of getIntDpsValue; a missing key or bean gives false.
        return deviceBean?.dps?.get(i.toString()) as Boolean? ?: false
    }

    fun setIntDpsValue(i: Int, time: Int) {
        // The value is written as a bare JSON number, so setIntDpsValue(9, 60) publishes {"9":60}.
        tuyaLockDevice.publishDps("{\"${i}\":${time}}",
                object : IResultCallback {
                    override fun onError(code: String?, error: String?) {
                        tuyaSmartPlugListener?.onError(code ?: "", error ?: "")
                        Log.e(TAG, "setIntDpsValue error(${code}, ${error})")
                    }

                    override fun onSuccess() {
                        Log.e(TAG, "setIntDpsValue success")
                    }
                }
        )
    }

    fun getPowerOffDps(): Boolean {
        // A missing "46" counts as disabled.
        return deviceBean?.dps?.get("46") as Boolean? ?: false
    }

    fun setPowerOffDps(enabled: Boolean) {
        // Publishes {"46":true} or {"46":false}, and the cache updates only through onDpUpdate.
        tuyaLockDevice.publishDps("{\"46\":${enabled}}",
                object : IResultCallback {
                    override fun onError(code: String?, error: String?) {
                        tuyaSmartPlugListener?.onError(code ?: "", error ?: "")
                        Log.e(TAG, "setPowerOffDps error(${code}, ${error})")
                    }

                    override fun onSuccess() {
                        Log.e(TAG, "setPowerOffDps success")
                    }
                }
        )
    }

    fun getRelayCountByPID(): Int {
        // Re-reads the bean from the SDK cache instead of using deviceBean. A product id found in
        // either constant list gives 4; a null id or any other id gives 0.
        val _pid = TuyaHomeSdk.getDataInstance().getDeviceBean(deviceBean?.devId)?.productId
        return when (_pid) {
            in Constants.TUYA_SMARTRELAY4_12V_PIDS_DEV + Constants.TUYA_SMARTRELAY4_12V_PIDS -> 4
            else -> 0
        }
    }

    fun getTimerTask(switchNumber: Int) {
        // With id "abc" and switchNumber 2, the task name is "abc_switch2". This is the same
        // pattern addTimerTask builds from the first key of a timer's value, so switchNumber
        // should be the data-point id that the timers switch.
        TuyaHomeSdk.getTimerInstance().getTimerList(
                "${id}_switch$switchNumber",
                id,
                TimerDeviceTypeEnum.DEVICE,
                object : ITuyaDataCallback<TimerTask> {
                    override fun onSuccess(result: TimerTask?) {
                        Log.e(TAG, "getTimerList onSuccess $result")
                        // The timers are copied into a fresh list. A null result or a null timer
                        // list still delivers an empty list to the listener.
                        val arrayList: ArrayList<Timer> = arrayListOf()
                        result?.timerList?.forEach {
                            arrayList.add(it)
                            Log.e(TAG, "$it ${it.date} ${it.dpId} ${it.isAppPush} ${it.isOpen} " +
                                    "${it.loops} ${it.remark} ${it.status} ${it.time} ${it.timerId} " +
                                    "${it.value}")
                        }
                        tuyaSmartPlugListener?.onRelayTaskReceived(arrayList)
                    }

                    override fun onError(errorCode: String?, errorMessage: String?) {
                        tuyaSmartPlugListener?.onError(errorCode ?: "", errorMessage ?: "")
                        Log.e(TAG, "timerTask onSuccess $errorCode $errorMessage")
                    }
                })
    }

    fun addTimerTask(task: Timer) {
        // task.value must be a JSON object of data points. For {"1":true}, the first key "1" names
        // the task id_switch1, while an empty object makes first() throw NoSuchElementException.
        val dp: HashMap<String, Any?> = Gson().fromJson(task.value, object : TypeToken<HashMap<String, Any?>>() {}.type)
        val value = dp.keys.first()
        // Nests the same JSON under "dps" and quotes task.time, so the value {"1":true} yields
        // {"dps":{"1":true},"time":"…"} with task.time filling the quotes.
        val actions = "{\"dps\":${task.value},\"time\":\"${task.time}\"}"
        Log.e(TAG, "addTimerTask HEEEERE$actions")
        // The timer id is generated locally rather than returned by the SDK, and the builder
        // forces status to 1 instead of copying task.status.
        val newTimerId = Random.nextLong()
        val timer = TuyaTimerBuilder.Builder()
                .timerId(newTimerId)
                .taskName("${id}_switch$value")
                .devId(id)
                .deviceType(TimerDeviceTypeEnum.DEVICE)
                .actions(actions)
                .loops(task.loops)
                .aliasName(task.remark)
                .status(1)
                .appPush(task.isAppPush)
                .build()

        TuyaHomeSdk.getTimerInstance().addTimer(
                timer,
                object : IResultCallback {
                    override fun onError(code: String?, error: String?) {
                        Log.e(TAG, "addTimer onError $code $error")
                        tuyaSmartPlugListener?.onError(code ?: "" , error ?: "")
                    }

                    override fun onSuccess() {
                        // task.timerId is written only on success, as a decimal string, so that
                        // updateTimerTask can parse it back with toLong. A failed add leaves task
                        // unchanged.
                        task.timerId = newTimerId.toString()
                        tuyaSmartPlugListener?.onRelayTaskAdded(task)
                        Log.e(TAG, "addTimer success")
                    }
                }
        )
    }

    fun removeTimerTask(task: Timer) {
        // Deletion is keyed by timerId alone. The same task object is handed to onRelayTaskRemoved
        // so the caller can match it in its own list.
        TuyaHomeSdk.getTimerInstance().updateTimerStatus(
                id,
                TimerDeviceTypeEnum.DEVICE,
                arrayListOf(task.timerId),
                TimerUpdateEnum.DELETE,
                object : IResultCallback {
                    override fun onError(code: String?, error: String?) {
                        Log.e(TAG, "updateTimerStatus.DELETE onError $code $error")
                        tuyaSmartPlugListener?.onError(code ?: "", error ?: "")
                    }

                    override fun onSuccess() {
                        Log.e(TAG, "updateTimerStatus.DELETE onSuccess ")
                        tuyaSmartPlugListener?.onRelayTaskRemoved(task)
                    }
                }
        )
    }

    fun updateTimerTask(task: Timer) {
        // Uses the same actions format as addTimerTask but sets no task name. timerId must parse
        // as a Long, which holds after addTimerTask has stored one, and status is taken from task.
        val actions = "{\"dps\":${task.value},\"time\":\"${task.time}\"}"
        Log.e(TAG, "updateTimerTask HEEEERE$actions")
        val timer = TuyaTimerBuilder.Builder()
                .devId(id)
                .timerId(task.timerId.toLong())
                .deviceType(TimerDeviceTypeEnum.DEVICE)
                .actions(actions)
                .loops(task.loops)
                .aliasName(task.remark)
                .status(task.status)
                .appPush(task.isAppPush)
                .build()

        TuyaHomeSdk.getTimerInstance().updateTimer(
                timer,
                object : IResultCallback {
                    override fun onError(code: String?, error: String?) {
                        Log.e(TAG, "updateTimer onError $code $error")
                        tuyaSmartPlugListener?.onError(code ?: "", error ?: "")
                    }

                    override fun onSuccess() {
                        // The listener receives the caller's own task object, not a copy refreshed
                        // from the server.
                        tuyaSmartPlugListener?.onRelayTaskUpdated(task)
                        Log.e(TAG, "updateTimer success")
                    }
                }
        )
    }

}
