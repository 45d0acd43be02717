/*
 * Wraps one cloud relay device that has two relays, garage open/closed contacts, per-relay timers
 * and scheduled timer tasks. Construction takes the cached DeviceBean for the id from the SDK data
 * instance, opens a device instance and registers a listener that is removed when the activity is
 * destroyed. Incoming dp pushes are written into that cached bean's dps map and then dispatched by
 * dp key to TuyaGarageRelayListener. Getters read only that cached map. Setters publish JSON dp
 * commands through the wifi lock handle and just log or report errors, so a new value shows up
 * only when the device pushes the dp back. Timer tasks go through the SDK timer instance under
 * task names of the form "<id>_switch<n>".
 */
package com.zenlero.cloudmanager.devices

import android.app.Activity
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.tuya.smart.android.device.builder.TuyaTimerBuilder
import com.tuya.smart.android.device.enums.TimerDeviceTypeEnum
import com.tuya.smart.home.sdk.TuyaHomeSdk
import com.tuya.smart.home.sdk.callback.ITuyaResultCallback
import com.tuya.smart.home.sdk.constant.TimerUpdateEnum
import com.tuya.smart.optimus.lock.api.ITuyaLockManager
import com.tuya.smart.optimus.lock.api.ITuyaWifiLock
import com.tuya.smart.optimus.lock.api.TempPasswordBuilder
import com.tuya.smart.optimus.lock.api.bean.Record
import com.tuya.smart.optimus.lock.api.bean.TempPassword
import com.tuya.smart.optimus.lock.api.bean.WifiLockUser
import com.tuya.smart.optimus.sdk.TuyaOptimusSdk
import com.tuya.smart.sdk.api.IDevListener
import com.tuya.smart.sdk.api.IResultCallback
import com.tuya.smart.sdk.api.ITuyaDataCallback
import com.tuya.smart.sdk.api.ITuyaDevice
import com.tuya.smart.sdk.bean.DeviceBean
import com.tuya.smart.sdk.bean.Timer
import com.tuya.smart.sdk.bean.TimerTask
import com.zenlero.cloudmanager.utils.doOnDestroy
import java.text.SimpleDateFormat
import kotlin.random.Random

/**
 * id is the device id that is used for the bean lookup, for the lock handle and inside timer task
 * names.
 */
class DeviceTuyaGarageRelay(val act: Activity, var homeId: Long, var id: String) : ITuyaInterface {
    val TAG: String? = DeviceTuyaGarageRelay::class.qualifiedName
    private val tuyaDeviceListener = object : IDevListener {
        override fun onDpUpdate(devId: String?, dpStr: String?) {
            Log.e(TAG, "onDpUpdate $devId $dpStr")
            deviceBean?.let { deviceBean ->
                Log.e(TAG, "onDpUpdate1")
                // Gson turns JSON numbers into Double when the target value type is Any, so an
                // update like {"7":30} yields 30.0 here.
                val values = Gson().fromJson<Map<String, Any>>(dpStr ?: "", object : TypeToken<Map<String, Any>>() {}.type)
                Log.e(TAG, "onDpUpdate2 $values")
                values.forEach { field ->
                    Log.e(TAG, "onDpUpdate3 $field ${field.key} ${field.value}")
                    // Whole Doubles are stored as Int so that getters which cast to Int? find an
                    // Int, e.g. 30.0 is stored as 30.
                    val dpData = if (field.value is Double) { (field.value as Double).toInt() } else { field.value }
                    // The cache is updated before the listener is told, so any getter called from
                    // a listener callback already sees the new value.
                    deviceBean.dps[field.key] = dpData
                    Log.e(TAG, "onDpUpdate4 ${deviceBean.dps}")
                    // Keys "1" and "2" are reported as relay index and state. Keys "7" to "10" map
                    // to relay indices 1 to 4 through key minus 6, so "9" becomes 3. Keys "3" and
                    // "4" report the recomputed garageState. Any other key only updates the cache.
                    when (field.key) {
                        "1", "2" -> tuyaGarageRelayListener?.let { it.onRelayChanged(field.key.toInt(), field.value as Boolean) }
                        "3", "4" -> tuyaGarageRelayListener?.onGarageStateChanged(garageState)
                        "7", "8", "9", "10" -> tuyaGarageRelayListener?.let { it.onRelayTimerChanged(field.key.toInt() - 6, (field.value as Double).toInt()) }
                        "101" -> tuyaGarageRelayListener?.let { it.onTurnRelayOnOnPowerChanged(field.value as Boolean) }
                        "103" -> tuyaGarageRelayListener?.let { it.onRelayIntervalChanged((field.value as Double).toInt()) }
                    }
                }
            }
        }

        // Online changes are only logged and are not forwarded to any listener.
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
     * The lock manager and wifi lock handle are used as the publishing channel for every dp
     * command and for the password and record calls.
     */
    val tuyaLockManager: ITuyaLockManager = TuyaOptimusSdk.getManager(ITuyaLockManager::class.java)
    val tuyaLockDevice: ITuyaWifiLock = tuyaLockManager.getWifiLock(id)
    /**
     * The bean comes from the SDK's cache and is mutated in place by onDpUpdate. It stays null if
     * the SDK has no bean for the id, and then every getter falls back to its default.
     */
    var deviceBean : DeviceBean? = null
    var deviceInstance: ITuyaDevice? = null
        set(value) {
            field = value
        }
    /**
     * Receives dp changes and results of the asynchronous calls. While it is null those events are
     * dropped.
     */
    var tuyaGarageRelayListener: TuyaGarageRelayListener? = null
    /**
     * Set through setITuyaSettingsListener and used only by createDynamicPassword.
     */
    var tuyaListener: ITuyaInterface.ITuyaSettingsListener? = null

    /**
     * Reads dp "101" and returns false when it is absent. The setter publishes the value without
     * touching the cache.
     */
    var powerOnPowerMode : Boolean
        get() { return deviceBean?.dps?.get("101") as Boolean? ?: false }
        set(state) { tuyaLockDevice.publishDps("{\"101\":${state}}", object : IResultCallback {
            override fun onSuccess() { Log.e(TAG, "setPowerOnPowerMode 101 success") }
            override fun onError(code: String?, error: String?) { Log.e(TAG, "setPowerOnPowerMode 101 error($code, $error)") }
        })
        }
    /**
     * The listener is registered only after the device instance exists. Each construction then
     * publishes dp "101" = false and, if the cached dp "102" reads as SELFLOCK, switches the mode
     * to MOMENTARY.
     */
    init {
        deviceInstance?.let { it.unRegisterDevListener() }
        deviceBean = TuyaHomeSdk.getDataInstance().getDeviceBean(id)
        deviceInstance = TuyaHomeSdk.newDeviceInstance(deviceBean?.devId)
        deviceInstance?.let { it.registerDevListener(tuyaDeviceListener) }
        // Tying unregistration to the activity's destruction stops pushes from reaching a listener
        // whose owner is gone.
        act.doOnDestroy { deviceInstance?.unRegisterDevListener() }
        powerOnPowerMode = false
        if (getMode() == ITuyaInterface.SwitchMode.SELFLOCK) { toggleMode(ITuyaInterface.SwitchMode.MOMENTARY) }
        Log.e(TAG, "dps = ${deviceBean?.dps} dpName = ${deviceBean?.dpName}")
    }

    /**
     * Implementers must supply the five state callbacks. The error, name and timer-task callbacks
     * default to no-ops.
     */
    interface TuyaGarageRelayListener {
        fun onRelayChanged(index: Int, state: Boolean)
        fun onGarageStateChanged(mode: ITuyaInterface.GarageState)
        fun onRelayTimerChanged(index: Int, time: Int)
        fun onTurnRelayOnOnPowerChanged(state: Boolean)
        fun onRelayIntervalChanged(interval: Int)
        fun onError(error: String, msg: String) {}
        fun onRelayNameChanged(index: Int, name: String) {}
        fun onRelayTaskReceived(task: ArrayList<Timer>) {}
        fun onRelayTaskAdded(task: Timer) {}
        fun onRelayTaskRemoved(task: Timer) {}
        fun onRelayTaskUpdated(task: Timer) {}
    }

    /**
     * Dp "3" is the open contact and dp "4" is the closed contact. If both are equal the state is
     * TRANSIT, open=true with closed=false gives OPEN, and open=false with closed=true gives
     * CLOSE. A null bean also gives TRANSIT.
     */
    val garageState: ITuyaInterface.GarageState get() {
        deviceBean?.let { deviceBean ->
            val stateOpen = deviceBean.dps["3"] as Boolean
            val stateClose = deviceBean.dps["4"] as Boolean
            return if (stateOpen == stateClose) { ITuyaInterface.GarageState.TRANSIT }
            else if (stateOpen) { ITuyaInterface.GarageState.OPEN }
            else if (stateClose) { ITuyaInterface.GarageState.CLOSE }
            else { ITuyaInterface.GarageState.TRANSIT }
        }
        return ITuyaInterface.GarageState.TRANSIT
    }

    /**
     * The times are passed to the builder as effective and invalid times. Success and failure are
     * only logged.
     */
    fun createTempPassword(startTime: Long, endTime: Long, name: String, password: String) {
        val builder = TempPasswordBuilder().name(name).password(password).effectiveTime(startTime).invalidTime(endTime)
        tuyaLockDevice.createTempPassword(builder, object : ITuyaResultCallback<Boolean> {
            override fun onSuccess(result: Boolean?) { Log.e(TAG, "add lock user success") }
            override fun onError(code: String, message: String) { Log.e(TAG, "create lock temp password: code = $code  message = $message") }
        })
    }
    /**
     * Backed by dp "103". It reads 5 when the dp is absent, and the setter publishes without
     * touching the cache.
     */
    var relayIntervalChanged : Int
        get() { return deviceBean?.dps?.get("103") as Int? ?: 5 }
        set(time) { tuyaLockDevice.publishDps("{\"103\":${time}}", object : IResultCallback {
            override fun onSuccess() { Log.e(TAG, "setRelayIntervalChanged 103 success") }
            override fun onError(code: String?, error: String?) { Log.e(TAG, "setRelayIntervalChanged 103 error($code, $error)") }
        })
        }
    /**
     * The index is used directly as the dp id, so index 2 reads dp "2". It returns false when the
     * dp is absent.
     */
    fun getSwitch(index: Int) : Boolean { return deviceBean?.dps?.get("$index") as Boolean? ?: false }
    /**
     * Returns the cloud-side name for that dp, or an empty string when none is cached.
     */
    fun getSwitchName(index: Int) : String { return deviceBean?.dpName?.get("$index") ?: "" }

    /**
     * Renames a dp through a cloud API call that passes the device id as both devId and gwId. On
     * success the listener gets the requested name, since the response is only logged.
     */
    fun setSwitchName(index: Int, name: String) {
        val map = HashMap<String, String>()
        val devId = deviceBean?.devId ?: ""
        map["devId"] = devId
        map["gwId"] = devId
        map["dpId"] = index.toString()
        map["name"] = name
        TuyaHomeSdk.getRequestInstance().requestWithApiName<String?>("s.m.dev.dp.name.update", "1.0", map, String::class.java, object : ITuyaDataCallback<String?> {
            override fun onSuccess(result: String?) {
                Log.e(TAG, "requestWithApiName.onSuccess() $result")
                tuyaGarageRelayListener?.onRelayNameChanged(index, name)
            }
            override fun onError(errorCode: String?, errorMessage: String?) {
                Log.e(TAG, "requestWithApiName.onError() $errorCode, $errorMessage")
                tuyaGarageRelayListener?.onError(errorCode ?: "", errorMessage ?: "")
            }
        })
    }

    /**
     * For index 2 and state true this publishes {"2":true}. Success is only logged, and the relay
     * change reaches the listener later through onDpUpdate.
     */
    fun toggleSwitch(index: Int, state: Boolean) {
        tuyaLockDevice.publishDps("{\"${index}\":${state}}", object : IResultCallback {
            override fun onSuccess() { Log.e(TAG, "toggleSwitch #$index success") }
            override fun onError(code: String?, error: String?) { tuyaGarageRelayListener?.onError(code ?: "", error ?: ""); Log.e(TAG, "toggleSwitch error($code, $error)")}
        })
    }

    /**
     * Publishes dp "13" with one boolean for all relays together.
     */
    fun toggleAllSwitch(state: Boolean) {
        tuyaLockDevice.publishDps("{\"13\":${state}}", object : IResultCallback {
            override fun onSuccess() { Log.e(TAG, "toggleSwitch success") }
            override fun onError(code: String?, error: String?) { tuyaGarageRelayListener?.onError(code ?: "", error ?: ""); Log.e(TAG, "toggleSwitch error($code, $error)") }
        })
    }

    /**
     * Uses the same offset as onDpUpdate, so index 1 reads dp "7". It returns 0 when the dp is
     * absent.
     */
    fun getRelayTimer(index: Int) : Int { return (deviceBean?.dps?.get("${index + 6}") as Int?) ?: 0  }

    /**
     * For index 2 and time 60 this publishes {"8":60}.
     */
    fun setRelayTimer(index: Int, time: Int) {
        tuyaLockDevice.publishDps("{\"${index + 6}\":${time}}", object : IResultCallback {
            override fun onSuccess() { Log.e(TAG, "setRelayTimer success") }
            override fun onError(code: String?, error: String?) { tuyaGarageRelayListener?.onError(code ?: "", error ?: ""); Log.e(TAG, "setRelayTimer error($code, $error)") }
        })
    }

    /**
     * Dp "102" holds the mode as a string. When it is absent, fromString receives an empty string.
     */
    fun getMode() : ITuyaInterface.SwitchMode { return ITuyaInterface.SwitchMode.fromString(deviceBean?.dps?.get("102") as String? ?: "") }

    /**
     * The mode string is quoted so that dp "102" receives a JSON string rather than a number or
     * boolean.
     */
    fun toggleMode(mode: ITuyaInterface.SwitchMode) {
        tuyaLockDevice.publishDps("{\"102\":\"${mode.mode}\"}", object : IResultCallback {
            override fun onSuccess() { Log.e(TAG, "toggleSwitch success") }
            override fun onError(code: String?, error: String?) { tuyaGarageRelayListener?.onError(code ?: "", error ?: ""); Log.e(TAG, "toggleSwitch error($code, $error)") }
        })
    }

    override fun setITuyaSettingsListener(listener: ITuyaInterface.ITuyaSettingsListener?) {
        tuyaListener = listener
    }

    /**
     * Fetches all temporary passwords and then issues one delete per entry. Each delete result is
     * only logged, and a failed fetch is ignored silently.
     */
    fun cleanAllPassword() {
        tuyaLockDevice.getTempPasswords(object : ITuyaResultCallback<List<TempPassword>> {
            override fun onSuccess(result: List<TempPassword>?) {
                result?.forEach {
                    tuyaLockDevice.deleteTempPassword(it.id, object : ITuyaResultCallback<Boolean> {
                        override fun onSuccess(result: Boolean?) { Log.e(TAG, "remove success ${result} ${it.name}") }
                        override fun onError(errorCode: String?, errorMessage: String?) { Log.e(TAG, "remove failed ${errorCode} ${errorMessage} ${it.name}") }})
                }
            }; override fun onError(errorCode: String?, errorMessage: String?) {}})
    }

    /**
     * Logs each password's invalid, effective and creation times, then logs the names of entries
     * with status 3 as valid.
     */
    fun printAllTempPasswords() {
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        tuyaLockDevice.getTempPasswords(object : ITuyaResultCallback<List<TempPassword>> {
            override fun onSuccess(result: List<TempPassword>?) {
                result?.forEach { Log.e(TAG, "passwords: ${sdf.format(it.invalidTime)} ${sdf.format(it.effectiveTime)} ${sdf.format(it.createTime)} ${it}")}
                result?.filter { it.status == 3 }?.forEach { Log.e(TAG, "valid passwords: ${it.name}") }
            }
            override fun onError(errorCode: String?, errorMessage: String?) {}})
    }

    /**
     * On success the password goes to tuyaListener. On failure onFailed is called with no details.
     */
    fun createDynamicPassword() {
        tuyaLockDevice.getDynamicPassword(object : ITuyaResultCallback<String> {
            override fun onSuccess(dynamicPassword: String) { tuyaListener?.onPasswordCreated(dynamicPassword) }
            override fun onError(code: String, message: String) { Log.e(TAG, "get lock dynamic password failed: code = $code  message = $message"); tuyaListener?.onFailed() }})
    }

    /**
     * Issues three independent requests whose results are only logged and never returned or
     * forwarded. The two record queries pass 0 and 100.
     */
    fun getRecords() {
        val list = ArrayList<String>()
        tuyaLockDevice.getRecords(
            list,
            0,
            100,
            object : ITuyaResultCallback<Record> {

                override fun onError(code: String, message: String) {
                    Log.e(TAG, "getRecords failed: code = $code  message = $message")
                }

                override fun onSuccess(recordBean: Record) {
                    Log.e(TAG, "getRecords success: recordBeans = $recordBean")
                    recordBean.datas?.forEach { record -> Log.e(TAG, "recordBean = $record") }
                }
            }
        )
        tuyaLockDevice.getUnlockRecords(
            0,
            100,
            object : ITuyaResultCallback<Record> {

                override fun onError(code: String, message: String) {
                    Log.e(TAG, "getUnlockRecords failed: code = $code  message = $message")
                }

                override fun onSuccess(recordBean: Record) {
                    Log.e(TAG, "getUnlockRecords success: recordBean = $recordBean")
                    recordBean.datas?.forEach { record -> Log.e(TAG, "recordBean = $record") }
                }
            }
        )
        tuyaLockDevice.getLockUsers(object: ITuyaResultCallback<List<WifiLockUser>> {
            override fun onError(code: String, message: String) { Log.e(TAG, "get lock users failed: code = $code  message = $message")}
            override fun onSuccess(wifiLockUser: List<WifiLockUser>) { Log.e(TAG, "get lock users success: wifiLockUser = $wifiLockUser");
                wifiLockUser.forEach { user -> Log.e(TAG, "wifiLockUser = $user") } }})
    }

    // ITuyaInterface

    override fun getSupplyType(): ITuyaInterface.SupplyType {
            // Dp "146" is stored as a string and parsed to an int. 0 maps to BATTERY and 1 to
            // CHARGING, and any other number gives NO_SUPPLY. An absent dp counts as 0 and so
            // reports BATTERY.
            when ((deviceBean?.dps?.get("146") as String?)?.toInt() ?: 0) {
                0 -> { return ITuyaInterface.SupplyType.BATTERY }
                1 -> { return ITuyaInterface.SupplyType.CHARGING }
            }
            return ITuyaInterface.SupplyType.NO_SUPPLY
        }

    /**
     * This device reports fixed defaults for camera, sensor and SD-card features, and the related
     * setters do nothing.
     */
    override fun getSDCardState(): ITuyaInterface.SDCardStatus { return ITuyaInterface.SDCardStatus.UNKNOWN }

    override fun openDoor() {}

    override fun getSDCardSpace(): ITuyaInterface.SDCardSpace { return ITuyaInterface.SDCardSpace(0, 0, 0) }

    override fun formatSDCard() {}

    override fun getHumanoidFiltering(): Boolean { return false }

    override fun setHumanoidFiltering(state: Boolean) {}

    override fun setLEDIndicator(state: Boolean) {}

    override fun setMotionSens(level: Int) {}

    override fun setPIRSens(level: Int) {}

    /**
     * For id "abc" and switchNumber 2 this queries the task "abc_switch2". The timers are copied
     * into a new list, which is empty when the result is null, and passed to onRelayTaskReceived.
     */
    fun getTimerTask(switchNumber: Int) {
        TuyaHomeSdk.getTimerInstance().getTimerList("${id}_switch${switchNumber}", id, TimerDeviceTypeEnum.DEVICE, object : ITuyaDataCallback<TimerTask> {
            override fun onSuccess(result: TimerTask?) {
                Log.e(TAG, "getTimerList onSuccess ${result}")
                val arrayList = ArrayList<Timer>()
                result?.timerList?.forEach {
                    timer -> arrayList.add(timer)
                    Log.e(TAG, "${timer} ${timer.date} ${timer.dpId} ${timer.isAppPush} ${timer.isOpen} ${timer.loops} ${timer.remark} ${timer.status} ${timer.time} ${timer.timerId} ${timer.value}")
                }
                tuyaGarageRelayListener?.onRelayTaskReceived(arrayList)
            }
            override fun onError(errorCode: String?, errorMessage: String?) {
                tuyaGarageRelayListener?.onError(errorCode ?: "", errorMessage ?: "")
                Log.e(TAG, "timerTask onSuccess $errorCode $errorMessage")
            }
        })
    }

    /**
     * task.value must be a JSON dp map. Its first key names the switch, so a value of {"1":true}
     * with time "08:00" builds the action {"dps":{"1":true},"time":"08:00"} under the task name
     * "<id>_switch1", which getTimerTask(1) later lists. The timer id is a random Long that is
     * written into task.timerId only on success, and the new timer starts with status 1.
     */
    fun addTimerTask(task: Timer) {
        val dpId = (Gson().fromJson<HashMap<String, Any>>(task.value, object : TypeToken<HashMap<String, Any>>() {}.type)).keys.first()
        val action = "{\"dps\":${task.value},\"time\":\"${task.time}\"}"
        Log.e(TAG, "addTimerTask HEEEERE" + action)
        val newTimerId = Random.nextLong()
        val timerBuilder = TuyaTimerBuilder.Builder().timerId(newTimerId).taskName("${id}_switch${dpId}").devId(id).deviceType(TimerDeviceTypeEnum.DEVICE).actions(action).loops(task.loops).aliasName(task.remark).status(1).appPush(task.isAppPush).build()
        TuyaHomeSdk.getTimerInstance().addTimer(timerBuilder, object : IResultCallback {
            override fun onError(code: String?, error: String?) { Log.e(TAG, "addTimer onError $code $error"); tuyaGarageRelayListener?.onError(code ?: "", error ?: "") }
            override fun onSuccess() { task.timerId = newTimerId.toString(); tuyaGarageRelayListener?.onRelayTaskAdded(task); Log.e(TAG, "addTimer success") }
        })
    }

    /**
     * Deletes the timer by its timerId. The listener receives the same task object back on
     * success.
     */
    fun removeTimerTask(task: Timer) {
        TuyaHomeSdk.getTimerInstance().updateTimerStatus(id, TimerDeviceTypeEnum.DEVICE, arrayListOf(task.timerId), TimerUpdateEnum.DELETE, object : IResultCallback {
            override fun onError(code: String?, error: String?) { Log.e(TAG, "updateTimerStatus.DELETE onError $code $error"); tuyaGarageRelayListener?.onError(code ?: "", error ?: "") }
            override fun onSuccess() { Log.e(TAG, "updateTimerStatus.DELETE onSuccess "); tuyaGarageRelayListener?.onRelayTaskRemoved(task) }
        })
    }

    /**
     * Rebuilds the action the same way addTimerTask does but keeps the task's own status. It
     * parses timerId as a Long, so the task must carry an id assigned by addTimerTask or returned
     * by getTimerTask. No task name is set here.
     */
    fun updateTimerTask(task: Timer) {
        val action = "{\"dps\":${task.value},\"time\":\"${task.time}\"}"
        Log.e(TAG, "updateTimerTask HEEEERE" + action)
        val timerBuilder = TuyaTimerBuilder.Builder().devId(id).timerId(task.timerId.toLong()).deviceType(TimerDeviceTypeEnum.DEVICE).actions(action).loops(task.loops).aliasName(task.remark).status(task.status).appPush(task.isAppPush).build()
        TuyaHomeSdk.getTimerInstance().updateTimer(timerBuilder, object : IResultCallback {
            override fun onError(code: String?, error: String?) { Log.e(TAG, "updateTimer onError $code $error"); tuyaGarageRelayListener?.onError(code ?: "", error ?: "") }
            override fun onSuccess() { tuyaGarageRelayListener?.onRelayTaskUpdated(task); Log.e(TAG, "updateTimer success") }
        })
    }

    /**
     * Like the other getters in this group, it returns a fixed value because the relay has no such
     * sensor or battery.
     */
    override fun getLEDIndicator(): Boolean { return false }
    override fun getBatteryAlarmLevel(): Int { return 0 }
    override fun getBatteryLevel(): Int { return 0 }
    override fun getMotionSens(): Int { return 0 }
    override fun getPIRSens(): Int { return 0 }
    override fun getPIRState(): Boolean = false
    override fun getMotionState(): Boolean = false

    override fun isBatteryDevice(): Boolean = false

    /**
     * This setter and the next three overrides have empty bodies, so calls to them have no effect
     * on this device.
     */
    override fun setBatteryAlarmLevel(level: Int) {

    }

    override fun setBatteryListener(batteryListener: ITuyaInterface.BatteryListener) {

    }

    override fun enableMotion(state: Boolean) {

    }

    override fun isSupportMotion(): Boolean = false

    override fun enablePIR(state: Boolean) {

    }

    override fun isSupportPIR(): Boolean = false

    override fun isSupportHumanoidFiltering(): Boolean = false

    override fun isSupportLEDIndicator(): Boolean = false
}
