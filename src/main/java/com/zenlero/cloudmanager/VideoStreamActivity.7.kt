package com.zenlero.cloudmanager

import android.view.LayoutInflater
import androidx.appcompat.app.AppCompatActivity
import com.zenlero.cloudapi.CloudApiManager
import com.zenlero.cloudapi.json.UpdateDeviceInfoRequest
import com.zenlero.cloudmanager.devices.DeviceConnection
import com.zenlero.cloudmanager.devices.DeviceWifiKit
import com.zenlero.cloudmanager.devices.IDevice
import com.zenlero.cloudmanager.devices.SdkType
import com.zenlero.cloudmanager.devicetree.CloudDeviceItem
import com.zenlero.cloudmanager.devicetree.CloudViewItem
import com.zenlero.cloudmanager.devicetree.ConnectionType
import com.zenlero.cloudmanager.devicetree.DeviceItem
import com.zenlero.cloudmanager.devicetree.TreeItem
import com.zenlero.cloudmanager.devicetree.TuyaDeviceItem
import com.zenlero.cloudmanager.devicetree.ViewItem
import com.zenlero.cloudmanager.utils.AppSettings
import com.zenlero.cloudmanager.utils.MacResolver
import com.zenlero.cloudmanager.utils.macStrToLong
import com.zenlero.cloudmanager.views.SplitterLayout
import com.zenlero.cloudmanager.views.TimeBarView
import com.selvara.zlnetsdk.ZLDisConnect
import com.selvara.zlnetsdk.ZLIDVRHeartBeat
import org.jetbrains.anko.doAsync

class VideoStreamActivity : AppCompatActivity(), ZLDisConnect, ZLIDVRHeartBeat {

    var intentResultIsSet: Boolean = false
    var startChannel: Int = 0
    lateinit var currentItem: TreeItem
    var currentChannelsPerScreen: Int = 1

    var currentFragmentIndex: Int = 0
    var pagerIsScrolling: Boolean = false

    enum class SplitterState {LIVE_MULTI, LIVE, ARCHIVE, DISABLED}

    lateinit var devInterfaces :MutableMap<Int, IDevice>
    lateinit var devices: List<DeviceItem>
    lateinit var currentFragment: SplitterFragment

    internal fun prepareConnection(dev: DeviceItem, onFinished: (Boolean) -> Unit) {
        // These SDKs need no address resolution

        if (dev.sdkType in arrayOf(
                SdkType.VIRTUAL.type,
                SdkType.HH.type,
                SdkType.TUYA.type,
                SdkType.DAHUA.type,
                SdkType.IMOU.type
            )
        ) {
            // These SDKs connect without an IP or MAC lookup, so they are ready at once.
            onFinished(true)
        } else
            when (dev.connectionType) {
                ConnectionType.IP.type -> {
                    // Device  has ip and port
                    onFinished(true)
                }

                ConnectionType.MAC.type -> {

                    // Clear the old address first so a failed resolution leaves no stale IP or
                    // port on the device.
                    dev.mediaPort = 0
                    dev.addressIP = ""

                    val macRes = MacResolver.getInstance(this@VideoStreamActivity)
                    // A device with no known channel count (zero or less) is resolved as having 4
                    // channels. The SDK type code is used as an index into SdkType.values().
                    val res = macRes.initConnection(
                        dev.addressMAC,
                        if (dev.channels > 0) dev.channels else 4,
                        SdkType.values()[dev.sdkType]
                    )

                    if (res == MacResolver.MacResolverError.SUCCESS.type) {
                        val conn = macRes.getConnection(dev.addressMAC)
                        // A null connection still counts as success here, leaving port 0 and an
                        // empty IP.
                        dev.mediaPort = conn?.port ?: 0
                        dev.addressIP = conn?.ip ?: ""

                        onFinished(true)
                    } else {

                        showError(
                            true,
                            R.string.connection_errors_offline
                        )
                        onFinished(false)
                    }
                }

                ConnectionType.ID.type -> {
                    // ID connections carry the device ID in addressIP, with no port.
                    dev.addressIP = dev.addressID
                    dev.mediaPort = 0
                    onFinished(true)
                }

                else -> {

                    // Unknown connection types fail without showing an error, unlike a failed MAC
                    // resolution.
                    onFinished(false)
                }
            }
    }

    internal fun saveDevice(dev: DeviceItem) {
        if (dev is CloudDeviceItem) {
            // Update device data
            doAsync {
                CloudApiManager.getInstance(this@VideoStreamActivity).zenleroAPI.updateDeviceInfo(
                    UpdateDeviceInfoRequest(
                        macStrToLong(dev.addressMAC),
                        dev.sdkType,
                        dev.deviceType,
                        dev.channels
                    )
                ).enqueue(SaveDeviceCallback(this@VideoStreamActivity))
            }
        } else {
            // Devices that are not cloud devices are saved only to local settings.
            AppSettings.getInstance(this).saveDevices()
        }
        // The result is set before the cloud update completes, so it does not mean the save
        // succeeded.
        setResult(1)
        intentResultIsSet = true
    }

    private fun checkConnection(dev: DeviceItem) {
        // Check the connection in the background
        doAsync {
            checkConnectionTask(dev, this@VideoStreamActivity)
        }
    }

    fun createViews() {
        runOnUiThread {
            synchronized(devices) {
                // Skips creating views when the fragment has no splitter.
                if (currentFragment.splitter == null) return@runOnUiThread
                val settings = AppSettings.getInstance(this@VideoStreamActivity)

                val inflater = LayoutInflater.from(this@VideoStreamActivity)
                for (x in 0 until devices.size) {
                    val dev = devices[x]

                    val res = when (dev.sdkType) {
                        SdkType.FUN.type -> R.layout.funsdk_item
                        SdkType.ZENO.type -> R.layout.zenosdk_item
                        SdkType.RS.type -> R.layout.rssdk_item
                        SdkType.WIFIKIT.type -> R.layout.wifikitsdk_item
                        SdkType.DAHUA.type -> R.layout.virtual_item
                        SdkType.IMOU.type -> R.layout.virtual_item
                        SdkType.HH.type -> R.layout.virtual_item
                        SdkType.VIRTUAL.type -> R.layout.virtual_item

                        SdkType.TUYA.type -> R.layout.tuya_item

                        else -> R.layout.virtual_item
                    }
                    // The splitter is passed only for layout params; the fragment attaches the
                    // view itself.
                    val view = inflater.inflate(res, findViewById<SplitterLayout>(R.id.splitter), false)

                    currentFragment.addView(view)
                }
            }
        }
    }

    /**
     * Fills the splitter layout with views for the current devices
     * @param keepConnects Keep current connections
     */
    fun createGrid(keepConnects: Boolean = false) {
        // With no devices there is no grid to build, so only an error is shown.
        if (devices.size <= 0) {
            return showError(
                true,
                R.string.connection_errors_connection_error
            )
        }
         // createViews queues its work before the block below, so the views exist before grid
         // setup runs.
         createViews()
        runOnUiThread {

            // The archive timeline is enabled only for a cloud device with a selected child.
            if ((this.currentItem is CloudDeviceItem) && currentFragment.selectedChild >= 0 ) {
                findViewById<TimeBarView>(R.id.timeBarView).setDisabled(false)
                findViewById<TimeBarView>(R.id.timeBarView).setLiveMode(false, true)
                setTimelineButtonsEnabled(true)
                setState(SplitterState.LIVE)

            } else {
                findViewById<TimeBarView>(R.id.timeBarView).setLiveMode(true)
                findViewById<TimeBarView>(R.id.timeBarView).setDisabled(true)


            }
            if (currentItem is CloudDeviceItem) {
                if((currentItem as CloudDeviceItem).channels>1)
                    setState(SplitterState.LIVE_MULTI)
                else {
                    setState(SplitterState.LIVE)
                    currentFragment.selectedChild=0
                    currentFragment.setSelectionEnabled(false)
                }

            }

            if (currentItem is TuyaDeviceItem) {
                loadSnapshotBarTuya(currentItem as TuyaDeviceItem, 0, null)
            }

            if(currentItem !is ViewItem && currentItem !is CloudViewItem){
                // Pages round up, so 10 channels at 4 per screen give 3 pages, and 8 give 2.
                val pages = if ((currentItem as DeviceItem).channels % currentChannelsPerScreen == 0)
                    (currentItem as DeviceItem).channels / currentChannelsPerScreen
                else
                    (currentItem as DeviceItem).channels / currentChannelsPerScreen + 1
                if (currentChannelsPerScreen > 1) {
                    if ( devInterfaces[0] !is DeviceWifiKit) {

                        // A single page shows no pager, so setPages(0) is used.
                        if(pages >1) {
                            setPages(pages)
                            // For example, startChannel 5 at 4 per screen shows page 1.
                            setCurrentPageIndicator(startChannel / currentChannelsPerScreen)
                        }
                        else  setPages(0)

                    }else {
                        setPages(0)
                    }
                }else{

                    setPages(0)
                }
            }else{
                setPages(0)
            }



            // Stop current devices, keeping their connections
            val saveConnections = HashMap<IDevice, DeviceConnection>()
            // Each connection is saved before stop(), so createGridTask can reuse it when
            // keepConnects is true. The loop runs over a copy of the values.
            for (device in devInterfaces.values.toMutableList()) {
                // Save connection
                saveConnections[device] = device.connection

                device.stop()
            }
            devInterfaces.clear()

            // The splitter is checked again after the devices are stopped, so no grid task starts
            // without it.
            if (currentFragment.splitter == null) return@runOnUiThread

            doAsync {
                createGridTask(keepConnects, this@VideoStreamActivity, saveConnections)
            }

        }
    }

    fun connectSdk(inDevice: DeviceItem, savedConnections: HashMap<IDevice, DeviceConnection>) {
        runOnUiThread {
            connectSdkLambda(this@VideoStreamActivity, inDevice, savedConnections)
        }
    }

}
