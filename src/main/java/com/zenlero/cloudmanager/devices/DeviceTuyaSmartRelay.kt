/*
 * Wraps one Tuya device, picked by id, for reading and writing its relay data points and timers,
 * and also exposes lock password and record calls through a Wi-Fi lock handle. Construction loads
 * the cached DeviceBean and registers a device listener. That listener merges pushed data point
 * changes into deviceBean.dps and forwards them to tuyaSmartRelayListener, and the getters read
 * from that cache. Setters publish small JSON data point strings and report only failures; the new
 * state arrives later through onDpUpdate. Timer tasks are grouped in the SDK under the name
 * "<id>_switch<n>", shared by the get and add paths.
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

@Suppress("SameParameterValue", "UNCHECKED_CAST", "SpellCheckingInspection",
    "UNNECESSARY_SAFE_CALL", "unused"
)
/**
 * homeId is stored but never read here; id keys the device bean, the lock handle and every timer
 * request.
 */
class DeviceTuyaSmartRelay(val act:Activity, var homeId:Long, var id:String) : ITuyaInterface {
    val TAG = DeviceTuyaSmartRelay::class.qualifiedName
    /**
     * Set through setITuyaSettingsListener; only createDynamicPassword reports to it, while the
     * relay methods report to tuyaSmartRelayListener.
     */
    var tuyaListener:ITuyaInterface.ITuyaSettingsListener? = null

    /**
     * Callbacks for relay state pushed from the device and for results of cloud requests.
     * onRelayChanged, onTurnRelayOnOnPowerChanged, onRelayTimerChanged and onRelayIntervalChanged
     * have no default body, so implementers must provide them; the rest default to doing nothing.
     */
    interface TuyaSmartRelayListener {
        fun onError(error:String, msg:String) {}
        fun onRelayChanged(index:Int, state:Boolean)
        fun onTurnRelayOnOnPowerChanged(state:Boolean)
        fun onRelayTimerChanged(index:Int, time:Int)
        fun onRelayModeChanged(mode:ITuyaInterface.SwitchMode) {}
        fun onRelayIntervalChanged(interval:Int)
        fun onRelayNameChanged(index:Int, name:String) {}
        fun onRelayTaskReceived(task:ArrayList<Timer>) {}
        fun onRelayTaskAdded(task:Timer) {}
        fun onRelayTaskUpdated(task:Timer) {}
        fun onRelayTaskRemoved(task:Timer) {}
    }

    /**
     * Nullable and checked with ?. at every call, so events are dropped silently while no listener
     * is set.
     */
    var tuyaSmartRelayListener:TuyaSmartRelayListener? = null

    /**
     * Both the manager and the lock handle are fetched while the object is built, so every
     * publishDps and password call below goes through tuyaLockDevice for this id.
     */
    val tuyaLockManager: ITuyaLockManager = TuyaOptimusSdk.getManager(ITuyaLockManager::class.java)
    val tuyaLockDevice: ITuyaWifiLock = tuyaLockManager.getWifiLock(id)

    /**
     * Receives SDK pushes for this device, and only onDpUpdate changes any state; the other
     * callbacks just log.
     */
    private val tuyaDeviceListener = object : IDevListener {
        override fun onDpUpdate(devId:String?,dpStr:String?) {
            try {
                Log.e(TAG, "onDpUpdate " + devId + " " + dpStr)
                val updatedDevice = deviceBean
                if (updatedDevice != null) {
                    Log.e(TAG, "onDpUpdate1")
                    // Gson reads the payload as a map from data point id to value; nothing is
                    // merged if deviceBean is still null.
                    val firstMap: Map<String, Any?> = Gson().fromJson(dpStr ?: "",
                        object : TypeToken<Map<String, Any?>>() {}.type
                    )
                    Log.e(TAG, "onDpUpdate2 " + firstMap)
                    for (m in firstMap.entries) {
                        Log.e(TAG, "onDpUpdate3 " + m + " " + m.key + " " + m.value)
                        // Gson parses every JSON number as Double, so 30 arrives as 30.0 and is
                        // cached as Int 30; the getters below cast cached numbers with as Int? and
                        // depend on this conversion.
                        val v = if (m.value is Double) (m.value as Double).toInt() else m.value
                        updatedDevice.dps.put(m.key, v)
                        Log.e(TAG, "onDpUpdate4 " + updatedDevice.dps)
                        // The cache is written before dispatch, so a listener that calls a getter
                        // from its callback already sees the new value; for example key "3" with
                        // true gives onRelayChanged(3, true) and key "103" with 10.0 gives
                        // onRelayIntervalChanged(10).
                        when (m.key) {
                            "1", "2", "3", "4" -> tuyaSmartRelayListener?.onRelayChanged(
                                m.key.toInt(), m.value as Boolean)
                            "101" -> tuyaSmartRelayListener?.onTurnRelayOnOnPowerChanged(
                                m.value as Boolean)
                            // timer data points are the switch index offset by 6
                            "7", "8", "9", "10" -> tuyaSmartRelayListener?.onRelayTimerChanged(
                                m.key.toInt() - 6, (m.value as Double).toInt())
                            "102" -> tuyaSmartRelayListener?.onRelayModeChanged(ITuyaInterface.SwitchMode.fromString(m.value as String))
                            "103" -> tuyaSmartRelayListener?.onRelayIntervalChanged((m.value as Double).toInt())
                        }
                    }
                }
            } catch (ex:Exception) {
                // Any cast or parse failure stops processing of the remaining entries in that
                // update, but entries already written to dps stay cached.
                Log.e(TAG, ex.toString())
            }
        }

        override fun onStatusChanged(devId:String?, online:Boolean) {
            Log.e(TAG,"onStatusChanged " + devId + " " + online.toString())
        }
        override fun onRemoved(devId:String?) {
            Log.e(TAG,"onRemoved "+ devId)
        }
        override fun onDevInfoUpdate(devId:String?) {
            Log.e(TAG,"onDevInfoUpdate "+ devId)
        }
        override fun onNetworkStatusChanged(devId:String?, status:Boolean) {
            Log.e(TAG,"onNetworkStatusChanged "+ devId + " " + status.toString())
        }
    }

    var deviceInstance: ITuyaDevice? = null
    var deviceBean: DeviceBean? = null

    /**
     * The bean comes from the SDK's local data cache, so dps and dpName reflect whatever that
     * cache held when the object was built.
     */
    init {
        deviceInstance?.unRegisterDevListener()
        deviceBean = TuyaHomeSdk.getDataInstance().getDeviceBean(id)
        deviceInstance = TuyaHomeSdk.newDeviceInstance(deviceBean?.devId)
        deviceInstance?.registerDevListener(tuyaDeviceListener)
        // Ties the listener's lifetime to the activity, so pushes stop once the activity is
        // destroyed.
        act.doOnDestroy { deviceInstance?.unRegisterDevListener() }
        Log.e(TAG,"dps = ${deviceBean?.dps} dpName = ${deviceBean?.dpName}")
    }

    /**
     * startTime and endTime become the password's effective and invalid times; the result is only
     * logged, and no listener is called on success or failure.
     */
    fun createTempPassword(startTime:Long, endTime:Long, name:String, password:String) {
        val builder = TempPasswordBuilder().name(name).password(password)
            .effectiveTime(startTime).invalidTime(endTime)
        tuyaLockDevice.createTempPassword(builder, object : ITuyaResultCallback<Boolean> {
            override fun onSuccess(result:Boolean?) {
                Log.e(TAG, "add lock user success")
            }
            override fun onError(code:String, message:String) {
                Log.e(TAG, "create lock temp password: code = $code  message = $message")
            }
        })
    }

    /**
     * Forwards the generated password, or a failure, to tuyaListener rather than to the relay
     * listener.
     */
    fun createDynamicPassword() {
        tuyaLockDevice.getDynamicPassword(object: ITuyaResultCallback<String> {
            override fun onSuccess(dynamicPassword:String) {
                tuyaListener?.onPasswordCreated(dynamicPassword)
            }
            override fun onError(code:String, message:String) {
                Log.e(TAG,"get lock dynamic password failed: code = $code  message = $message")
                tuyaListener?.onFailed()
            }
        })
    }

    /**
     * Logs every temporary password with its invalid, effective and create times, then logs by
     * name the ones whose status is 3.
     */
    fun printAllTempPasswords() {
        val df = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        tuyaLockDevice.getTempPasswords(object : ITuyaResultCallback<List<TempPassword>> {
            override fun onSuccess(result:List<TempPassword>?) {
                result?.forEach { Log.e(TAG,"passwords: ${df.format(it.invalidTime)} ${df.format(it.effectiveTime)} ${df.format(it.createTime)} ${it}") }
                result?.filter {it.status == 3}?.forEach{ Log.e(TAG,"valid passwords: ${it.name}")}
            }
            override fun onError(errorCode:String?, errorMessage:String?) {}
        })
    }

    /**
     * Fetches the list, then deletes each password with its own request; each deletion succeeds or
     * fails on its own and is only logged, while a failed fetch reaches the relay listener's
     * onError.
     */
    fun cleanAllPassword() {
        tuyaLockDevice.getTempPasswords(object: ITuyaResultCallback<List<TempPassword>> {
            override fun onSuccess(result:List<TempPassword>?) {
                result?.forEach{pwd ->
                    tuyaLockDevice.deleteTempPassword(pwd.id, object : ITuyaResultCallback<Boolean> {
                        override fun onSuccess( result:Boolean?) {Log.e(TAG,"remove success ${result} ${pwd.name}")}
                        override fun onError(errorCode:String?,errorMessage:String?) {Log.e(TAG,"remove failed $errorCode $errorMessage ${pwd.name}")}
                    })
                }
            }
            override fun onError(errorCode:String?,errorMessage:String?) {
                Log.e(TAG,"get temp passwords failed $errorCode $errorMessage")
                tuyaSmartRelayListener?.onError(errorCode ?: "", errorMessage ?: "")
            }
        })
    }

    /**
     * Starts three independent queries whose results are only logged, so their callbacks may
     * arrive in any order.
     */
    fun getRecords() {
        tuyaLockDevice.getRecords(arrayListOf(), 0, 100,
            object : ITuyaResultCallback<Record> {
                override fun onSuccess(recordBean:Record) {
                    Log.e(TAG, "getRecords success: recordBeans = $recordBean")
                    recordBean.datas?.forEach{ Log.e(TAG,"recordBean = $it")}
                }
                override fun onError(code:String, message:String) {
                    Log.e(TAG, "getRecords failed: code = $code  message = $message")
                }
        })

        tuyaLockDevice.getUnlockRecords(0, 100,
            object : ITuyaResultCallback<Record> {
                override fun onSuccess(recordBean:Record) {
                    Log.e(TAG, "getUnlockRecords success: recordBean = $recordBean")
                    recordBean.datas?.forEach{ Log.e(TAG,"recordBean = $it")}
                }
                override fun onError(code:String, message:String) {
                    Log.e(TAG, "getUnlockRecords failed: code = $code  message = $message")
                }
            })

        tuyaLockDevice.getLockUsers(object : ITuyaResultCallback<List<WifiLockUser>> {
            override fun onSuccess(wifiLockUser: List<WifiLockUser>) {
                Log.e(TAG, "get lock users success: wifiLockUser = $wifiLockUser")
                wifiLockUser.forEach{ Log.e(TAG,"wifiLockUser = $it")}
            }

            override fun onError(code: String, message: String) {
                Log.e(TAG, "get lock users failed: code = $code  message = $message")
            }
        })
    }

    override fun openDoor() {
    }

    /**
     * Replaces any earlier listener; passing null stops the dynamic password callbacks.
     */
    override fun setITuyaSettingsListener(listener: ITuyaInterface.ITuyaSettingsListener?) {
        tuyaListener = listener
    }

    /**
     * Counts as a battery device only when data point "147" exists in the cache, whatever its
     * value.
     */
    override fun isBatteryDevice():Boolean {
        return (deviceBean?.dps != null && deviceBean!!.dps.containsKey("147"))
    }

    /**
     * Data point "146" is read as a numeric string, so "1" gives CHARGING, "2" gives NO_SUPPLY,
     * and a missing value falls back to 0 and gives BATTERY.
     */
    override fun getSupplyType():ITuyaInterface.SupplyType {
        return when((deviceBean?.dps?.get("146") as String?)?.toInt() ?: 0) {
            0 -> ITuyaInterface.SupplyType.BATTERY
            1 -> ITuyaInterface.SupplyType.CHARGING
            else -> ITuyaInterface.SupplyType.NO_SUPPLY
        }
    }

    /**
     * Maps the textual level in data point "11" to a percentage, for example "medium" gives 66; a
     * missing or unknown value gives 0.
     */
    override fun getBatteryLevel():Int {
        return when(deviceBean?.dps?.get("11") as String? ?: "poweroff") {
            "low" -> 33
            "medium" -> 66
            "high" -> 100
            else -> 0
        }
    }

    /**
     * These feature methods return fixed defaults or do nothing, so callers of this class always
     * see LED, motion, PIR, humanoid filtering, battery alarm and SD card as unsupported or empty.
     */
    override fun isSupportLEDIndicator():Boolean {
        return false
    }

    override fun getLEDIndicator():Boolean {
        return false
    }

    override fun setLEDIndicator(state:Boolean) {
    }

    override fun getMotionState():Boolean {
        return false
    }

    override fun isSupportPIR():Boolean {
        return false
    }

    override fun isSupportMotion():Boolean {
        return false
    }

    override fun enableMotion(state:Boolean) {
    }

    override fun getMotionSens():Int {
        return 0
    }

    override fun setMotionSens(level:Int) {
    }

    override fun enablePIR(state:Boolean) {
    }

    override fun getPIRState():Boolean {
        return false
    }

    override fun getPIRSens():Int {
        return 0
    }

    override fun setPIRSens(level:Int) {
    }

    override fun isSupportHumanoidFiltering():Boolean {
        return false
    }

    override fun getHumanoidFiltering():Boolean {
        return false
    }

    override fun setHumanoidFiltering(state:Boolean) {
    }

    override fun getBatteryAlarmLevel():Int {
        return 0
    }

    override fun setBatteryAlarmLevel(level:Int) {
    }

    override fun setBatteryListener(batteryListener: ITuyaInterface.BatteryListener) {
    }

    override fun getSDCardState():ITuyaInterface.SDCardStatus {
        return ITuyaInterface.SDCardStatus.UNKNOWN
    }

    override fun getSDCardSpace():ITuyaInterface.SDCardSpace {
        return ITuyaInterface.SDCardSpace(0,0,0)
    }

    override fun formatSDCard() {
    }

    /**
     * Reads the product id from the SDK cache again instead of from deviceBean, then matches it
     * against the development and production id lists for each model; an unmatched or null id
     * gives 0 relays.
     */
    fun getRelayCountByPID():Int {
        val pid = TuyaHomeSdk.getDataInstance().getDeviceBean(deviceBean?.devId)?.productId
        return when(pid) {
            in (Constants.TUYA_SMARTPLUG_EU_PIDS_DEV + Constants.TUYA_SMARTPLUG_EU_PIDS) -> 1
            in (Constants.TUYA_SMARTPLUG_UK_PIDS_DEV + Constants.TUYA_SMARTPLUG_UK_PIDS) -> 2
            in (Constants.TUYA_SMARTRELAY4_12V_PIDS_DEV + Constants.TUYA_SMARTRELAY4_12V_PIDS) -> 4
            in (Constants.TUYA_SMARTRELAY1_220V_PIDS_DEV + Constants.TUYA_SMARTRELAY1_220V_PIDS) -> 1
            else -> 0
        }
    }

    /**
     * Publishes data point 101 as a JSON boolean, for example {"101":true}; failures are only
     * logged, and the cached value changes when the device reports back.
     */
    fun setPowerOnPowerMode(state:Boolean) {
        tuyaLockDevice.publishDps("{\"101\":$state}",
            object : IResultCallback {
                override fun onError(code:String?, error:String?) {
                    Log.e(TAG,"setPowerOnPowerMode 101 error(" + code + ", " + error + ")")
                }
                override fun onSuccess() {
                    Log.e(TAG,"setPowerOnPowerMode 101 success")
                }
            })
    }

    /**
     * Reads the cached data point 101 and returns false until the device has reported it.
     */
    fun getPowerOnPowerMode():Boolean {
        return (deviceBean?.dps?.get("101") as Boolean?) ?: false
    }

    /**
     * Returns 5 when data point 103 is absent from the cache.
     */
    fun getRelayIntervalChanged():Int {
        return (deviceBean?.dps?.get("103") as Int?) ?: 5
    }

    /**
     * The interval is written as a bare JSON number, for example {"103":10}; failures are only
     * logged.
     */
    fun setRelayIntervalChanged(time:Int) {
        tuyaLockDevice.publishDps("{\"103\":$time}",
            object : IResultCallback {
                override fun onError(code:String?, error:String?) {
                    Log.e(TAG, "setRelayIntervalChanged 103 error(" + code + ", " + error + ")")
                }

                override fun onSuccess() {
                    Log.e(TAG,"setRelayIntervalChanged 103 success")
                }
            })
    }

    /**
     * index is the data point id itself, so relays 1 to 4 read keys "1" to "4"; a missing key
     * reads as off.
     */
    fun getSwitch(index:Int):Boolean {
        return (deviceBean?.dps?.get(index.toString()) as Boolean?) ?: false
    }

    /**
     * Names come from the bean's dpName map, keyed by the same index string, and an unnamed switch
     * gives an empty string.
     */
    fun getSwitchName(index:Int):String {
        return deviceBean?.dpName?.get(index.toString()) ?: ""
    }

    /**
     * Renames through a cloud API call, sending the device id as both devId and gwId; only the
     * listener is told on success, and the cached dpName map is not updated here.
     */
    fun setSwitchName(index:Int, name:String) {
        TuyaHomeSdk.getRequestInstance().requestWithApiName("s.m.dev.dp.name.update","1.0",HashMap<String,Any>().apply {
            put("devId",deviceBean?.devId ?: "")
            put("gwId",deviceBean?.devId ?: "")
            put("dpId",index.toString())
            put("name",name)
        }, String::class.java, object: ITuyaDataCallback<String> {
            override fun onSuccess(result:String?) {
                Log.e(TAG,"requestWithApiName.onSuccess() " + result)
                tuyaSmartRelayListener?.onRelayNameChanged(index, name)
            }
            override fun onError(errorCode:String?, errorMessage:String?) {
                Log.e(TAG,"requestWithApiName.onError() $errorCode, $errorMessage")
                tuyaSmartRelayListener?.onError(errorCode ?: "", errorMessage ?: "")
            }
        })
    }

    /**
     * Builds the payload from the index and state, so toggleSwitch(2, false) publishes
     * {"2":false}; a failure goes to the listener, and success waits for the device push to change
     * the cache.
     */
    fun toggleSwitch(index:Int, state:Boolean) {
        tuyaLockDevice.publishDps("{\"$index\":$state}",
            object : IResultCallback {
                override fun onError(code:String?, error:String?) {
                    tuyaSmartRelayListener?.onError(code ?: "", error ?: "")
                    Log.e(TAG,"toggleSwitch error(" + code + ", " + error + ")")
                }

                override fun onSuccess() {
                    Log.e(TAG,"toggleSwitch success")
                }
            })
    }

    /**
     * Writes all relays through the single data point 13 instead of publishing each index.
     */
    fun toggleAllSwitch(state:Boolean) {
        tuyaLockDevice.publishDps("{\"13\":$state}",
            object : IResultCallback {
                override fun onError(code:String?, error:String?) {
                    tuyaSmartRelayListener?.onError(code ?: "", error ?: "")
                    Log.e(TAG,"toggleSwitch error(" + code + ", " + error + ")")
                }

                override fun onSuccess() {
                    Log.e(TAG,"toggleSwitch success")
                }
            })
    }

    /**
     * Relay 1's countdown lives in key "7", so getRelayTimer(4) reads "10"; a missing value reads
     * as 0.
     */
    fun getRelayTimer(index:Int):Int {
        return (deviceBean?.dps?.get((index+6).toString()) as Int?) ?: 0
    }

    /**
     * Uses the same offset as getRelayTimer, so setRelayTimer(2, 60) publishes {"8":60}.
     */
    fun setRelayTimer(index:Int, time:Int) {
        tuyaLockDevice.publishDps("{\"${index+6}\":${time}}",
            object : IResultCallback {
                override fun onError(code: String?, error: String?) {
                    tuyaSmartRelayListener?.onError(code ?: "", error ?: "")
                    Log.e(TAG,"setRelayTimer error(" + code + ", " + error + ")")
                }

                override fun onSuccess() {
                    Log.e(TAG,"setRelayTimer success")
                }
            })
    }

    /**
     * Passes an empty string to fromString when data point 102 is missing, so the result for that
     * case is whatever fromString returns for "".
     */
    fun getMode():ITuyaInterface.SwitchMode {
        return ITuyaInterface.SwitchMode.fromString (deviceBean?.dps?.get("102") as String? ?: "")
    }

    /**
     * The mode is sent as a quoted JSON string built from mode.mode, for example {"102":"<mode>"},
     * matching how getMode reads data point 102 back.
     */
    fun toggleMode(mode:ITuyaInterface.SwitchMode) {
        tuyaLockDevice.publishDps("{\"102\":\"${mode.mode}\"}",
            object : IResultCallback {
                override fun onError(code: String?, error: String?) {
                    tuyaSmartRelayListener?.onError(code ?: "", error ?: "")
                    Log.e(TAG,"toggleSwitch error(" + code + ", " + error + ")")
                }

                override fun onSuccess() {
                    Log.e(TAG,"toggleSwitch success")
                }
            })
    }

    /**
     * Looks up tasks by the name "<id>_switch<n>" that addTimerTask assigns, copies them into a
     * new list, which is empty when the result or its list is null, and hands it to
     * onRelayTaskReceived.
     */
    fun getTimerTask(switchNumber:Int) {
        TuyaHomeSdk.getTimerInstance().getTimerList("${id}_switch$switchNumber",
            id, TimerDeviceTypeEnum.DEVICE, object: ITuyaDataCallback<TimerTask> {
                override fun onSuccess(result:TimerTask?) {
                    Log.e(TAG,"getTimerList onSuccess " + result)
                    val tasks = ArrayList<Timer>()
                    result?.timerList?.forEach{
                        tasks.add(it)
                        Log.e(TAG,"$it ${it.date} ${it.dpId} ${it.isAppPush} ${it.isOpen} ${it.loops} ${it.remark} ${it.status} ${it.time} ${it.timerId} ${it.value}")
                    }
                    tuyaSmartRelayListener?.onRelayTaskReceived(tasks)
                }

                override fun onError(errorCode:String?, errorMessage:String?) {
                    tuyaSmartRelayListener?.onError(errorCode ?: "", errorMessage ?: "")
                    Log.e(TAG,"timerTask onSuccess $errorCode $errorMessage")
                }
            })
    }

    /**
     * task.value must be a JSON object keyed by data point id; its first key picks the task group,
     * so a value of {"2":true} files the timer under "<id>_switch2", where getTimerTask(2) finds
     * it.
     */
    fun addTimerTask(task:Timer) {
        // A value that is not a JSON object fails here before any request is sent, and an empty
        // object makes first() throw.
        val taskObj = Gson().fromJson(task.value, object : TypeToken<HashMap<String, Any>>() {}.type) as HashMap<String, Any>
        val switchNumber = taskObj.keys.first()
        // Wraps the data points and time into the action format, so value {"1":true} with time
        // 08:30 gives {"dps":{"1":true},"time":"08:30"}.
        val finalJson = "{\"dps\":" + task.value + ",\"time\":\"" + task.time + "\"}"
        Log.e(TAG, "addTimerTask HEEEERE" + finalJson)
        // The timer id is generated on the client and sent with the request; the task only gets it
        // after the add succeeds.
        val newTimerId = Random.nextLong()
        TuyaHomeSdk.getTimerInstance().addTimer(
            TuyaTimerBuilder.Builder().timerId(newTimerId).taskName("${id}_switch${switchNumber}")
                .devId(id).deviceType(TimerDeviceTypeEnum.DEVICE).actions(finalJson).loops(task.loops)
                .aliasName(task.remark).status(1).appPush(task.isAppPush).build(), object: IResultCallback {
                    override fun onError(code: String?, error: String?) {
                        Log.e(TAG,"addTimer onError $code $error")
                        tuyaSmartRelayListener?.onError(code ?: "", error ?: "")
                    }
                    override fun onSuccess() {
                        // Stores the id as a decimal string, which updateTimerTask later parses
                        // back with toLong.
                        task.timerId = newTimerId.toString()
                        tuyaSmartRelayListener?.onRelayTaskAdded(task)
                        Log.e(TAG,"addTimer success")
                    }

            })
    }

    /**
     * Deletion is done by a DELETE status update on a list holding just this task's timerId; the
     * listener gets the same Timer object back on success.
     */
    fun removeTimerTask(task: Timer) {
        TuyaHomeSdk.getTimerInstance().updateTimerStatus(id, TimerDeviceTypeEnum.DEVICE, arrayListOf(task.timerId),
            TimerUpdateEnum.DELETE, object: IResultCallback {
                override fun onError(code: String?, error: String?) {
                    Log.e(TAG,"updateTimerStatus.DELETE onError $code $error")
                    tuyaSmartRelayListener?.onError(code ?: "", error ?: "")
                }

                override fun onSuccess() {
                    Log.e(TAG,"updateTimerStatus.DELETE onSuccess ")
                    tuyaSmartRelayListener?.onRelayTaskRemoved(task)
                }

            })
    }

    /**
     * Rebuilds the action JSON the same way as addTimerTask but keeps task.status, so a disabled
     * timer stays disabled after an edit.
     */
    fun updateTimerTask(task:Timer) {
        val finalJson = "{\"dps\":" + task.value + ",\"time\":\"" + task.time + "\"}"
        Log.e(TAG, "updateTimerTask HEEEERE" + finalJson)
        // timerId must be a numeric string, such as the one addTimerTask stores, or toLong throws
        // before the request is sent.
        TuyaHomeSdk.getTimerInstance().updateTimer(TuyaTimerBuilder.Builder().devId(id).timerId(task.timerId.toLong())
            .deviceType(TimerDeviceTypeEnum.DEVICE).actions(finalJson).loops(task.loops)
            .aliasName(task.remark).status(task.status).appPush(task.isAppPush).build(), object: IResultCallback {
            override fun onError(code: String?, error: String?) {
                Log.e(TAG,"updateTimer onError $code $error")
                tuyaSmartRelayListener?.onError(code ?: "", error ?: "")
            }

            override fun onSuccess() {
                tuyaSmartRelayListener?.onRelayTaskUpdated(task)
                Log.e(TAG,"updateTimer success")
            }

        })
    }
}
