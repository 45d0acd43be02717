/*
 * Wraps one Tuya device as a power meter. On construction it looks up the cached DeviceBean for
 * `id`, creates a device instance and registers a listener. Each dp update is written back into
 * the bean's dps map and forwarded to the optional Listener as typed values. Getters read that
 * cached map and fall back to defaults when a dp or the bean is absent. Setters publish small JSON
 * dp payloads through the wifi-lock handle and report failures to Listener.onError. Many
 * ITuyaInterface members return fixed defaults or do nothing.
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
import com.tuya.smart.sdk.api.IResultCallback
import com.tuya.smart.sdk.api.ITuyaDevice
import com.tuya.smart.sdk.bean.DeviceBean
import com.tuya.smart.sdk.bean.Timer
import com.zenlero.cloudmanager.utils.doOnDestroy
import org.json.JSONObject

/**
 * `act` ties listener cleanup to the activity's lifetime, and `id` is the Tuya device id used both
 * for the bean lookup and for the lock handle that publishes dps.
 */
class DeviceMyersPowerMeter (
    val act: Activity,
    var homeId: Long,
    var id: String
) : ITuyaInterface {
    private val TAG = DeviceMyersPowerMeter::class.qualifiedName
    private var deviceListener: IDevListener
    val tuyaLockManager: ITuyaLockManager
    val tuyaLockDevice: ITuyaWifiLock
    /**
     * Shared cache: onDpUpdate writes into its dps map and every getter reads from it, so reads
     * reflect the last report the device pushed.
     */
    var deviceBean: DeviceBean? = null
    var deviceInstance: ITuyaDevice? = null
    /**
     * Receives decoded meter values and publish errors; each method has an empty default, so an
     * implementer overrides only what it needs.
     */
    var listener: Listener? = null
    var tuyaListener: ITuyaInterface.ITuyaSettingsListener? = null

    init {
        deviceListener = object : IDevListener {
            override fun onDpUpdate(devId: String?, dpStr: String?) {
                Log.e(TAG, "onDpUpdate ${devId} ${dpStr}")
                deviceBean?.let { bean ->
                    val dps: Map<String, Any> = Gson().fromJson(dpStr ?: "", object : TypeToken<Map<String, Any>>() {}.type)
                    dps.entries.forEach {
                        // Doubles are stored back as Int so the `as Int?` cast in getIntDpsValue
                        // works; for example 1234.0 is cached as 1234. The listener branches below
                        // still read the raw Double.
                        bean.dps[it.key] = if ((it.value is Double)) (it.value as Double).toInt() else it.value
                        // Dps "1" and "13" arrive in hundredths and are rounded to the nearest
                        // integer; for example 12345 becomes 123.45 and then 123.
                        when (it.key) {
                            "1" -> listener?.onCounterChanged(Math.rint((it.value as Double / 100)).toInt())
                            "6" -> {
                                // Hex string: volts (in tenths) in the first 4 digits, watts in 6 digits from offset 10
                                val bytes = (it.value as String).toByteArray()
                                // Characters 0 to 3 are parsed as hex tenths of a volt, and
                                // integer division drops the fraction; for example "08FC" is 2300,
                                // which gives 230.
                                val volts = (String(bytes, 0, 4).toInt(radix = 16) / 10)
                                // Six hex characters starting at offset 10 give watts; byte
                                // offsets equal character offsets only while the string is plain
                                // ASCII. Watts are reported before volts.
                                val watts = (String(bytes, 10, 6).toInt(radix = 16))
                                listener?.onWattsChanged(watts)
                                listener?.onVoltsChanged(volts)
                            }
                            "12" -> listener?.onPrepaymentSwitch((it.value as Boolean))
                            "13" -> listener?.onBalanceChanged(Math.rint((it.value as Double / 100)).toInt())
                            "16" -> listener?.onRelayChanged(it.key.toInt(), it.value as Boolean)
                        }
                    }
                }
            }

            override fun onStatusChanged(devId: String?, online: Boolean) {
                Log.e(TAG, "onStatusChanged ${devId} ${online}")
            }

            override fun onRemoved(devId: String?) {
                Log.e(TAG, "onRemoved ${devId}")
            }

            override fun onDevInfoUpdate(devId: String?) {
                Log.e(TAG, "onDevInfoUpdate ${devId}")
            }

            override fun onNetworkStatusChanged(devId: String?, status: Boolean) {
                Log.e(TAG, "onNetworkStatusChanged ${devId} ${status}")
            }
        }


        tuyaLockManager = TuyaOptimusSdk.getManager(ITuyaLockManager::class.java)
        tuyaLockDevice = tuyaLockManager.getWifiLock(id)

        deviceInstance?.unRegisterDevListener()
        deviceBean = TuyaHomeSdk.getDataInstance().getDeviceBean(id)
        // The instance is created from the bean's devId, so the listener is registered against
        // whatever device the SDK cache returned for `id`.
        deviceInstance = TuyaHomeSdk.newDeviceInstance(deviceBean?.devId)
        deviceInstance?.registerDevListener(deviceListener)
        // Unregistering on activity destroy keeps the SDK from calling back into this object after
        // its activity is gone.
        act.doOnDestroy { deviceInstance?.unRegisterDevListener() }
        Log.e(TAG, "dps = ${deviceBean?.dps} dpName = ${deviceBean?.dpName}")
    }

    fun getSwitchState(): Boolean {
        // Dp "16" holds the relay state; the result is false when the dp or the bean is missing.
        return deviceBean?.dps?.get("16") as Boolean? ?: false
    }

    fun toggleSwitch(state: Boolean) {
        // Publishes for example {"16":true}. onSuccess only logs; the cached state and
        // Listener.onRelayChanged change only when the device reports back through onDpUpdate.
        tuyaLockDevice.publishDps("{\"16\":$state}", object : IResultCallback {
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
     * Returns 0 when the dp is absent; numeric values are Int here only because onDpUpdate
     * converted them.
     */
    fun getIntDpsValue(dps: Int): Int {
        return deviceBean?.dps?.get("$dps") as Int? ?: 0
    }

    fun getBoolDpsValue(dps: Int): Boolean {
        return deviceBean?.dps?.get("$dps") as Boolean? ?: false
    }

    fun getStringDpsValue(dps: Int): String {
        return deviceBean?.dps?.get("$dps") as String? ?: ""
    }

    fun setIntDpsValue(dps: Int, time: Int) {
        // The number is written unquoted; for example dps 5 and time 30 publish {"5":30}.
        tuyaLockDevice.publishDps("{\"$dps\":$time}", object : IResultCallback {
            override fun onError(code: String?, error: String?) {
                listener?.onError(code ?: "", error ?: "")
                Log.e(TAG, "setIntDpsValue error($code, $error)")
            }

            override fun onSuccess() {
                Log.e(TAG, "setIntDpsValue success")
            }
        })
    }

    fun setBoolDpsValue(dps: Int, value: Boolean) {
        tuyaLockDevice.publishDps("{\"$dps\":$value}", object : IResultCallback {
            override fun onError(code: String?, error: String?) {
                listener?.onError(code ?: "", error ?: "")
                Log.e(TAG, "setBoolDpsValue error($code, $error)")
            }

            override fun onSuccess() {
                Log.e(TAG, "setBoolDpsValue success")
            }
        })
    }

    fun setStringDpsValue(dps: Int, value: String) {
        // JSONObject.quote escapes the value and wraps it in quotes, so quotes or backslashes
        // inside `value` still produce valid JSON.
        tuyaLockDevice.publishDps("{\"$dps\":${JSONObject.quote(value)}}", object : IResultCallback {
            override fun onError(code: String?, error: String?) {
                listener?.onError(code ?: "", error ?: "")
                Log.e(TAG, "setStringDpsValue error($code, $error)")
            }

            override fun onSuccess() {
                Log.e(TAG, "setStringDpsValue success")
            }
        })
    }

    override fun getBatteryLevel():Int {
        // Dp "11" holds a level word mapped to a percentage. A missing dp falls back to
        // "poweroff", which, like any unrecognised word, maps to 0.
        return when (deviceBean?.dps?.get("11") as String? ?: "poweroff") {
            "high" -> 100
            "medium" -> 66
            "low" -> 33
            else -> 0
        }
    }

    /**
     * From here on, the motion, PIR, LED, SD card and door members return fixed values or do
     * nothing for this device.
     */
    override fun getLEDIndicator():Boolean {
        return false
    }

    override fun getMotionState():Boolean {
        return false
    }

    override fun getPIRState():Boolean {
        return false
    }

    override fun getPIRSens():Int {
        return 0
    }

    override fun setPIRSens(level: Int) {
        return
    }

    override fun getMotionSens():Int {
        return 0
    }

    override fun setMotionSens(level: Int) {
        return
    }

    override fun getSDCardState(): ITuyaInterface.SDCardStatus {
        return ITuyaInterface.SDCardStatus.UNKNOWN
    }

    override fun getSDCardSpace(): ITuyaInterface.SDCardSpace {
        return ITuyaInterface.SDCardSpace(0, 0, 0)
    }

    override fun getSupplyType(): ITuyaInterface.SupplyType {
        // Dp "146" is a numeric string: 0 means battery, 1 means charging and any other number
        // means no supply. A missing dp is treated as 0 and so reports BATTERY.
        return when ((deviceBean?.dps?.get("146") as String?)?.toInt() ?: 0) {
            0 -> ITuyaInterface.SupplyType.BATTERY
            1 -> ITuyaInterface.SupplyType.CHARGING
            else -> ITuyaInterface.SupplyType.NO_SUPPLY
        }
    }

    override fun setITuyaSettingsListener(listener: ITuyaInterface.ITuyaSettingsListener?) {
        tuyaListener = listener
    }

    override fun setHumanoidFiltering(state:Boolean) {
        return
    }

    override fun getHumanoidFiltering():Boolean {
        return false
    }

    override fun enableMotion(state:Boolean) {

    }

    override fun enablePIR(state:Boolean) {

    }

    override fun openDoor() {

    }

    override fun setLEDIndicator(state:Boolean) {

    }

    override fun setBatteryAlarmLevel(level:Int) {

    }

    override fun getBatteryAlarmLevel():Int {
        return 0
    }

    override fun formatSDCard() {

    }

    override fun isBatteryDevice():Boolean {
        return false;
    }

    override fun isSupportHumanoidFiltering():Boolean {
        return false
    }

    override fun isSupportLEDIndicator():Boolean {
        return false
    }

    override fun isSupportMotion():Boolean {
        return false
    }

    override fun isSupportPIR():Boolean {
        return false
    }

    override fun setBatteryListener(batteryListener: ITuyaInterface.BatteryListener) {

    }

    /**
     * In the code shown, onDpUpdate only invokes the counter, watts, volts, prepayment, balance
     * and relay callbacks, and the publish methods invoke onError.
     */
    interface Listener {
        fun onCounterChanged(value: Int) {}
        fun onBalanceChanged(value: Int) {}
        fun onWattsChanged(value: Int) {}
        fun onVoltsChanged(value: Int) {}
        fun onPrepaymentSwitch(value: Boolean) {}
        fun onError(error: String, msg: String) {}
        fun onRelayModeChanged(mode: ITuyaInterface.SwitchMode) {}
        fun onRelayIntervalChanged(interval: Int) {}
        fun onRelayNameChanged(index: Int, name: String) {}
        fun onTurnRelayOnOnPowerChanged(state: Boolean) {}
        /**
         * In onDpUpdate, `index` is the dp key itself converted to Int, so relay updates arrive
         * with index 16.
         */
        fun onRelayChanged(index: Int, state: Boolean) {}
        fun onRelayTimerChanged(index: Int, time: Int) {}
        fun onRelayTaskRemoved(task: Timer) {}
        fun onRelayTaskUpdated(task: Timer) {}
    }
}
