/*
 * Wraps a two-channel dimmer reached through the Tuya SDK. It reads state from the cached
 * DeviceBean dps map and writes changes by publishing JSON data-point strings. The
 * switchNumberConverter table maps a channel index (1 or 2) to the dp ids for on/off, brightness
 * and timer, and every per-channel getter and setter looks its dp up there. Device pushes arrive
 * in the IDevListener, which copies each changed dp into deviceBean.dps and forwards it,
 * converted, to tuyaSmartDimmerListener. Each publishDps write reports only failures to that
 * listener, so new switch, brightness and timer values reach it only through dp pushes.
 */
package com.zenlero.cloudmanager.devices

import android.app.Activity
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.zenlero.cloudmanager.utils.Constants
import com.tuya.smart.home.sdk.TuyaHomeSdk
import com.tuya.smart.optimus.lock.api.ITuyaLockManager
import com.tuya.smart.optimus.lock.api.ITuyaWifiLock
import com.tuya.smart.optimus.sdk.TuyaOptimusSdk
import com.tuya.smart.sdk.api.IDevListener
import com.tuya.smart.sdk.api.IResultCallback
import com.tuya.smart.sdk.api.ITuyaDataCallback
import com.tuya.smart.sdk.api.ITuyaDevice
import com.tuya.smart.sdk.bean.DeviceBean
import com.zenlero.cloudmanager.utils.doOnDestroy
import kotlin.math.roundToInt

class DeviceZigbeeTuyaDimmer(val act: Activity, var homeId: Long, var id: String) : ITuyaInterface {

    /**
     * The log tag is the fully qualified class name.
     */
    private val TAG = DeviceZigbeeTuyaDimmer::class.qualifiedName

    val tuyaLockManager: ITuyaLockManager = TuyaOptimusSdk.getManager(ITuyaLockManager::class.java)
    /**
     * Every publishDps write in this class goes through this handle, obtained from the lock
     * manager for the same device id.
     */
    val tuyaLockDevice: ITuyaWifiLock = tuyaLockManager.getWifiLock(id)
    /**
     * Filled in init and changed in place by onDpUpdate, so the getters see pushed values; it is
     * null when the SDK has no bean for id, and most getters then fall back to their defaults.
     */
    var deviceBean: DeviceBean? = null
    var deviceInstance: ITuyaDevice? = null

    var tuyaListener: ITuyaInterface.ITuyaSettingsListener? = null
    /**
     * Set by the caller and may be null, in which case pushed changes and write errors are only
     * logged.
     */
    var tuyaSmartDimmerListener: TuyaSmartDimmerListener? = null

    /**
     * Keyed by channel index. An index outside 1..2 yields null, whose dp key becomes the string
     * "null" and matches nothing. mapOf keeps insertion order, so getRelayNumbers returns [1, 7].
     */
    private val switchNumberConverter = mapOf(
        // relayNumber, nativeNumber brightnessNumber, timerNumber
        1 to DimmerSwitch(1, 1, 2, 6),
        2 to DimmerSwitch(2, 7, 8, 12),
    )

    /**
     * Brightness arrives here as a percent. onRelayNameChanged and onError have empty defaults, so
     * implementers may skip them.
     */
    interface TuyaSmartDimmerListener {
        fun onRelayChanged(index: Int, state: Boolean)
        fun onRelayNameChanged(index: Int, name: String) {}
        fun onBrightnessChanged(index: Int, brightness: Int)
        fun onRelayTimerChanged(index: Int, time: Int)
        fun onError(error: String, msg: String) {}
    }

    /**
     * Holds the dp ids of one channel; index is the channel number used as the key above.
     */
    data class DimmerSwitch(val index: Int, val nativeNumber: Int, val brightnessNumber: Int, val timerNumber: Int)

    private val tuyaDeviceListener = object: IDevListener {
        /**
         * Pushes are ignored until deviceBean exists. dpStr is a JSON object of dp id to value;
         * Gson decodes untyped numbers as Double.
         */
        override fun onDpUpdate(devId: String?, dpStr: String?) {
            Log.e(TAG, "onDpUpdate $devId $dpStr")
            val bean = deviceBean ?: return
            Log.e(TAG, "onDpUpdate1")
            val dps: Map<String, *> = Gson().fromJson(dpStr ?: "", object : TypeToken<Map<String, *>>() {}.type)
            Log.e(TAG, "onDpUpdate2 $dps")

            for (item in dps) {
                Log.e(TAG, "onDpUpdate3 $item ${item.key} ${item.value}")
                // Numbers are cached as Int so that getters casting dps values to Int
                // (getBrightness, getRelayTimer) can read pushed values; booleans and strings are
                // stored unchanged.
                val value = if (item.value is Double) (item.value as Double).toInt() else item.value
                bean.dps[item.key] = value
                Log.e(TAG, "onDpUpdate4 ${bean.dps}")

                // Dp ids outside the channel table are still cached but not forwarded. A pushed
                // raw brightness of 505 on dp 8 reaches the listener as onBrightnessChanged(2,
                // 50).
                when (item.key) {
                    "1" -> tuyaSmartDimmerListener?.onRelayChanged(1, item.value as Boolean)
                    "2" -> tuyaSmartDimmerListener?.onBrightnessChanged(1, convertBrightnessToPercent((item.value as Double).toInt()))
                    "6" -> tuyaSmartDimmerListener?.onRelayTimerChanged(1, (item.value as Double).toInt())
                    "7" -> tuyaSmartDimmerListener?.onRelayChanged(2, item.value as Boolean)
                    "8" -> tuyaSmartDimmerListener?.onBrightnessChanged(2, convertBrightnessToPercent((item.value as Double).toInt()))
                    "12" -> tuyaSmartDimmerListener?.onRelayTimerChanged(2, (item.value as Double).toInt())
                }
            }
        }
        override fun onRemoved(devId: String?) { Log.e(TAG, "onRemoved $devId") }
        override fun onStatusChanged(devId: String?, online: Boolean) { Log.e(TAG, "onStatusChanged $devId $online") }
        override fun onNetworkStatusChanged(devId: String?, status: Boolean) { Log.e(TAG, "onNetworkStatusChanged $devId $status") }
        override fun onDevInfoUpdate(devId: String?) { Log.e(TAG, "onDevInfoUpdate $devId") }
    }


    /**
     * Looks up the bean by id, creates a device instance from its devId and registers the push
     * listener; the unregister call is handed to act.doOnDestroy so the listener's lifetime
     * follows the activity.
     */
    init {
        deviceInstance?.unRegisterDevListener()

        deviceBean = TuyaHomeSdk.getDataInstance().getDeviceBean(id)
        deviceInstance = TuyaHomeSdk.newDeviceInstance(deviceBean?.devId)
        deviceInstance?.registerDevListener(tuyaDeviceListener)
        act.doOnDestroy { deviceInstance?.unRegisterDevListener() }

        Log.e(TAG, "dps = ${deviceBean?.dps} dpName = ${deviceBean?.dpName}")
    }

    override fun setITuyaSettingsListener(listener: ITuyaInterface.ITuyaSettingsListener?) {
        tuyaListener = listener
    }

    /**
     * Maps percent 0..100 linearly onto raw 10..1000: 50 gives 10 + 990 × 0.5 = 505. Inputs
     * outside 0..100 are not clamped.
     */
    private fun convertPercentToBrightness(percent: Int): Int {
        return (10 + 990f * (percent/100f)).roundToInt()
    }

    /**
     * Inverse of convertPercentToBrightness: raw 505 gives 100 × (495 / 990) = 50, raw 10 gives 0
     * and 1000 gives 100; raw values below 10 come out negative.
     */
    private fun convertBrightnessToPercent(brightness: Int): Int {
        return ((100f * ((brightness-10)/990f))).roundToInt()
    }

    override fun isBatteryDevice(): Boolean {
        // True whenever dp "147" is present in the cache, whatever its value.
        return deviceBean?.dps?.containsKey("147") ?: false
    }

    override fun getSDCardState(): ITuyaInterface.SDCardStatus {
        return ITuyaInterface.SDCardStatus.UNKNOWN
    }

    override fun getSDCardSpace(): ITuyaInterface.SDCardSpace {
        return ITuyaInterface.SDCardSpace(0, 0, 0)
    }

    override fun formatSDCard() {
    }

    override fun getSupplyType(): ITuyaInterface.SupplyType {
        // The dp is read as a string and parsed; a missing dp counts as 0 and so gives BATTERY,
        // while a non-numeric string makes toInt throw NumberFormatException.
        return when ((deviceBean?.dps?.get("146") as String?)?.toInt() ?: 0) {
            0 -> ITuyaInterface.SupplyType.BATTERY
            1 -> ITuyaInterface.SupplyType.CHARGING
            else -> ITuyaInterface.SupplyType.NO_SUPPLY
        }
    }

    override fun getBatteryLevel(): Int {
        // Level names map to fixed steps; a missing dp or any other string gives 0.
        return when (deviceBean?.dps?.get("11") as String? ?: "poweroff") {
            "high" -> 100
            "medium" -> 66
            "low" -> 33
            else -> 0
        }
    }

    override fun getBatteryAlarmLevel(): Int {
        return 0
    }

    override fun setBatteryAlarmLevel(level: Int) {
    }

    override fun setBatteryListener(batteryListener: ITuyaInterface.BatteryListener) {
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


    override fun isSupportMotion(): Boolean {
        return false
    }

    override fun getMotionState(): Boolean {
        return false
    }

    override fun enableMotion(state: Boolean) {
    }

    override fun isSupportPIR(): Boolean {
        return false
    }

    override fun getPIRState(): Boolean {
        return false
    }

    override fun enablePIR(state: Boolean) {
    }

    override fun getLEDIndicator(): Boolean {
        return false
    }

    override fun setLEDIndicator(state: Boolean) {
    }

    override fun isSupportLEDIndicator(): Boolean {
        return false
    }

    override fun openDoor() {
    }

    override fun isSupportHumanoidFiltering(): Boolean {
        return false
    }

    override fun getHumanoidFiltering(): Boolean {
        return false
    }

    override fun setHumanoidFiltering(state: Boolean) {
    }

    /**
     * A missing dp or an unknown index gives false.
     */
    fun getSwitch(index: Int): Boolean {
        val switchDimmer = switchNumberConverter[index]
        val nativeNumber = switchDimmer?.nativeNumber
        return (deviceBean?.dps?.get(nativeNumber.toString())) as Boolean? ?: false
    }

    /**
     * Unlike getSwitch there is no fallback: the cached brightness must be an Int, as onDpUpdate
     * stores numbers, and is returned as a percent.
     */
    fun getBrightness(switchNumber: Int): Int {
        val switchDimmer = switchNumberConverter[switchNumber]
        val brightnessNumber = switchDimmer?.brightnessNumber
        val brightness = deviceBean?.dps?.get(brightnessNumber.toString()) as Int
        return convertBrightnessToPercent(brightness)
    }

    /**
     * For channel 1 at 50 percent this publishes {"2":505}; the listener sees the new brightness
     * only when the device pushes dp 2 back.
     */
    fun setBrightness(switchNumber: Int, percent: Int) {
        convertBrightnessToPercent(convertPercentToBrightness(51))
        val brightness = convertPercentToBrightness(percent)
        val switchDimmer = switchNumberConverter[switchNumber]
        val brightnessNumber = switchDimmer?.brightnessNumber
        tuyaLockDevice.publishDps("{\"$brightnessNumber\":$brightness}", object : IResultCallback {
            override fun onError(code: String?, error: String?) {
                tuyaSmartDimmerListener?.onError(code ?: "", error ?: "")
                Log.e(TAG, "toggleSwitch error($code, $error)")
            }

            override fun onSuccess() {
                Log.e(TAG, "toggleSwitch success")
            }
        })

    }

    /**
     * Channel names are keyed in dpName by the on/off dp id; an absent name or unknown index gives
     * "".
     */
    fun getSwitchName(index: Int): String {
        val switchDimmer = switchNumberConverter[index]
        val nativeNumber = switchDimmer?.nativeNumber
        return deviceBean?.dpName?.get(nativeNumber.toString()) ?: ""
    }

    fun setSwitchName(index: Int, name: String) {
        val switchDimmer = switchNumberConverter[index]
        val nativeNumber = switchDimmer?.nativeNumber

        val params = hashMapOf<String, Any>(
            "devId" to (deviceBean?.devId ?: ""),
            "gwId" to (deviceBean?.devId ?: ""),
            "dpId" to nativeNumber.toString(),
            "name" to name
        )
        // Renames through the Tuya cloud API, sending the device id as both devId and gwId. On
        // success the listener gets the requested name, but deviceBean.dpName is not changed here.
        TuyaHomeSdk.getRequestInstance().requestWithApiName("s.m.dev.dp.name.update", "1.0", params, String::class.java, object : ITuyaDataCallback<String?> {
                override fun onSuccess(result: String?) {
                    Log.e(TAG, "requestWithApiName.onSuccess() $result")
                    tuyaSmartDimmerListener?.onRelayNameChanged(index, name)
                }

                override fun onError(errorCode: String?, errorMessage: String?) {
                    Log.e(TAG, "requestWithApiName.onError() $errorCode, $errorMessage")
                    tuyaSmartDimmerListener?.onError(errorCode ?: "", errorMessage ?: "")
                }
            })

    }

    fun getRelayCountByPID(): Int {
        // Fetches the bean again by devId to read its productId; a PID in either constant list
        // means two channels, any other value gives 0.
        val pid = TuyaHomeSdk.getDataInstance().getDeviceBean(deviceBean?.devId)?.productId
        return when (pid) {
            in Constants.TUYA_ZIGBEE_SMARTDIMMER_PIDS + Constants.TUYA_ZIGBEE_SMARTDIMMER_PIDS_DEV -> 2
            else -> 0
        }
    }

    /**
     * Returns the on/off dp ids, not the channel indexes.
     */
    fun getRelayNumbers(): List<Int> {
        return switchNumberConverter.map { it.value.nativeNumber }
    }

    fun toggleSwitch(index: Int, state: Boolean) {
        val switchDimmer = switchNumberConverter[index]
        val nativeNumber = switchDimmer?.nativeNumber
        // Channel 1 switched on publishes {"1":true}; the listener learns the new state from the
        // dp push, not from onSuccess.
        tuyaLockDevice.publishDps("{\"${nativeNumber}\":$state}", object : IResultCallback {
            override fun onError(code: String?, error: String?) {
                tuyaSmartDimmerListener?.onError(code ?: "", error ?: "")
                Log.e(TAG, "toggleSwitch error($code, $error)")
            }

            override fun onSuccess() {
                Log.e(TAG, "toggleSwitch success")
            }
        })
    }

    fun toggleAllSwitch(state: Boolean) {
        // One write to dp 13 carries the state for the whole device instead of one write per
        // channel.
        tuyaLockDevice.publishDps("{\"${13}\":$state}", object : IResultCallback {
            override fun onError(code: String?, error: String?) {
                tuyaSmartDimmerListener?.onError(code ?: "", error ?: "")
                Log.e(TAG, "toggleSwitch error($code, $error)")
            }

            override fun onSuccess() {
                Log.e(TAG, "toggleSwitch success")
            }
        })
    }

    fun getRelayTimer(index: Int): Int {
        // The cached timer must be an Int; a missing dp or an unknown index gives 0.
        return deviceBean?.dps?.get(switchNumberConverter[index]?.timerNumber.toString()) as Int? ?: 0
    }

    fun setRelayTimer(index: Int, time: Int) {
        val timerNumber = switchNumberConverter[index]?.timerNumber
        // The time is published as given, for example {"6":60} for channel 1.
        tuyaLockDevice.publishDps("{\"$timerNumber\":$time}", object : IResultCallback {
            override fun onError(code: String?, error: String?) {
                tuyaSmartDimmerListener?.onError(code ?: "", error ?: "")
                Log.e(TAG, "setRelayTimer error($code, $error)")
            }

            override fun onSuccess() {
                Log.e(TAG, "setRelayTimer success")
            }
        })
    }



    fun getMode(): ITuyaInterface.SwitchMode {
        // A missing dp passes "" to SwitchMode.fromString.
        val mode = deviceBean?.dps?.get("102") as String?
        return ITuyaInterface.SwitchMode.fromString(mode ?: "")
    }

    fun toggleMode(mode: ITuyaInterface.SwitchMode) {
        // The mode string is quoted in the JSON, unlike the boolean and numeric writes above.
        tuyaLockDevice.publishDps("{\"${102}\":\"${mode.mode}\"}", object : IResultCallback {
            override fun onError(code: String?, error: String?) {
                tuyaSmartDimmerListener?.onError(code ?: "", error ?: "")
                Log.e(TAG, "toggleSwitch error($code, $error)")
            }

            override fun onSuccess() {
                Log.e(TAG, "toggleSwitch success")
            }
        })
    }

}
