package com.zenlero.cloudmanager.devices

import android.app.Activity
import android.util.Log
import android.view.View
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.tuya.smart.camera.camerasdk.typlayer.callback.OperationDelegateCallBack
import com.tuya.smart.camera.ipccamerasdk.monitor.Monitor
import com.tuya.smart.camera.ipccamerasdk.p2p.CameraP2P
import com.tuya.smart.camera.ipccamerasdk.p2p.ICameraP2P
import com.tuya.smart.home.sdk.TuyaHomeSdk
import com.tuya.smart.sdk.api.IDevListener
import com.tuya.smart.sdk.api.IResultCallback
import com.tuya.smart.sdk.api.ITuyaDevice
import com.tuya.smart.sdk.bean.DeviceBean
import com.zenlero.cloudmanager.devicetree.DeviceType
import com.zenlero.cloudmanager.utils.TuyaManager
import org.json.JSONObject
import java.io.File
import java.util.Calendar
import java.util.Date
import kotlin.jvm.internal.Ref

/**
 * A Tuya camera, doorbell or intercom, shown through the Tuya camera P2P session; the settings
 * screens also use it for every other Tuya device. Settings are the device's data points: read
 * from the cached deviceBean.dps and written by publishing JSON dps, which the device reports back
 * through onDpUpdate. A feature is supported when the device has its data point.
 */
class DeviceTuya(
    val act: Activity,
    var homeId: Long,
    var tuyaId: String,
    val monitor: Monitor? = null,
    val devType: Int = 0
) : IDevice, ITuyaInterface {
    val TAG = DeviceTuya::class.qualifiedName

    var mCameraP2P: ICameraP2P? = null
    var connected = false
    var mIsLive = true
    // Seconds of the last frame shown (camera time)
    var lastTime: Long = 0
    internal var onStateConnectionListener: IDevice.OnStateConnectionListener? = null
    var deviceBean: DeviceBean? = null
    var deviceInstance: ITuyaDevice? = null
    private var tuyaListener: ITuyaInterface.ITuyaSettingsListener? = null
    private var settingsListener: IDevice.SettingsListener? = null
    private var batteryListener: ITuyaInterface.BatteryListener? = null
    override var currentPlaybackType: PlaybackType? = PlaybackType.REGULAR_AND_MOTION

    override var snapshotKey: String = ""
    override var timezoneShift: Long? = null
    override var cloudTimezoneShift: Long? = null
    override var userDeviceTimeShift: Long? = null

    // Multi-channel intercoms publish their channel count; single cameras have none.
    val channelsCount: Int
        get() = getIntDps(CHANNELS_DP)

    private val tuyaDeviceListener: IDevListener = object : IDevListener {
        override fun onDpUpdate(devId: String?, dpStr: String?) {
            Log.e(TAG, "onDpUpdate $devId $dpStr")
            val dps = deviceBean?.dps ?: return
            // Gson reads numbers as Double; they are kept as Int like the other Tuya devices do.
            val obj: Map<String, Any> = Gson().fromJson(dpStr ?: "{}", object : TypeToken<Map<String, Any>>() {}.type)
            obj.forEach { (k, v) -> dps[k] = if (v is Double) v.toInt() else v }
            if (SD_STATUS_DP in obj) tuyaListener?.onSDCardStatusChanged(getSDCardState())
            if (SD_STORAGE_DP in obj) tuyaListener?.onSDCardSpaceChanged(getSDCardSpace())
            if (SD_FORMAT_STATE_DP in obj) tuyaListener?.onSDCardFormatStatusChanged(getIntDps(SD_FORMAT_STATE_DP))
            if (BATTERY_DP in obj || SUPPLY_DP in obj) batteryListener?.onBatteryState(getBatteryLevel(), getSupplyType())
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

    fun initDevice() {
        deviceInstance?.unRegisterDevListener()
        deviceBean = TuyaHomeSdk.getDataInstance().getDeviceBean(tuyaId)
        deviceInstance = TuyaHomeSdk.newDeviceInstance(deviceBean?.devId)
        deviceInstance?.registerDevListener(tuyaDeviceListener)
    }

    init {
        initDevice()
    }

    /**
     * The type given by the tree item, or, for a phony device built without one, the type that
     * the product id names.
     */
    fun getDeviceType(): Int =
        if (devType != 0) devType else TuyaManager(act).tuyaProductIDToZenleroType(deviceBean?.productId ?: "")

    private fun getIntDps(dp: String): Int = deviceBean?.dps?.get(dp) as Int? ?: 0
    private fun getBoolDps(dp: String): Boolean = deviceBean?.dps?.get(dp) as Boolean? ?: false
    private fun hasDps(dp: String): Boolean = deviceBean?.dps?.containsKey(dp) == true

    // Settings go to the settings listener: onSuccess once the device took them, onFailed if not.
    private fun publish(dps: String, done: ((Boolean) -> Unit)? = null) {
        deviceInstance?.publishDps(dps, object : IResultCallback {
            override fun onSuccess() {
                Log.e(TAG, "publishDps $dps success")
                if (done != null) done(true) else tuyaListener?.onSuccess()
            }

            override fun onError(code: String?, error: String?) {
                Log.e(TAG, "publishDps $dps error($code, $error)")
                if (done != null) done(false) else tuyaListener?.onFailed()
            }
        })
    }

    private fun publishDp(dp: String, value: Any) = publish(JSONObject().put(dp, value).toString())

    // IDevice

    override fun isCloud(): Boolean = false

    override fun isLive(): Boolean = mIsLive

    override fun isMac(): Boolean = false

    override val activity: Activity get() = act

    override fun getView(): View? = monitor

    /**
     * Opens the P2P session: CreateDeviceCallback connects once the device is created and reports
     * CONNECTED or NO_CONNECTION to the state listener.
     */
    override fun login() {
        initDevice()
        mCameraP2P = CameraP2P(tuyaId)
        mCameraP2P?.createDevice(CreateDeviceCallback(this))
    }

    override fun play(quality: Boolean?) {
        mIsLive = true
        mCameraP2P?.generateCameraView(monitor)
        // Clarity 4 is the main (HD) stream, 2 the sub stream.
        mCameraP2P?.startPreview(if (quality == true) 4 else 2, object : OperationDelegateCallBack {
            override fun onSuccess(sessionId: Int, requestId: Int, data: String?) {
                Log.e(TAG, "startPreview success $data")
            }

            override fun onFailure(sessionId: Int, requestId: Int, errCode: Int) {
                Log.e(TAG, "startPreview failed $errCode")
                onStateConnectionListener?.onStateChanged(ConnectionState.NO_CONNECTION)
            }
        })
    }

    override fun stop() {
        if (mIsLive) mCameraP2P?.stopPreview(StopCallback1()) else mCameraP2P?.stopPlayBack(StopCallback2())
    }

    override fun pause() {
        if (mIsLive) mCameraP2P?.stopPreview(PauseCallback1()) else mCameraP2P?.pausePlayBack(PauseCallback2())
    }

    override fun resume() {
        if (mIsLive) play() else mCameraP2P?.resumePlayBack(ResumeCallback())
    }

    // from and to in seconds
    override fun playArchive(from: Long, to: Long) {
        mCameraP2P?.stopPreview(StopCallback1())
        mIsLive = false
        lastTime = from
        mCameraP2P?.startPlayBack(from.toInt(), to.toInt(), from.toInt(), ResumeCallback())
    }

    override fun doPtz(angle: Double, distance: Double, speed: Double) {}

    // Seconds, camera time: the last frame while playing back, now plus the device shift live.
    override fun getCurrentTime(): Long =
        if (mIsLive) Date().time / 1000 + (userDeviceTimeShift ?: 0) else lastTime

    override fun logout() {
        mCameraP2P?.removeOnP2PCameraListener()
        mCameraP2P?.disconnect(StopCallback2())
        connected = false
        deviceInstance?.unRegisterDevListener()
        deviceInstance = null
    }

    /**
     * The recordings of each day from..to (milliseconds), as entries in milliseconds, type 2
     * (motion): the camera records on alarm.
     */
    override fun getPlaybackMap(from: Long, to: Long, channel: Int, listener: IDevice.OnPlaybackMap) {
        val day = Calendar.getInstance().apply { timeInMillis = from }
        while (day.timeInMillis <= to) {
            mCameraP2P?.queryRecordTimeSliceByDay(day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1,
                day.get(Calendar.DAY_OF_MONTH), object : OperationDelegateCallBack {
                    override fun onSuccess(sessionId: Int, requestId: Int, data: String?) {
                        val items = JSONObject(data ?: "{}").optJSONArray("items") ?: return
                        val entries = ArrayList<IDevice.PlaybackEntry>()
                        for (i in 0 until items.length()) {
                            val item = items.getJSONObject(i)
                            entries.add(IDevice.PlaybackEntry(item.getLong("startTime") * 1000, item.getLong("endTime") * 1000, 2))
                        }
                        listener.onGetPlaybackMap(entries)
                    }

                    override fun onFailure(sessionId: Int, requestId: Int, errCode: Int) {
                        Log.e(TAG, "queryRecordTimeSliceByDay failed $errCode")
                    }
                })
            day.add(Calendar.DAY_OF_MONTH, 1)
        }
    }

    // The camera writes the snapshot at once; it is moved to path, which callers remember.
    override fun getScreenshot(path: String): String {
        val imagePath = Ref.ObjectRef<String>()
        imagePath.element = ""
        mCameraP2P?.snapshot(File(path).parent, act, ScreenshotCallback(imagePath))
        if (imagePath.element.isEmpty() || !File(imagePath.element).renameTo(File(path))) return ""
        return path
    }

    override fun setSound(isEnabled: Boolean) {
        mCameraP2P?.setMute(if (isEnabled) 0 else 1, SetSoundCallback())
    }

    override fun startIntercom() {
        mCameraP2P?.startAudioTalk(StartIntercomCallback())
    }

    override fun stopIntercom() {
        mCameraP2P?.stopAudioTalk(StopIntercomCallback())
    }

    override fun setOnStateConnectionListener(onStateConnectionListener: IDevice.OnStateConnectionListener?) {
        this.onStateConnectionListener = onStateConnectionListener
    }

    // Each family of Tuya devices has its own settings screens; shared devices are filtered by
    // the settings screen.
    override fun isSupportSetting(setting: DeviceSettings): Boolean {
        val type = getDeviceType()
        val settings = when (type) {
            DeviceType.BATTERY_CAM.type, DeviceType.DOORBELL.type, DeviceType.INTERCOM.type ->
                listOfNotNull(DeviceSettings.ALARM_SETTINGS, DeviceSettings.SDCARD_FORMAT_SETTINGS,
                    if (isBatteryDevice()) DeviceSettings.BATTERY_ALARM_SETTINGS else null)
            DeviceType.SMART_REED_SWITCH.type -> listOf(DeviceSettings.ALARM_SETTINGS_REED_SWITCH)
            DeviceType.SMARTPLUG_EU.type -> listOf(DeviceSettings.PLUG_SETTINGS_EU, DeviceSettings.PLUG_CONSUMPTION)
            DeviceType.SMARTPLUG_UK.type -> listOf(DeviceSettings.PLUG_SETTINGS_UK, DeviceSettings.PLUG_SETTINGS_SCHEDULE_UK)
            DeviceType.SMART_SWITCH220V.type -> listOf(DeviceSettings.SWITCH_SETTINGS)
            DeviceType.SMART_POWER_METER.type -> listOf(DeviceSettings.POWER_METER_LIMIT_SETTINGS, DeviceSettings.POWER_METER_ALARM_SETTINGS)
            DeviceType.SMART_RELAY12V.type -> listOf(DeviceSettings.RELAY_SETTINGS,
                DeviceSettings.RELAY_SWITCHER_NAMES_SETTINGS, DeviceSettings.RELAY_SCHEDULE_SETTINGS)
            DeviceType.GARAGE_RELAY.type -> listOf(DeviceSettings.GARAGE_RELAY_SETTINGS,
                DeviceSettings.GARAGE_RELAY_SWITCHER_NAMES_SETTINGS, DeviceSettings.GARAGE_RELAY_SCHEDULE_SETTINGS)
            DeviceType.ZIGBEE_SMART_RELAY_220V.type -> listOf(DeviceSettings.ZIGBEE_RELAY_3_SETTINGS,
                DeviceSettings.ZIGBEE_RELAY_SWITCHER_NAMES_SETTINGS, DeviceSettings.ZIGBEE_RELAY_SCHEDULE_SETTINGS)
            DeviceType.ZIGBEE_SMART_DIMMER.type -> listOf(DeviceSettings.ZIGBEE_DIMMER_SWITCHER_NAMES_SETTINGS,
                DeviceSettings.ZIGBEE_DIMMER_SCHEDULE_SETTINGS)
            DeviceType.ZIGBEE_SMART_CURTAIN.type -> listOf(DeviceSettings.ZIGBEE_CURTAIN_SETTINGS,
                DeviceSettings.ZIGBEE_CURTAIN_SCHEDULE_SETTINGS)
            else -> listOf()
        }
        return setting in settings + listOf(DeviceSettings.SHARED_ACCESS_SETTINGS, DeviceSettings.DELETE)
    }

    // Channels of an intercom

    fun getChannelNamesList(): List<String> =
        (1..channelsCount).map { deviceBean?.dpName?.get("${ACTIVE_CHANNEL_DP}_$it") ?: it.toString() }

    fun setActiveChannel(channel: Int, done: (Boolean) -> Unit) {
        publish(JSONObject().put(ACTIVE_CHANNEL_DP, channel).toString(), done)
    }

    override fun setSettingsListener(settingsListener: IDevice.SettingsListener?) {
        this.settingsListener = settingsListener
    }

    // No analog channels; the answer lets the settings screen build its menu
    override fun getAnalogChannelList() {
        settingsListener?.onAnalogChannels(ArrayList())
    }

    // ITuyaInterface

    override fun setITuyaSettingsListener(listener: ITuyaInterface.ITuyaSettingsListener?) {
        tuyaListener = listener
    }

    override fun setBatteryListener(batteryListener: ITuyaInterface.BatteryListener) {
        this.batteryListener = batteryListener
        batteryListener.onBatteryState(getBatteryLevel(), getSupplyType())
    }

    // Dp 146 holds a numeric string: 0 battery, 1 charging, anything else no supply.
    override fun getSupplyType(): ITuyaInterface.SupplyType =
        when ((deviceBean?.dps?.get(SUPPLY_DP) as String?)?.toInt() ?: 0) {
            0 -> ITuyaInterface.SupplyType.BATTERY
            1 -> ITuyaInterface.SupplyType.CHARGING
            else -> ITuyaInterface.SupplyType.NO_SUPPLY
        }

    override fun isBatteryDevice(): Boolean = hasDps(BATTERY_DP)

    override fun getBatteryLevel(): Int = getIntDps(BATTERY_DP)

    override fun getBatteryAlarmLevel(): Int = getIntDps(BATTERY_ALARM_DP)

    override fun setBatteryAlarmLevel(level: Int) = publishDp(BATTERY_ALARM_DP, level)

    override fun getSDCardState(): ITuyaInterface.SDCardStatus = ITuyaInterface.SDCardStatus.fromInt(getIntDps(SD_STATUS_DP))

    // Dp SD_STORAGE_DP holds "total|used|free" in KB.
    override fun getSDCardSpace(): ITuyaInterface.SDCardSpace {
        val kb = (deviceBean?.dps?.get(SD_STORAGE_DP) as String? ?: "").split("|").map { it.toIntOrNull() ?: 0 }
        return ITuyaInterface.SDCardSpace(kb.getOrElse(0) { 0 }, kb.getOrElse(1) { 0 }, kb.getOrElse(2) { 0 })
    }

    override fun formatSDCard() = publishDp(SD_FORMAT_DP, true)

    override fun isSupportPIR(): Boolean = hasDps(PIR_DP)

    override fun getPIRState(): Boolean = getIntDps(PIR_DP) > 0

    // PIR off is sensitivity 0; on keeps the sensitivity 1..3
    override fun enablePIR(state: Boolean) = publishDp(PIR_DP, if (state) maxOf(getPIRSens(), 1) else 0)

    override fun getPIRSens(): Int = getIntDps(PIR_DP)

    override fun setPIRSens(level: Int) = publishDp(PIR_DP, level)

    override fun isSupportMotion(): Boolean = hasDps(MOTION_DP)

    override fun getMotionState(): Boolean = getBoolDps(MOTION_DP)

    override fun enableMotion(state: Boolean) = publishDp(MOTION_DP, state)

    override fun getMotionSens(): Int = getIntDps(MOTION_SENS_DP)

    override fun setMotionSens(level: Int) = publishDp(MOTION_SENS_DP, level)

    override fun isSupportLEDIndicator(): Boolean = hasDps(ITuyaInterface.TuyaDpCodes.LED_INDICATOR_DP)

    override fun getLEDIndicator(): Boolean = getBoolDps(ITuyaInterface.TuyaDpCodes.LED_INDICATOR_DP)

    override fun setLEDIndicator(state: Boolean) = publishDp(ITuyaInterface.TuyaDpCodes.LED_INDICATOR_DP, state)

    override fun isSupportHumanoidFiltering(): Boolean = hasDps(ITuyaInterface.TuyaDpCodes.HUMANOID_FILTERING_DP)

    override fun getHumanoidFiltering(): Boolean = getBoolDps(ITuyaInterface.TuyaDpCodes.HUMANOID_FILTERING_DP)

    override fun setHumanoidFiltering(state: Boolean) = publishDp(ITuyaInterface.TuyaDpCodes.HUMANOID_FILTERING_DP, state)

    override fun openDoor() {
        TuyaManager(act).openDoor(tuyaId)
    }

    companion object {
        // The camera's data points
        const val MOTION_DP = "134"
        const val MOTION_SENS_DP = "106"
        const val PIR_DP = "152"
        const val BATTERY_DP = "145"
        const val SUPPLY_DP = "146"
        const val BATTERY_ALARM_DP = "147"
        const val SD_STORAGE_DP = "109"
        const val SD_STATUS_DP = "110"
        const val SD_FORMAT_DP = "111"
        const val SD_FORMAT_STATE_DP = "117"
        const val CHANNELS_DP = "231"
        const val ACTIVE_CHANNEL_DP = "232"
    }
}
