/*
 * Wraps one Zigbee curtain motor reached through the Tuya SDK: it reads cached data points,
 * publishes commands and manages the device's timers. On creation it loads the device bean from
 * the SDK's data cache. It also registers a listener that merges every pushed data-point update
 * into that bean's dps map and forwards curtain-relevant ones to tuyaSmartCurtainListener. Getters
 * read that shared map, so their answers follow the latest push. Setters and timer calls are
 * asynchronous, and their outcome reaches callers only through listener callbacks or logs, never
 * through return values. Most ITuyaInterface members unrelated to curtains answer with fixed
 * values.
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
 * act ties the listener registration to the activity's lifetime; id serves both as the device id
 * and as the prefix of timer task names.
 */
class DeviceZigbeeTuyaCurtain(val act: Activity, var homeId: Long, var id: String) : ITuyaInterface {
    private val TAG = DeviceZigbeeTuyaCurtain::class.qualifiedName
    /**
     * Holds the cached device record; its dps map is changed in place by the device listener and
     * read by the getters, which fall back to defaults while the bean is null.
     */
    var deviceBean: DeviceBean? = null
    var deviceInstance: ITuyaDevice? = null
    val tuyaLockManager: ITuyaLockManager =
        TuyaOptimusSdk.getManager(ITuyaLockManager::class.java) as ITuyaLockManager
    /**
     * Commands to the curtain are published through this handle, obtained for the same id.
     */
    val tuyaLockDevice: ITuyaWifiLock = tuyaLockManager.getWifiLock(id)
    var tuyaListener: ITuyaInterface.ITuyaSettingsListener? = null
    /**
     * Receives curtain state, timer results and errors; when it is null, these events are only
     * logged.
     */
    var tuyaSmartCurtainListener: TuyaSmartCurtainListener? = null

    /**
     * Every method has an empty default body, so an implementer overrides only the events it
     * needs.
     */
    interface TuyaSmartCurtainListener {
        fun onStateChanged(state: String) {}
        fun onProgressChanged(progress: Int) {}
        fun onQuickCalibrationChanged(value: Int) {}
        fun onMotorSteeringChanged(value: Boolean) {}

        fun onCurtainTaskReceived(task: ArrayList<Timer>) {}
        fun onCurtainTaskRemoved(task: Timer) {}
        fun onCurtainTaskAdded(task: Timer) {}
        fun onCurtainTaskUpdated(task: Timer) {}

        fun onError(error: String, msg: String) {}
    }

    private val tuyaDeviceListener = object : IDevListener {
        // Parses the pushed JSON object of data points, writes each one into the cached dps, then
        // dispatches by data-point id: "1" state, "2" progress, "8" motor direction, "10" quick
        // calibration. Other ids are stored but not forwarded.
        override fun onDpUpdate(devId: String?, dpStr: String?) {
            Log.e(TAG, "onDpUpdate $devId $dpStr")
            val info = deviceBean
            // Updates that arrive while the device bean is null are dropped.
            if (info != null) {
                Log.e(TAG, "onDpUpdate1")
                // Gson decodes every JSON number in an untyped map as a Double.
                val map: Map<String, Any> =
                    Gson().fromJson(dpStr ?: "", object : TypeToken<Map<String, Any>>() {}.type)
                Log.e(TAG, "onDpUpdate2 $map")
                for (entry in map.entries) {
                    Log.e(TAG, "onDpUpdate3 $entry ${entry.key} ${entry.value}")

                    // Converting to Int lets the getters read stored numbers with as Int?; for
                    // example a pushed progress of 50 arrives as 50.0 and is stored as 50.
                    val finalValue: Any = if (entry.value is Double) {
                        (entry.value as Double).toInt()
                    } else {
                        entry.value
                    }

                    // The value is stored before dispatch, so a listener that calls a getter
                    // already sees the new value.
                    info.dps.put(entry.key, finalValue)
                    Log.e(TAG, "onDpUpdate4 ${info.dps}")

                    when (entry.key) {
                        "1" -> {
                            tuyaSmartCurtainListener?.onStateChanged(finalValue as String)
                        }

                        "2" -> {
                            tuyaSmartCurtainListener?.onProgressChanged((entry.value as Double).toInt())
                        }

                        "8" -> {
                            // The listener gets true only for "forward"; any other direction
                            // string maps to false.
                            tuyaSmartCurtainListener?.onMotorSteeringChanged((finalValue as String) == "forward")
                        }

                        "10" -> {
                            tuyaSmartCurtainListener?.onQuickCalibrationChanged((entry.value as Double).toInt())
                        }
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


    init {
        deviceInstance?.unRegisterDevListener()
        // Reads the device from the SDK's local cache rather than the network.
        deviceBean = TuyaHomeSdk.getDataInstance().getDeviceBean(id)

        deviceInstance = TuyaHomeSdk.newDeviceInstance(deviceBean?.devId)
        deviceInstance?.registerDevListener(tuyaDeviceListener)
        // Unregistering when the activity is destroyed stops pushes into this object once its
        // screen is gone.
        act.doOnDestroy { deviceInstance?.unRegisterDevListener() }

        Log.e(TAG, "dps = ${deviceBean?.dps} dpName = ${deviceBean?.dpName}")
    }

    fun getCurtainState(): String {
        // Returns the last known value of data point "1", or "stop" when it has never been
        // reported.
        return deviceBean?.dps?.get("1") as String? ?: "stop"
    }

    private fun controlCurtain(action: String) {
        // Sends {"1":"<action>"}, for example {"1":"open"}; the result is only logged, and the new
        // state arrives later through onDpUpdate.
        tuyaLockDevice.publishDps("{\"1\":\"${action}\"}", object : IResultCallback {
            override fun onError(code: String?, error: String?) {
                Log.e(TAG, "controlCurtain 1 ${action} error($code, $error)")
            }

            override fun onSuccess() {
                Log.e(TAG, "controlCurtain 1 ${action} success")
            }
        })
    }

    fun open() {
        controlCurtain("open")
    }

    fun close() {
        controlCurtain("close")
    }

    fun stop() {
        controlCurtain("stop")
    }

    fun setProgress(progress: Int) {
        // Publishes data point 2 as a bare number, for example {"2":40}; no range check is made
        // here.
        tuyaLockDevice.publishDps("{\"2\":${progress}}", object : IResultCallback {
            override fun onError(code: String?, error: String?) {
                Log.e(TAG, "setProgress 2 error($code, $error)")
            }

            override fun onSuccess() {
                Log.e(TAG, "setProgress 2 success")
            }
        })
    }

    fun getCurrentProgress() : Int {
        // Reads data point 2 as an Int; values pushed through onDpUpdate have already been
        // converted from Double.
        return deviceBean?.dps?.get("2") as Int? ?: 0
    }

    fun getSwitchName(index: Int): String {
        // Looks up the display name keyed by the index as text, so index 1 looks up "1"; returns
        // empty when absent.
        return deviceBean?.dpName?.get(index.toString()) ?: ""
    }

    fun getRelayTimer(index: Int): Int {
        // Maps the index to data point index + 6, so index 1 reads "7" and index 2 reads "8";
        // returns 0 when absent.
        return deviceBean?.dps?.get((index + 6).toString()) as Int? ?: 0
    }

    fun getMode(): ITuyaInterface.SwitchMode {
        // A missing data point 102 is passed on as an empty string for SwitchMode.fromString to
        // resolve.
        return ITuyaInterface.SwitchMode.fromString(deviceBean?.dps?.get("102") as String? ?: "")
    }

    fun setQuickCalibration(value: Int) {
        tuyaLockDevice.publishDps("{\"10\":$value}", object : IResultCallback {
            override fun onError(code: String?, error: String?) {
                // Unlike the open, close, stop and progress commands, a failure here is forwarded
                // to the listener.
                tuyaSmartCurtainListener?.onError(code ?: "", error ?: "")
                Log.e(TAG, "setQuickCalibration error($code, $error)")
            }

            override fun onSuccess() {
                Log.e(TAG, "setQuickCalibration success")
            }
        })
    }

    fun getQuickCalibration(): Int {
        return deviceBean?.dps?.get("10") as Int? ?: 0
    }

    fun setMotorSteering(state: Boolean) {
        // true selects "forward" and false "back", matching how getMotorSteering and onDpUpdate
        // read data point 8.
        val value = if (state) "forward" else "back"
        tuyaLockDevice.publishDps("{\"8\":\"${value}\"}", object : IResultCallback {
            override fun onError(code: String?, error: String?) {
                tuyaSmartCurtainListener?.onError(code ?: "", error ?: "")
                Log.e(TAG, "setQuickCalibration error($code, $error)")
            }

            override fun onSuccess() {
                Log.e(TAG, "setQuickCalibration success")
            }
        })
    }

    fun getMotorSteering(): Boolean {
        // An absent data point 8 becomes an empty string and therefore false.
        return (deviceBean?.dps?.get("8") ?: "") as String == "forward"
    }

    override fun setITuyaSettingsListener(listener: ITuyaInterface.ITuyaSettingsListener?) {
        tuyaListener = listener
    }

    override fun isBatteryDevice(): Boolean {
        // Battery power is inferred only from the presence of data point 147, whatever its value.
        return deviceBean?.dps?.containsKey("147") ?: false
    }

    override fun getSupplyType(): ITuyaInterface.SupplyType {
        // Data point 146 is read as a numeric string: "0" or an absent value gives BATTERY, "1"
        // gives CHARGING, anything else NO_SUPPLY.
        return when ((deviceBean?.dps?.get("146") as String?)?.toInt() ?: 0) {
            0 -> ITuyaInterface.SupplyType.BATTERY
            1 -> ITuyaInterface.SupplyType.CHARGING
            else -> ITuyaInterface.SupplyType.NO_SUPPLY
        }
    }

    override fun getBatteryLevel(): Int {
        // Maps the level word in data point 11 to a percentage: high 100, medium 66, low 33; an
        // absent value defaults to "poweroff" and, like any other word, gives 0.
        return when (deviceBean?.dps?.get("11") as String? ?: "poweroff") {
            "high" -> 100
            "medium" -> 66
            "low" -> 33
            else -> 0
        }
    }

    /**
     * From here to openDoor, every member except getRelayCountByPID does nothing or returns a
     * fixed value, so callers see battery listening, SD card, LED, PIR and motion as absent or
     * unsupported.
     */
    override fun setBatteryListener(batteryListener: ITuyaInterface.BatteryListener) {
    }

    //sdcard
    override fun getSDCardState(): ITuyaInterface.SDCardStatus {
        return ITuyaInterface.SDCardStatus.UNKNOWN
    }

    override fun formatSDCard() {
    }

    override fun getSDCardSpace(): ITuyaInterface.SDCardSpace {
        return ITuyaInterface.SDCardSpace(0, 0, 0)
    }

    override fun isSupportLEDIndicator(): Boolean {
        return false
    }

    override fun getLEDIndicator(): Boolean {
        return false
    }

    override fun setLEDIndicator(state: Boolean) {

    }

    fun getRelayCountByPID(): Int {
        // Reads the product id fresh from the SDK cache instead of from deviceBean; the result is
        // 4 only when that id is in TUYA_SMARTRELAY4_12V_PIDS_DEV or TUYA_SMARTRELAY4_12V_PIDS,
        // and 0 otherwise.
        val pid = TuyaHomeSdk.getDataInstance().getDeviceBean(this.deviceBean?.devId)?.productId


        return if ((Constants.TUYA_SMARTRELAY4_12V_PIDS_DEV + Constants.TUYA_SMARTRELAY4_12V_PIDS).contains(
                pid
            )
        ) {
            4
        } else {
            0
        }
    }

    //motion
    override fun enablePIR(state: Boolean) {

    }

    override fun isSupportPIR(): Boolean {
        return false
    }

    override fun getPIRState(): Boolean {
        return false
    }

    override fun enableMotion(state: Boolean) {

    }

    override fun isSupportMotion(): Boolean {
        return false
    }

    override fun getMotionState(): Boolean {
        return false
    }

    override fun setPIRSens(level: Int) {

    }

    override fun getPIRSens(): Int {
        return 0
    }

    override fun setMotionSens(level: Int) {

    }

    override fun getMotionSens(): Int {
        return 0
    }

    override fun getHumanoidFiltering(): Boolean {
        return false
    }

    override fun setHumanoidFiltering(state: Boolean) {

    }

    override fun isSupportHumanoidFiltering(): Boolean {
        return false
    }

    override fun setBatteryAlarmLevel(level: Int) {

    }

    override fun getBatteryAlarmLevel(): Int {
        return 0
    }

    override fun openDoor() {

    }

    fun getTimerTask() {
        // Lists timers under the task name id_switch1, the name addTimerTask gives a task whose
        // value starts with data point "1". The whole list is delivered in one
        // onCurtainTaskReceived call and is empty if the result holds none.
        TuyaHomeSdk.getTimerInstance().getTimerList(id + "_switch1", id, TimerDeviceTypeEnum.DEVICE, object : ITuyaDataCallback<TimerTask> {
                override fun onSuccess(result: TimerTask?) {
                    Log.e(TAG, "getTimerList onSuccess $result")

                    val list: ArrayList<Timer> = ArrayList<Timer>()

                    result?.timerList?.forEach({
                        list.add(it)
                        Log.e(TAG, "$it ${it.date} ${it.dpId} ${it.isAppPush} ${it.isOpen} ${it.loops} ${it.remark} ${it.status} ${it.time} ${it.timerId} ${it.value}")
                    })

                    tuyaSmartCurtainListener?.onCurtainTaskReceived(list)
                }

                override fun onError(errorCode: String?, errorMessage: String?) {
                    tuyaSmartCurtainListener?.onError(errorCode ?: "", errorMessage ?: "")
                    Log.e(TAG, "timerTask onSuccess $errorCode $errorMessage")
                }
            })
    }

    fun addTimerTask(task: Timer) {
        // task.value must be a JSON object with at least one key, such as {"1":"open"}, because
        // first() throws on an empty object.
        val datapoints = Gson().fromJson<HashMap<String, Any>>(
            task.value,
            object : TypeToken<HashMap<String, Any>>() {}.type
        )
        // The first key names the task, so {"1":"open"} for device abc yields the task name
        // abc_switch1.
        val datapoint: String = datapoints.keys.first()
        // Wraps the value and the time as the timer action, for example
        // {"dps":{"1":"open"},"time":"08:30"}.
        val format = "{\"dps\":${task.value},\"time\":\"${task.time}\"}"


        Log.e(TAG, "addTimerTask HEEEERE" + format)

        // The timer id is random, and onCurtainTaskAdded receives the caller's task, carrying this
        // generated id.
        val newTimerId = Random.nextLong()
        val timer = TuyaTimerBuilder.Builder()
            .timerId(newTimerId)
            .taskName("${id}_switch${datapoint}")
            .devId(id)
            .deviceType(TimerDeviceTypeEnum.DEVICE)
            .actions(format)
            .loops(task.loops)
            .aliasName(task.remark)
            .status(1)
            .appPush(task.isAppPush)
            .build()

        TuyaHomeSdk.getTimerInstance().addTimer(timer, object : com.tuya.smart.sdk.api.IResultCallback{
            override fun onError(code: String?, error: String?) {
                Log.e(TAG, "addTimer onError $code $error")
                tuyaSmartCurtainListener?.onError(code ?: "", error ?: "")
            }

            override fun onSuccess() {
                // The id is copied into the task only after the timer is accepted, so a failed add
                // leaves the caller's task unchanged.
                task.timerId = newTimerId.toString()
                tuyaSmartCurtainListener?.onCurtainTaskAdded(task)
                Log.e(TAG, "addTimer success")
            }
        })


    }

    fun removeTimerTask(task: Timer) {
        // Deletes by timer id alone; on success the listener gets back the same task object.
        TuyaHomeSdk.getTimerInstance().updateTimerStatus(
            id,
            TimerDeviceTypeEnum.DEVICE,
            arrayListOf(task.timerId),
            TimerUpdateEnum.DELETE,
            object : com.tuya.smart.sdk.api.IResultCallback {
                override fun onError(code: String?, error: String?) {
                    Log.e(TAG, "updateTimerStatus.DELETE onError $code $error")
                    tuyaSmartCurtainListener?.onError(code ?: "", error ?: "")
                }

                override fun onSuccess() {
                    Log.e(TAG, "updateTimerStatus.DELETE onSuccess ")
                    tuyaSmartCurtainListener?.onCurtainTaskRemoved(task)
                }
            }
        )
    }

    fun updateTimerTask(task: Timer) {

        // Builds the action the same way as addTimerTask.
        val format = "{\"dps\":${task.value},\"time\":\"${task.time}\"}"

        Log.e(TAG, "updateTimerTask $format")

        // task.timerId must hold a numeric string, such as one set by addTimerTask, because toLong
        // throws otherwise. The task's own status is sent as it is rather than forced to 1.
        TuyaHomeSdk.getTimerInstance().updateTimer(
            TuyaTimerBuilder.Builder()
                .devId(id)
                .timerId(task.timerId.toLong())
                .deviceType(TimerDeviceTypeEnum.DEVICE)
                .actions(format)
                .loops(task.loops)
                .aliasName(task.remark)
                .status(task.status)
                .appPush(task.isAppPush)
                .build(), object : IResultCallback {
                override fun onError(code: String?, error: String?) {
                    Log.e(TAG, "updateTimer onError $code $error")
                    tuyaSmartCurtainListener?.onError(code ?: "", error ?: "")
                }

                override fun onSuccess() {
                    tuyaSmartCurtainListener?.onCurtainTaskUpdated(task)
                    Log.e(TAG, "updateTimer success")
                }
            }
        )
    }
}
