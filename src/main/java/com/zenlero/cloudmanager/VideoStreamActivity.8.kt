package com.zenlero.cloudmanager

import android.content.res.Configuration
import android.os.Build
import android.util.Log
import android.view.TextureView
import androidx.appcompat.app.AppCompatActivity
import com.app.jagles.connect.JAConnector
import com.app.jagles.view.JAGLDisplay
import com.example.glsurfaceviewdemo.OpenGLSurfaceView
import com.zenlero.cloudmanager.devices.DeviceFUN
import com.zenlero.cloudmanager.devices.DeviceRS
import com.zenlero.cloudmanager.devices.DeviceTuya
import com.zenlero.cloudmanager.devices.DeviceVSS
import com.zenlero.cloudmanager.devices.DeviceVirtual
import com.zenlero.cloudmanager.devices.DeviceWifiKit
import com.zenlero.cloudmanager.devices.IDevice
import com.zenlero.cloudmanager.devices.SdkType
import com.zenlero.cloudmanager.devices.getSdkTypeFromInt
import com.zenlero.cloudmanager.devicetree.CloudDeviceItem
import com.zenlero.cloudmanager.devicetree.CloudViewItem
import com.zenlero.cloudmanager.devicetree.ConnectionType
import com.zenlero.cloudmanager.devicetree.DeviceItem
import com.zenlero.cloudmanager.devicetree.TreeItem
import com.zenlero.cloudmanager.devicetree.TuyaDeviceItem
import com.zenlero.cloudmanager.devicetree.ViewItem
import com.zenlero.cloudmanager.utils.AppSettings
import com.zenlero.cloudmanager.views.ZenleroGLSurfaceView
import com.sdk.funsdk.funvideo.FunVideoView
import com.tuya.smart.camera.ipccamerasdk.monitor.Monitor
import com.valbevan.mobilelogic.LOGIC_INIT_PARAM
import com.valbevan.mobilelogic.Logic
import com.selvara.zlnetsdk.ZLDisConnect
import com.selvara.zlnetsdk.ZLIDVRHeartBeat
import org.jetbrains.anko.doAsync

class VideoStreamActivity : AppCompatActivity(), ZLDisConnect, ZLIDVRHeartBeat {
    private val TAG = VideoStreamActivity::class.qualifiedName
    private lateinit var currentFragment: SplitterFragment
    private lateinit var devices: List<DeviceItem>
    /**
     * Keyed by slot index; guarded by its own monitor while entries are created.
     */
    private lateinit var devInterfaces: MutableMap<Int, IDevice>
    private lateinit var currentItem: TreeItem

    /**
     * Builds an interface for each slot holding inDevice, then connects them off the UI thread
     * using the saved connection map.
     */
    private fun connectDevice(inDevice: DeviceItem, savedConnections: HashMap<Int, Int>) {
        val idvs = ArrayList<IDevice?>()
        // Index i is the device's slot in the splitter, so getSurfaceAt(i) and devInterfaces[i]
        // refer to the same tile; a device placed in several slots is connected once per slot.
        devices.mapIndexed { i, d -> Pair(i, d) }.filter { p -> p.second == inDevice }
            .forEach { ip ->
                synchronized(devInterfaces) {
                    val is_mp = ip.second.connectionType == ConnectionType.MAC.type
                    val is_img_dev = ip.second.parentCloudID > 0
                    when (ip.second.sdkType) {
                        // A surface of another view type in this slot throws on the cast; a null
                        // surface leaves no interface for the slot.
                        SdkType.VIRTUAL.type, SdkType.DAHUA.type, SdkType.IMOU.type, SdkType.HH.type -> {
                            (currentFragment.getSurfaceAt(ip.first) as TextureView?)?.let {
                                devInterfaces.put(
                                    ip.first,
                                    DeviceVirtual(
                                        this,
                                        ip.second.connectionID,
                                        it,
                                        getSdkTypeFromInt(ip.second.sdkType)
                                    )
                                )
                            }

                        }
                        SdkType.FUN.type -> {
                            (currentFragment.getSurfaceAt(ip.first) as FunVideoView?)?.let {
                                devInterfaces.put(
                                    ip.first,
                                    DeviceFUN(
                                        this, ip.second.addressIP, ip.second.mediaPort,
                                        ip.second.login, ip.second.password,
                                        ip.second.channel, it, is_mp, is_img_dev
                                    )
                                )
                            }
                        }
                        SdkType.ZENO.type -> {
                            // On API levels above Q the SDK is initialised here, on every ZENO
                            // connect, before the DeviceVSS is built.
                            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                                doAsync(null, ConnectSdkFirstTask(this@VideoStreamActivity))
                                val param = LOGIC_INIT_PARAM()
                                Logic.instance().init(param)
                            }
                            (currentFragment.getSurfaceAt(ip.first) as ZenleroGLSurfaceView?)?.let {
                                devInterfaces.put(
                                    ip.first,
                                    DeviceVSS(
                                        this,
                                        ip.second.addressIP,
                                        ip.second.mediaPort,
                                        ip.second.login,
                                        ip.second.password,
                                        it,
                                        ip.second.channel,
                                        is_mp, is_img_dev
                                    )
                                )
                            }
                        }
                        SdkType.RS.type -> {
                            (currentFragment.getSurfaceAt(ip.first) as OpenGLSurfaceView?)?.let {
                                devInterfaces.put(
                                    ip.first,
                                    DeviceRS(this, ip.second.addressIP, ip.second.mediaPort,
                                        ip.second.login, ip.second.password,
                                        it, ip.second.channel, is_mp, is_img_dev,
                                        ip.second.channels == 1
                                    )
                                )
                            }
                        }
                        SdkType.WIFIKIT.type -> {
                            // On API levels above Q the connector is initialised before the
                            // display is bound.
                            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                                JAConnector.initialize(this)
                            }
                            (currentFragment.getSurfaceAt(ip.first) as JAGLDisplay?)?.let {
                                it.setScrollEnable(false)
                                // Inside a view each surface shows its own channel; a single device gets its channel count
                                val isThumb = (currentItem is ViewItem) || (currentItem is CloudViewItem)
                                devInterfaces.put(
                                    ip.first,
                                    DeviceWifiKit(
                                        this, ip.second.addressIP, ip.second.mediaPort,
                                        ip.second.login, ip.second.password,
                                        if (isThumb) 0 else ip.second.channels,
                                        it, if (isThumb) ip.second.channel else 0, is_mp, is_img_dev
                                    )
                                )
                            }
                        }
                        SdkType.TUYA.type -> {
                            (currentFragment.getSurfaceAt(ip.first) as Monitor?)?.let {
                                // A TUYA sdkType item must be a TuyaDeviceItem, otherwise this
                                // cast throws.
                                val td = ip.second as TuyaDeviceItem
                                devInterfaces.put(
                                    ip.first,
                                    DeviceTuya(
                                        this,
                                        AppSettings.getInstance(this).currentHome?.homeId ?: 0L,
                                        td.tuyaId,
                                        it,
                                        ip.second.deviceType
                                    )
                                )
                            }
                        }
                    }
                    // The snapshot key comes from the selected tree item, not the slot's device,
                    // so under a Tuya item every slot shares that item's tuyaId.
                    if (currentItem is TuyaDeviceItem) {
                        devInterfaces[ip.first]?.snapshotKey =
                            (currentItem as TuyaDeviceItem).tuyaId.toString()
                    } else if (currentItem is CloudDeviceItem) {
                        devInterfaces[ip.first]?.run {
                            // The timezone shift is taken from the selected cloud item and applied
                            // to this slot's interface.
                            cloudTimezoneShift = getTimezoneShift(currentItem as CloudDeviceItem)
                        }
                        devInterfaces[ip.first]?.snapshotKey = ip.second.cloudID.toString()
                    } else {
                        // Slashes are replaced and the channel appended, so "a/b" on channel 2
                        // gives "a_b2".
                        devInterfaces[ip.first]?.snapshotKey =
                            ip.second.uniqueName().replace("/", "_") + ip.second.channel
                    }
                    // Adds null when no interface was stored for this slot, so idvs keeps one
                    // entry per matching slot.
                    idvs.add(devInterfaces[ip.first])
                }
            }
        // The main (high-quality) stream is requested only when the setting is on and exactly one
        // device is shown; any split layout uses the lighter stream.
        val is_main = AppSettings.getInstance(this).preferHighQuality &&
                     (devices.size == 1)
        // Only the first entry is checked; it is the interface passed separately to the connect
        // task.
        val idv = idvs.firstOrNull()
        if (idv != null) {
            doAsync(null, ConnectSdkSecondTask(savedConnections, this, idvs, is_main, idv))
        } else {
            Log.e(TAG, "There is no devices")
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Configuration handling is delegated to the shared helper on the UI thread.
        runOnUiThread { onConfigurationChangedLambda45(this, newConfig) }
    }

}
