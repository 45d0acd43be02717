/*
 * Defines the common contract for every device backend: live and archive playback, PTZ, snapshots,
 * firmware, settings menus and connection sharing. Most members have no-op, false, null or empty
 * defaults, so an implementation overrides only what its SDK supports. Results mostly come back
 * asynchronously through the nested listener interfaces, registered with the set...Listener
 * methods, rather than as return values. Per-device state such as snapshotKey, the time shifts and
 * currentPlaybackType is held by each implementation. The companion factory picks a concrete class
 * from a tree item's sdkType.
 */
package com.zenlero.cloudmanager.devices

import android.app.Activity
import android.util.Log
import android.view.View
import com.zenlero.cloudmanager.adapters.SettingsItem
import com.zenlero.cloudmanager.devicetree.CloudDeviceItem
import com.zenlero.cloudmanager.devicetree.DeviceItem
import com.zenlero.cloudmanager.devicetree.TuyaDeviceItem
import com.zenlero.cloudmanager.utils.AppSettings
import org.json.JSONException
import java.text.ParseException

interface IDevice {

    /**
     * Mutable flags that travel both ways: delivered to SettingsListener.onVideoSettings and
     * passed back to setVideoSettings.
     */
    data class VideoSettings(var blcMode: Boolean,
                             var whiteBalance: Boolean,
                             var dayNightColor: Boolean,
                             var ircutSwap: Boolean,
                             var pictureFlip: Boolean,
                             var pictureMirror: Boolean)

    /**
     * One segment of the playback map, spanning start to finish; the meaning of type is set by the
     * implementation that fills the list.
     */
    data class PlaybackEntry(var start: Long, var finish: Long, var type: Int)

    enum class LoadArchiveState {
        LOADING,
        ERROR,
        SUCCESS
    }

    interface LoadArchiveListener {
        fun onState(loadArchiveState: LoadArchiveState)
    }

    interface FirmwareProgressListener {
        fun onDownload(percents: Int)
        fun onStart()
        fun onStop()
        fun onSuccess()
        fun onUpload(percents: Int)
    }

    interface OnStateConnectionListener {
        /**
         * CONNECTED calls onConnected, RECONNECTED is ignored, and any other state calls onFail
         * with its ordinal, so reordering ConnectionState's constants changes the codes onFail
         * receives.
         */
        fun onStateChanged(state: ConnectionState) {
            if (state == ConnectionState.CONNECTED) onConnected()
            else if (state != ConnectionState.RECONNECTED) onFail(state.ordinal)
        }
        fun connectionStart(connection: DeviceConnection) {}
        fun onConnected() {}
        fun deviceState(state: Int) {}
        fun releaseConnection(connection: DeviceConnection) {}
        fun onFail(state: Int) {}
    }

    interface ArchiveDownloadListener {
        fun onEnd()
        fun onProgress(progress: Float)
        fun onStart() {}
    }

    /**
     * Every callback defaults to doing nothing, so a screen overrides only the menus it shows;
     * each onMenu... callback gets that screen's settings list, which may be null.
     */
    interface SettingsListener {
        fun onAnalogChannels(channels: ArrayList<Int>) {}
        fun onFailed() {}
        /**
         * The annotation exposes the checked ParseException to Java callers, since an override may
         * parse fwDate.
         */
        @Throws(ParseException::class)
        fun onFirmwareVersion(fwVersion: String, fwDate: String) {}
        fun onSuccess() {}
        fun onTimeout() {}
        fun onVideoSettings(videoSettings: VideoSettings) {}
        fun onMenuDeviceSettingsActivity(list: ArrayList<SettingsItem?>?) {}
        fun onMenuAdvancedDisplaySettingsActivity(list: ArrayList<SettingsItem?>?) {}
        fun onMenuAdvancedEditDeviceSettingsActivity(list: ArrayList<SettingsItem?>?) {}
        fun onMenuAdvancedEditCloudDeviceSettingsActivity(list: ArrayList<SettingsItem?>?) {}
        fun onMenuSettingsCloudEditActivity(list: ArrayList<SettingsItem?>?) {}
        fun onMenuFragmentSecondsVideoModeActivity(list: ArrayList<SettingsItem?>?) {}
        fun onMenuFormatPriorityVideoModeActivity(list: ArrayList<SettingsItem?>?) {}
        fun onMenuMotionDetectionSettingsActivity(list: ArrayList<SettingsItem?>?) {}
        fun onMenuFTPSettingsActivity(list: ArrayList<SettingsItem?>?) {}
        fun onMenuSettingsFTPActivity(list: ArrayList<SettingsItem?>?) {}
        fun onMenuSettingsEmailActivity(list: ArrayList<SettingsItem?>?) {}
        fun onMenuSDCardSettingsActivity(list: ArrayList<SettingsItem?>?) {}
        fun onMenuSDCardRecordingTypeSettingsActivity(list: ArrayList<SettingsItem?>?) {}
        fun onMenuAdvancedAlarmSettingsActivity(list: ArrayList<SettingsItem?>?) {}
        fun onMenuAdvancedVideoSettingsActivity(list: ArrayList<SettingsItem?>?) {}
        fun onMenuAdvancedRecordAlarmSettingsActivity(list: ArrayList<SettingsItem?>?) {}
        fun onMenuDeviceSoundSettings(list: ArrayList<SettingsItem?>?) {}
        fun onMenuAdvancedWifiSettingsActivity(list: ArrayList<SettingsItem?>?) {}
        fun onMenuAdvancedPTZSettingsActivity(list: ArrayList<SettingsItem?>?) {}
        fun onMenuDiscoveryTagFragment(list: ArrayList<SettingsItem?>?) {}
        fun onMenuDeviceAdvancedDateSettingsActivity(list: ArrayList<SettingsItem?>?) {}
        fun onMenuCameraNotificationsActivity(list: ArrayList<SettingsItem?>?) {}
        fun onMenuCurtainPositionSettingsActivity(list: ArrayList<SettingsItem?>?) {}
        /**
         * This overload shares its name with the list-only variant above, so the two are told
         * apart only by their argument lists.
         */
        fun onMenuMotionDetectionSettingsActivity(index: Int, value: Int, mode: Int, list: ArrayList<SettingsItem?>?) {}
    }

    fun isCloud(): Boolean
    fun isLive(): Boolean
    fun isMac(): Boolean
    /**
     * The default reports not paused; only implementations that override pause and resume track
     * this.
     */
    fun isPaused(): Boolean { return false }
    val activity: Activity
    fun getView(): View? { return null }
    fun login()
    /** Starts reading the device's settings (its analog channel list, answered by SettingsListener.onAnalogChannels); a non-null result is an error code for onFailConfigAsync. */
    fun start(): Int? { getAnalogChannelList(); return null }
    fun onFailConfigAsync(error: Int) {}
    /**
     * A null quality leaves the stream quality choice to the implementation.
     */
    fun play(quality: Boolean? = null)
    fun stop()
    fun playArchive(from: Long, to: Long)
    fun stopLiveRec() {}
    @Throws(JSONException::class)
    fun doPtz(angle: Double, distance: Double, speed: Double)
    fun doPtzSimple(angle: Double, state: Boolean) {}
    // Takes a screenshot into the cache dir and remembers its path under the snapshot key
    fun getLastSnapshot() {
        val path = activity.cacheDir.absolutePath + "/" + snapshotKey
        // The default getScreenshot returns "", so nothing is stored unless an implementation
        // overrides it.
        val oldSnapshotFileName = getScreenshot(path)
        Log.e("testtest", oldSnapshotFileName)
        // Only a non-empty result is saved, and what is stored is the returned name, not the path
        // built above.
        if (oldSnapshotFileName.isNotEmpty()) {
            val prefs = AppSettings.getInstance(activity).snapshots
            prefs.put(snapshotKey, oldSnapshotFileName)
        }
    }
    fun getCurrentTime(): Long
    fun getScreenshot(path: String): String = ""
    fun startLiveRec(path: String) {}
    fun setPlaySpeed(value: Float) {}
    fun logout()
    /**
     * Declared as a fun interface so callers can pass a lambda to getPlaybackMap.
     */
    fun interface OnPlaybackMap {
        fun onGetPlaybackMap(data: ArrayList<PlaybackEntry>)
    }
    fun getPlaybackMap(from: Long, to: Long, channel: Int, listener: OnPlaybackMap)
    fun setQuality(quality: Boolean) {}
    fun getQuality(): Boolean { return false }
    fun setSound(isEnabled: Boolean) {}
    fun pause() {}
    fun resume() {}
    fun clear() {}
    fun cancelLoadArchive() {}
    fun startIntercom() {}
    fun stopIntercom() {}
    fun getVideoSettings() {}
    fun getAnalogChannelList() {}
    fun setVideoSettings(videoSettings: VideoSettings) {}
    fun requestFirmwareVersion() {}
    fun updateFirmware(fwPath: String) {}
    fun setIpAndPort(ip: String, port: Int) {}
    fun updatePassword(password: String) {}
    fun doPtzZoomSimple(zoomDirection: Boolean) {}
    fun doPtzZoom(zoomDirection: Boolean, zoomValue: Int) {}
    fun startLoadArchive(currentTime: Long, minutes: Int, path: String, listener: ArchiveDownloadListener) {}
    fun is_supporting_fisheye(): Boolean { return false }
    fun set_fisheye_type(type: FishEyeTypes) {}
    fun enter_fisheye_mode() {}
    fun exit_fisheye_mode() {}
    fun is_fisheye_enabled(): Boolean { return false }
    /**
     * Used both as the screenshot file name in the cache directory and as the key in the snapshots
     * preferences.
     */
    var snapshotKey: String
    fun getChannel(): Int { return 0 }
    fun setChannel(channel: Int) {}
    fun initTimeShift() {}
    /**
     * All three shifts are nullable, so readers must handle the unset case.
     */
    var timezoneShift: Long?
    var cloudTimezoneShift: Long?
    var userDeviceTimeShift: Long?
    fun getConnection() = DeviceConnection()
    fun useConnection(connection: DeviceConnection) {}
    fun shareConnectWith(device: IDevice?) {}
    fun setOnStateConnectionListener(onStateConnectionListener: OnStateConnectionListener?) {}
    fun hash(): String = ""
    var currentPlaybackType: PlaybackType?
    fun setSettingsListener(settingsListener: SettingsListener?) {}
    fun setFirmwareProgressListener(firmwareProgressListener: FirmwareProgressListener) {}
    fun setLoadArchiveListener(loadArchiveListener: LoadArchiveListener) {}

    /**
     * DELETE and CONNECTION_SETTINGS are always allowed. The cloud settings require isCloud().
     * Subscription, streaming, recording, link, monitoring and external-device settings also need
     * an individual or corporate account. Monitoring and external device settings additionally
     * need their app flags. Any other setting returns false. For example, a cloud device on an
     * account of neither type gets CLOUD_TIMEZONE_SETTINGS but not CLOUD_STREAMING_SETTINGS.
     */
    fun isSupportSetting(setting: DeviceSettings): Boolean {
        val appSettings = AppSettings.getInstance(activity)
        return when (setting) {
            DeviceSettings.DELETE -> true
            DeviceSettings.CONNECTION_SETTINGS -> true
            DeviceSettings.CLOUD_TIMEZONE_SETTINGS -> isCloud()
            DeviceSettings.CLOUD_INFO -> isMac()
            DeviceSettings.CLOUD_SUBSCRIPTION_SETTINGS -> isCloud() && (appSettings.isIndividualUserAccount() || appSettings.isCorporateUserAccount())
            DeviceSettings.CLOUD_STREAMING_SETTINGS -> isCloud() && (appSettings.isIndividualUserAccount() || appSettings.isCorporateUserAccount())
            DeviceSettings.CLOUD_RECORDING_SETTINGS -> isCloud() && (appSettings.isIndividualUserAccount() || appSettings.isCorporateUserAccount())
            DeviceSettings.SHARED_ACCESS_SETTINGS -> isCloud()
            DeviceSettings.MAINTENANCE -> isMac()
            DeviceSettings.MONITORING_SETTINGS -> appSettings.monitoringService && isCloud() && (appSettings.isIndividualUserAccount() || appSettings.isCorporateUserAccount())
            DeviceSettings.CLOUD_LINK_SETTINGS -> isCloud() && (appSettings.isIndividualUserAccount() || appSettings.isCorporateUserAccount())
            DeviceSettings.EXTERNAL_DEVICE_SETTINGS -> appSettings.externalDevice && isCloud() && (appSettings.isIndividualUserAccount() || appSettings.isCorporateUserAccount())
            else -> false
        }
    }

    companion object {
        /**
         * Builds an instance from the item's sdkType alone, passing empty strings, zeros, nulls
         * and false to the constructor. Only the cloud flag comes from the item, true when it is a
         * CloudDeviceItem. An sdkType outside the listed ones returns null.
         */
        fun createPhonyByItem(act: Activity, deviceItem: DeviceItem): IDevice? {
            val sdkType = deviceItem.sdkType
            return if (sdkType == SdkType.FUN.type)
                DeviceFUN(act, "", 0, "", "", 0, null,
                            false, deviceItem is CloudDeviceItem)
            else if (sdkType == SdkType.ZENO.type)
                DeviceVSS(act, "", 0, "", "", null,
                        0, false, deviceItem is CloudDeviceItem)
            else if (sdkType == SdkType.RS.type)
                DeviceRS(act, "", 0, "", "", null,
                        0, false, deviceItem is CloudDeviceItem)
            else if (sdkType == SdkType.WIFIKIT.type)
                DeviceWifiKit(act, "", 0, "", "", 0, null,
                        0, false, deviceItem is CloudDeviceItem)
            else if (sdkType == SdkType.IMOU.type || sdkType == SdkType.HH.type || sdkType == SdkType.VIRTUAL.type)
                // IMOU, HH and VIRTUAL all map to DeviceVirtual, which receives the SdkType
                // converted from the item's integer.
                DeviceVirtual(act, 0, null, getSdkTypeFromInt(deviceItem.sdkType))
            else if (sdkType == SdkType.TUYA.type)
                // The cast requires a TuyaDeviceItem, because its tuyaId is the one item field
                // passed on; any other item type with this sdkType throws ClassCastException.
                DeviceTuya(act, 0, (deviceItem as TuyaDeviceItem).tuyaId, null, 0)
            else null
        }
    }
}
