package com.zenlero.cloudmanager

import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import com.zenlero.cloudmanager.devices.SdkType
import com.zenlero.cloudmanager.devices.getSdkTypeFromInt
import com.zenlero.cloudmanager.devices.isSupportedSdk
import com.zenlero.cloudmanager.devicetree.CloudDeviceItem
import com.zenlero.cloudmanager.devicetree.CloudViewItem
import com.zenlero.cloudmanager.devicetree.DeviceItem
import com.zenlero.cloudmanager.devicetree.DeviceType
import com.zenlero.cloudmanager.devicetree.TreeItem
import com.zenlero.cloudmanager.devicetree.TuyaDeviceItem
import com.zenlero.cloudmanager.devicetree.ViewItem
import com.zenlero.cloudmanager.utils.AnimationDirection
import com.zenlero.cloudmanager.utils.animationEndToStart
import com.zenlero.cloudmanager.utils.animationEndToStartExit
import com.zenlero.cloudmanager.utils.animationStartToEnd
import com.zenlero.cloudmanager.utils.animationStartToEndExit
import com.zenlero.cloudmanager.views.TimeBarView
import com.selvara.zlnetsdk.ZLDisConnect
import com.selvara.zlnetsdk.ZLIDVRHeartBeat
import org.jetbrains.anko.doAsync
import kotlin.math.min

/**
 * Activity that shows a device-tree item in a SplitterFragment grid and also receives the SDK
 * disconnect and heartbeat callbacks.
 */
class VideoStreamActivity : AppCompatActivity(), ZLDisConnect, ZLIDVRHeartBeat {

    enum class SplitterState {
        LIVE_MULTI,
        LIVE,
        ARCHIVE,
        DISABLED,
    }

    /**
     * Together with startChannel, this picks the page of channels that a single device shows:
     * channels startChannel until startChannel + currentChannelsPerScreen.
     */
    var currentChannelsPerScreen = 1

    val devices: MutableList<DeviceItem> = mutableListOf()
    var currentFragment = SplitterFragment()
        private set
    var startChannel = 0
        private set

    private lateinit var rootItem: TreeItem
    lateinit var currentItem: TreeItem

    private var archiveLoaded = false

    private var cloudPlaybackItem: MenuItem? = null
    private var batteryIndicatorItem: MenuItem? = null

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.video_stream_titlebar_menu, menu)
        cloudPlaybackItem = menu?.findItem(R.id.cloud_playback)
        cloudPlaybackItem?.isVisible = false
        batteryIndicatorItem = menu?.findItem(com.zenlero.pro.R.id.battery_indicator)
        batteryIndicatorItem?.isVisible = false

        batteryIndicatorItem?.isEnabled = false

        findViewById<AppCompatImageView>(R.id.landscape_archive).visibility =
            View.GONE
        // The splitter is rebuilt every time the options menu is created, so the menu items above
        // must already be set.
        showCloudPlaybackIfNeed()
        initDeviceTimes()
        return super.onCreateOptionsMenu(menu)
    }

    fun initDeviceTimes(keepConnections: Boolean = false, animationDirection: AnimationDirection = AnimationDirection.NONE)
    {
        startLoadingAnimation()
        runOnUiThread {
            currentFragment = SplitterFragment()
            val transaction = supportFragmentManager.beginTransaction()
            when (animationDirection) {
                AnimationDirection.RIGHT -> transaction.setCustomAnimations(animationStartToEnd, animationStartToEndExit)
                AnimationDirection.LEFT -> transaction.setCustomAnimations(animationEndToStart, animationEndToStartExit)
                else -> {}
            }
            transaction.replace(R.id.splitter_fragment, currentFragment)
            // Allows the fragment swap even after the activity state has been saved.
            transaction.commitAllowingStateLoss()
            // The device list is filled only once the new fragment reports that it is ready, so it
            // never fills a fragment without views.
            currentFragment.setFragmentReadyListener {
                initDevice(keepConnections)
            }
        }
    }

    fun initDevice(keepConnections: Boolean) {

        // UI reset runs on the UI thread, while the list is built on a background thread below.
        runOnUiThread {
            currentFragment.clear()
            setState(SplitterState.DISABLED)

            title = currentItem.name
            findViewById<TextView>(R.id.landscape_title).text = currentItem.name
            findViewById<TimeBarView>(R.id.timeBarView).isDisabled = true
            archiveLoaded = false
        }


        doAsync {

            // Every change to devices is made while holding its lock.
            synchronized(devices) {
                devices.clear()
            }

            // The branches are tested in order, so a type that matches more than one check takes
            // the first matching branch; DeviceItem is last.
            if (currentItem is ViewItem) {
                currentFragment.setViewMode(true)
                // findChild must return a non-null ViewItem, or the cast throws.
                val viewItem = rootItem.findChild(currentItem as ViewItem) as ViewItem
                synchronized(devices) {
                    viewItem.view.children.forEach {
                        val dev = it.viewChannel.device
                        // The view channel's ID is written onto the device object itself before it
                        // is added.
                        dev.channel = it.viewChannel.channelID
                        devices.add(dev)
                    }
                }
                createGrid(keepConnections)
            } else if (currentItem is TuyaDeviceItem) {
                runOnUiThread {  setIntercomModeIfNeed() }
                currentFragment.setViewMode(false)
                val deviceItem = rootItem.findChild(currentItem as TuyaDeviceItem) as TuyaDeviceItem
                synchronized(devices) {
                    val item = TuyaDeviceItem()
                    item.copyFrom(deviceItem)
                    devices.add(item)
                }
                createGrid(keepConnections)
            } else if (currentItem is CloudViewItem) {
                currentFragment.setAspectRatioW16H9(is16w9h())
                currentFragment.setViewMode(true)
                val cloudViewItem = rootItem.findChild(currentItem as CloudViewItem) as CloudViewItem
                for (dev in cloudViewItem.devs) {

                    // A device with incomplete info gets only a connection check and adds no
                    // tiles.
                    if (dev.deviceType == DeviceType.UNKNOWN.type
                        || dev.channels == 0 || dev.sdkType == SdkType.UNKNOWN.type) {
                        checkConnection(dev)
                        continue
                    }

                    if (isSupportedSdk(dev.sdkType.getSdkTypeFromInt())) {
                        synchronized(devices) {
                            dev.cameras.sortedBy { it.camera_channel }.forEach {
                                val item = DeviceItem()
                                item.copyFrom(dev)
                                // camera_channel is 1-based, while channel is 0-based;
                                // camera_channel 3 becomes channel 2.
                                item.channel = it.camera_channel - 1
                                item.cloudID = it.camera_id
                                devices.add(item)
                            }
                        }
                    } else  {
                        // Unsupported SDKs are shown through virtual cloud connections
                        synchronized(devices) {
                            dev.cameras.sortedBy { it.camera_channel }.forEach {
                                val item = DeviceItem()
                                item.copyFrom(dev)
                                item.connectionID = it.camera_id
                                // The camera ID serves as both connection and cloud ID for the
                                // virtual connection.
                                item.sdkType = SdkType.VIRTUAL.type
                                item.cloudID = it.camera_id
                                devices.add(item)
                            }
                        }
                    }
                }

                createGrid(keepConnections)
            } else if (currentItem is CloudDeviceItem) {
                currentFragment.setAspectRatioW16H9(is16w9h())
                currentFragment.setViewMode(true)
                val dev = rootItem.findChild(currentItem as CloudDeviceItem) as CloudDeviceItem

                if (dev.deviceType == DeviceType.UNKNOWN.type
                    || dev.channels == 0 || dev.sdkType == SdkType.UNKNOWN.type) {
                    checkConnection(dev)
                    // This leaves the block without calling createGrid.
                    return@doAsync
                }

                if (isSupportedSdk(dev.sdkType.getSdkTypeFromInt())) {
                    synchronized(devices) {
                        // On a page that starts at 4 with 4 per screen on a 6-channel device,
                        // channels 4 and 5 are built; if startChannel >= channels, nothing is
                        // added.
                        for (i in startChannel until min(
                            startChannel + currentChannelsPerScreen,
                            dev.channels
                        )) {
                            val item = DeviceItem()
                            item.copyFrom(dev)
                            item.channel = i
                            // Channel i matches camera_channel i + 1; with no match, cloudID is 0.
                            val cloudID = dev.cameras.firstOrNull { it.camera_channel == i + 1 }
                            item.cloudID = cloudID?.camera_id ?: 0
                            devices.add(item)
                        }
                    }
                } else  {
                    synchronized(devices) {
                        for (i in startChannel until min(
                            startChannel + currentChannelsPerScreen,
                            dev.channels
                        )) {
                            val item = DeviceItem()
                            item.copyFrom(dev)
                            val id = dev.cameras.firstOrNull { it.camera_channel == i + 1 }
                            // With no camera on this channel, the connection ID falls back to 0.
                            item.connectionID = id?.camera_id ?: 0
                            item.sdkType = SdkType.VIRTUAL.type
                            val cloudID = dev.cameras.firstOrNull { it.camera_channel == i + 1 }
                            item.cloudID = cloudID?.camera_id ?: 0
                            devices.add(item)
                        }
                    }
                }

                createGrid(keepConnections)
            } else if (currentItem is DeviceItem) {

                currentFragment.setViewMode(false)
                val deviceItem = rootItem.findChild(currentItem as DeviceItem) as DeviceItem
                if (deviceItem.channels <= 0) {

                    // With no known channels, only a connection check runs and no grid is created.
                    checkConnection(deviceItem)

                } else {
                    synchronized(devices) {

                        // A WIFIKIT device is added once, as the tree instance itself, whatever
                        // its channel count.
                        if (deviceItem.sdkType == SdkType.WIFIKIT.type) {
                            devices.add(deviceItem)
                        } else

                        for (i in startChannel until min(
                            startChannel + currentChannelsPerScreen,
                            deviceItem.channels
                        )) {
                            val item = DeviceItem()
                            item.copyFrom(deviceItem)
                            item.channel = i
                            devices.add(item)
                        }
                    }

                    createGrid(keepConnections)
                }
            }

        }
    }

}
