/*
 * Shows and edits the settings of one device. It takes the device record from the start intent and
 * swaps it for the matching node in the app's device tree. It then builds a device interface that
 * matches the record's SDK type, connects or starts it, and shows a menu filtered by what that
 * interface supports. Control runs from onCreate through createDeviceInterface to connect or
 * initMenu, then through the listener callbacks to createMenu. Each tap goes through
 * settingsItemAdapterListener to selectFragment, which either pushes a fragment onto the
 * `fragments` stack under `lastFragment` or starts another activity whose result code
 * onActivityResult acts on. The nested listeners hold the activity through a WeakReference and hop
 * to the UI thread before touching views or rebuilding the menu.
 */
package com.zenlero.cloudmanager

import android.app.Dialog
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.fragment.app.FragmentManager
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.zenlero.cloudapi.json.CameraCloud
import com.zenlero.cloudmanager.adapters.SettingsItem
import com.zenlero.cloudmanager.adapters.SettingsItemAdapterListener
import com.zenlero.cloudmanager.adapters.ChooseQualityAdapter
import com.zenlero.cloudmanager.advanceddevicesettingsfragments.AdvancedDeviceSettingsChooseCloudChannelFragment
import com.zenlero.cloudmanager.advanceddevicesettingsfragments.AdvancedDeviceSettingsChooseQualityFragment
import com.zenlero.cloudmanager.advanceddevicesettingsfragments.AdvancedDeviceSettingsChooseTuyaRelayChannelFragment
import com.zenlero.cloudmanager.advanceddevicesettingsfragments.AdvancedDeviceSettingsCloudInformation
import com.zenlero.cloudmanager.advanceddevicesettingsfragments.AdvancedDeviceSettingsDeleteDeviceFragment
import com.zenlero.cloudmanager.advanceddevicesettingsfragments.AdvancedDeviceSettingsFirmwareMenuFragment
import com.zenlero.cloudmanager.advanceddevicesettingsfragments.AdvancedDeviceSettingsFragmentAbstract
import com.zenlero.cloudmanager.advanceddevicesettingsfragments.AdvancedDeviceSettingsMyersPowerMeterAlarmSettingsFragment
import com.zenlero.cloudmanager.advanceddevicesettingsfragments.AdvancedDeviceSettingsMyersPowerMeterSettingsFragment
import com.zenlero.cloudmanager.advanceddevicesettingsfragments.AdvancedDeviceSettingsSimpleMenuFragment
import com.zenlero.cloudmanager.advanceddevicesettingsfragments.AdvancedDeviceSettingsTuyaFormatDiskFragment
import com.zenlero.cloudmanager.advanceddevicesettingsfragments.AdvancedDeviceSettingsTuyaGarageRelayChannelsNameFragment
import com.zenlero.cloudmanager.advanceddevicesettingsfragments.AdvancedDeviceSettingsTuyaGarageRelaySettingsFragment
import com.zenlero.cloudmanager.advanceddevicesettingsfragments.AdvancedDeviceSettingsTuyaRelayChannelsNameFragment
import com.zenlero.cloudmanager.advanceddevicesettingsfragments.AdvancedDeviceSettingsTuyaRelaySettingsFragment
import com.zenlero.cloudmanager.advanceddevicesettingsfragments.AdvancedDeviceSettingsTuyaSmartPlugMonitoringFragment
import com.zenlero.cloudmanager.advanceddevicesettingsfragments.AdvancedDeviceSettingsTuyaSmartPlugSettingsFragment
import com.zenlero.cloudmanager.advanceddevicesettingsfragments.AdvancedDeviceSettingsTuyaSmartPlugUkSettingsFragment
import com.zenlero.cloudmanager.advanceddevicesettingsfragments.AdvancedDeviceSettingsTuyaSmartSwitchSettingsFragment
import com.zenlero.cloudmanager.advanceddevicesettingsfragments.AdvancedDeviceSettingsVideoParamMenuFragment
import com.zenlero.cloudmanager.advanceddevicesettingsfragments.AdvancedDeviceSettingsZigbeeTuyaCurtainSettingsFragment
import com.zenlero.cloudmanager.advanceddevicesettingsfragments.AdvancedDeviceSettingsZigbeeTuyaDimmerChannelsNameFragment
import com.zenlero.cloudmanager.advanceddevicesettingsfragments.AdvancedDeviceSettingsZigbeeTuyaRelay3SettingsFragment
import com.zenlero.cloudmanager.advanceddevicesettingsfragments.AdvancedDeviceSettingsZigbeeTuyaRelayChannelsNameFragment
import com.zenlero.cloudmanager.devices.ConnectionState
import com.zenlero.cloudmanager.devices.DeviceConnection
import com.zenlero.cloudmanager.devices.DeviceConnector
import com.zenlero.cloudmanager.devices.DeviceFUN
import com.zenlero.cloudmanager.devices.DeviceRS
import com.zenlero.cloudmanager.devices.DeviceSettings
import com.zenlero.cloudmanager.devices.DeviceTuya
import com.zenlero.cloudmanager.devices.DeviceTuyaGarageRelay
import com.zenlero.cloudmanager.devices.DeviceTuyaSmartRelay
import com.zenlero.cloudmanager.devices.DeviceVSS
import com.zenlero.cloudmanager.devices.DeviceVirtual
import com.zenlero.cloudmanager.devices.DeviceWifiKit
import com.zenlero.cloudmanager.devices.DeviceZigbeeTuyaDimmer
import com.zenlero.cloudmanager.devices.DeviceZigbeeTuyaRelay
import com.zenlero.cloudmanager.devices.IDevice
import com.zenlero.cloudmanager.devices.SdkType
import com.zenlero.cloudmanager.devices.getSdkTypeFromInt
import com.zenlero.cloudmanager.devicetree.CloudDevChannels
import com.zenlero.cloudmanager.devicetree.CloudDeviceItem
import com.zenlero.cloudmanager.devicetree.ConnectionType
import com.zenlero.cloudmanager.devicetree.DeviceItem
import com.zenlero.cloudmanager.devicetree.TuyaDeviceItem
import com.zenlero.cloudmanager.devicetree.skipRecursiveFieldsStrategy
import com.zenlero.cloudmanager.myers.EditMyersDeviceActivity
import com.zenlero.cloudmanager.myers.alarms.MyersAlarmScheduleSettingsActivity
import com.zenlero.cloudmanager.myers.schedule.CurtainScheduleActivity
import com.zenlero.cloudmanager.myers.schedule.RelayScheduleActivity
import com.zenlero.cloudmanager.utils.AppSettings
import com.zenlero.cloudmanager.utils.MacResolver
import com.zenlero.cloudmanager.utils.animationEndToStart
import com.zenlero.cloudmanager.utils.animationEndToStartExit
import com.zenlero.cloudmanager.utils.animationStartToEnd
import com.zenlero.cloudmanager.utils.animationStartToEndExit
import com.zenlero.cloudmanager.utils.hideKeyboard
import com.zenlero.cloudmanager.utils.macStrToLong
import com.zenlero.cloudmanager.utils.startLoadingAnimation
import com.zenlero.cloudmanager.utils.stopLoadingAnimation
import java.lang.ref.WeakReference
import java.util.Stack
import kotlinx.android.synthetic.main.activity_advanced_device_settings.*
import org.jetbrains.anko.doAsync

class AdvancedDeviceSettingsActivity : SwipeRightActivity() {
    /**
     * Interface to the device being configured. It is set by createDeviceInterface or by
     * DeviceConnectionListener.onConnect, and stays null until one of them builds it. It is also
     * null when the connection handed to onConnect is null. createMenu and the submenus ask it
     * which settings are supported, so with no interface only the fixed entries survive the
     * filter.
     */
    var devInterface: IDevice? = null
    /**
     * Set to true each time connect() begins a connection attempt.
     */
    internal var needFree = false

    /**
     * Optional connection passed in by the caller. When present, createDeviceInterface skips MAC
     * resolution and attaches it with useConnection instead of calling connect. It is cleared
     * before an unknown-SDK probe.
     */
    var deviceConnection: DeviceConnection? = null

    /**
     * True from onPause until onResume. DeviceConnectionListener.onConnect checks it and pauses a
     * connection that arrives while the activity is in the background, instead of adopting it.
     */
    var disableListener: Boolean = false

    /**
     * Any dialog stored here is dismissed and the field cleared on a configuration change, so it
     * is not carried over.
     */
    var currentDialog: Dialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_advanced_device_settings)
        setSupportActionBar(toolbar)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)


        // The intent must carry a serialized DeviceItem under this key; the non-null cast throws
        // otherwise. When a device tree exists, the record is replaced by the tree's node, so
        // edits land on the shared object. The non-null cast on findChild then requires the tree
        // to contain the device. The address and media port from the intent are copied onto that
        // node first, so the caller's values win over the tree's.
        intent?.let { startIntent ->
            currentDev = startIntent.getSerializableExtra("curent_device_intent_name") as DeviceItem
            val deviceTree = AppSettings.getInstance(this).deviceTree
            val treeDevice = if (deviceTree != null) deviceTree.findChild(currentDev) as DeviceItem else currentDev
            treeDevice.addressIP = currentDev.addressIP
            treeDevice.mediaPort = currentDev.mediaPort
            currentDev = treeDevice

            // A connection is only read when the key is present, so callers that have none simply
            // leave deviceConnection null.
            if (startIntent.hasExtra("device_connection_intent_name"))
                deviceConnection = startIntent.getSerializableExtra("device_connection_intent_name") as DeviceConnection?
        }

        // Runs after currentDev and deviceConnection are settled, because the branch choice and
        // the reuse of a handed-over connection both depend on them.
        createDeviceInterface()

        // The close button finishes the activity at once, unlike back(), which first pops any
        // stacked fragment.
        close_btn.setOnClickListener {
            closeActivity()
        }
    }

    /** Set once MacResolver has given the relay's address, for the rebuild that follows. */
    private var macResolved = false

    /**
     * Builds devInterface for currentDev by matching sdkType against the known SDKs. It then
     * either starts it through initMenu, reuses the handed-over connection, or calls connect(). An
     * UNKNOWN type hands the work to DeviceConnector, whose listener calls this method again once
     * the SDK is known. MAC-addressed devices of four SDK types return early and re-enter here
     * from the background thread once their address is resolved.
     */
    fun createDeviceInterface() {
        val isMacConnection = currentDev.connectionType == ConnectionType.MAC.type
        // A positive parentCloudID marks the device as hanging under a cloud. The flag is passed
        // to the device constructors along with isMacConnection.
        val hasParentCloud = currentDev.parentCloudID > 0
        // As the player's prepareConnection does, a device reached by MAC gets the relay's address
        // before its interface is built (unless the player handed over its connection).
        if (isMacConnection && !macResolved && deviceConnection == null && currentDev.sdkType in
            arrayOf(SdkType.FUN.type, SdkType.ZENO.type, SdkType.RS.type, SdkType.WIFIKIT.type)) {
            // The loading overlay covers the wait, since the resolution below runs off the UI
            // thread.
            startLoadingAnimation()
            doAsync {
                val macRes = MacResolver.getInstance(this@AdvancedDeviceSettingsActivity)
                // The channel count falls back to 4 when the record holds 0 or less; for example,
                // channels = 0 asks the resolver for 4. The stored sdkType integer is used
                // directly as an index into SdkType.values().
                val res = macRes.initConnection(currentDev.addressMAC,
                    if (currentDev.channels > 0) currentDev.channels else 4, SdkType.values()[currentDev.sdkType])
                val conn = macRes.getConnection(currentDev.addressMAC)
                // Success needs both the SUCCESS code and a connection entry for the MAC. Only
                // then are the resolved IP and port written into the record and the method
                // re-entered on the UI thread. Any other outcome shows the reduced menu with the
                // offline error.
                if (res == MacResolver.MacResolverError.SUCCESS.type && conn != null) {
                    currentDev.addressIP = conn.ip
                    currentDev.mediaPort = conn.port
                    macResolved = true
                    runOnUiThread { createDeviceInterface() }
                } else initMenu(R.string.connection_errors_offline)
            }
            // Nothing is built with the unresolved address; the interface is created only on the
            // re-entry above.
            return
        }
        // Clearing the flag here means any later rebuild, for example after onActivityResult,
        // resolves the MAC again rather than reusing a stale address.
        macResolved = false
        if (currentDev.sdkType == SdkType.FUN.type) {
            // DeviceFUN takes the single selected channel; no view is passed in that slot.
            devInterface = DeviceFUN(
                this, currentDev.addressIP, currentDev.mediaPort,
                currentDev.login, currentDev.password, currentDev.channel, null, isMacConnection, hasParentCloud)
            // For an ID-type connection the record's address becomes addressID and the port 0. For
            // example, addressID "X" with port 34567 turns into address "X" with port 0. The new
            // values are pushed into the already built interface and also persist in the shared
            // record.
            if (currentDev.connectionType == ConnectionType.ID.type) {
                currentDev.addressIP = currentDev.addressID
                currentDev.mediaPort = 0
                devInterface?.setIpAndPort(currentDev.addressIP, currentDev.mediaPort)
            }
        } else if (currentDev.sdkType == SdkType.ZENO.type) {
            devInterface = DeviceVSS(
                this, currentDev.addressIP, currentDev.mediaPort,
                currentDev.login, currentDev.password, null, currentDev.channel, isMacConnection, hasParentCloud)
        }
        else if (currentDev.sdkType == SdkType.RS.type) {
            devInterface = DeviceRS(
                this, currentDev.addressIP, currentDev.mediaPort,
                currentDev.login, currentDev.password, null, currentDev.channel, isMacConnection, hasParentCloud)
        } else if (currentDev.sdkType == SdkType.WIFIKIT.type) {
            // WifiKit is the only SDK given the total channel count and the surface_wifikit view
            // from the layout.
            devInterface = DeviceWifiKit(
                this, currentDev.addressIP, currentDev.mediaPort,
                currentDev.login, currentDev.password, currentDev.channels,
                surface_wifikit, currentDev.channel, isMacConnection, hasParentCloud)
        } else if (currentDev.sdkType == SdkType.DAHUA.type ||
            currentDev.sdkType == SdkType.IMOU.type ||
            currentDev.sdkType == SdkType.HH.type ||
            currentDev.sdkType == SdkType.VIRTUAL.type) {
            // These four SDK types share DeviceVirtual. It is keyed by connectionID rather than by
            // address or port, and the SDK enum is derived from the stored integer.
            devInterface = DeviceVirtual(this, currentDev.connectionID, null, getSdkTypeFromInt(currentDev.sdkType))
        }
        else if (currentDev.sdkType == SdkType.TUYA.type) {
            // The home id falls back to 0 when there is no current home. The cast requires every
            // TUYA-typed record to be a TuyaDeviceItem.
            devInterface = DeviceTuya(this,
                AppSettings.getInstance(this).currentHome?.homeId ?: 0,
                (currentDev as TuyaDeviceItem).tuyaId,
                null,
                currentDev.deviceType
            )
        } else if (currentDev.sdkType == SdkType.UNKNOWN.type) {
            // With the SDK unknown, DeviceConnector probes the device. The loading overlay stays
            // up until DeviceConnectionListener reports back. A handed-over connection is dropped
            // first so it cannot be attached to whatever the probe finds.
            startLoadingAnimation()
            deviceConnection = null
            DeviceConnector(
                currentDev, this, surface_wifikit,
                DeviceConnectionListener(currentDev, this)
            ).connect()
        }

        // UNKNOWN is skipped because the connector drives that case. DeviceVirtual and DeviceTuya
        // need no connection step and go straight to initMenu(0). The others reuse the caller's
        // connection when one was passed, and otherwise open their own through connect().
        if (currentDev.sdkType != SdkType.UNKNOWN.type) {
            if (devInterface is DeviceVirtual || devInterface is DeviceTuya) {
                initMenu(0)
            } else {
                if (deviceConnection != null) {
                    devInterface?.useConnection(deviceConnection!!)
                    initMenu(0)
                } else {
                    connect()
                }
            }
        }
    }

    /**
     * Builds the root menu and replaces the whole screen with it. error is 0 or the string
     * resource id of a connection error, and it hides entries that need a working device. The full
     * item list passes through two filters: one by ownership of the record, one by what
     * devInterface supports. The result goes into a fresh SimpleMenuFragment that becomes
     * lastFragment with an empty stack below it.
     */
    fun createMenu(error: Int = 0) {

        val items = arrayOf(
            SettingsItem(DeviceSettings.CONNECTION_SETTINGS, getString(R.string.devices_settings_connection_settings)),
            SettingsItem(DeviceSettings.CLOUD_SUBSCRIPTION_SETTINGS, getString(R.string.devices_settings_subscriptions)),
            SettingsItem(DeviceSettings.CLOUD_LINK_SETTINGS, getString(R.string.devices_settings_subscriptions_cloud_link)),
            SettingsItem(DeviceSettings.CLOUD_ALARM_SETTINGS, getString(R.string.devices_settings_alarms)),
            SettingsItem(DeviceSettings.EXTERNAL_DEVICE_SETTINGS, getString(R.string.devices_settings_external_devices)),
            SettingsItem(DeviceSettings.MONITORING_SETTINGS, getString(R.string.devices_settings_external_monitoring)),
            SettingsItem(DeviceSettings.ALARM_SETTINGS, getString(R.string.devices_settings_alarms)),
            SettingsItem(DeviceSettings.ALARM_SETTINGS_REED_SWITCH, getString(R.string.devices_settings_alarms)),
            SettingsItem(DeviceSettings.SDCARD_FORMAT_SETTINGS, getString(R.string.devices_settings_storage)),
            SettingsItem(DeviceSettings.CLOUD_TIMEZONE_SETTINGS, getString(R.string.devices_settings_timezone)),
            SettingsItem(DeviceSettings.VIDEO_SETTINGS, getString(R.string.devices_settings_video_settings)),
            SettingsItem(DeviceSettings.RELAY_SWITCHER_NAMES_SETTINGS, getString(R.string.devices_settings_relay_settings_switches_name)),
            SettingsItem(DeviceSettings.ZIGBEE_RELAY_SWITCHER_NAMES_SETTINGS, getString(R.string.devices_settings_switch_settings_switches_names)),
            SettingsItem(DeviceSettings.ZIGBEE_DIMMER_SWITCHER_NAMES_SETTINGS, getString(R.string.devices_settings_switch_settings_switches_names)),
            SettingsItem(DeviceSettings.PLUG_SETTINGS_EU, getString(R.string.devices_settings_smart_plug)),
            SettingsItem(DeviceSettings.PLUG_SETTINGS_UK, getString(R.string.devices_settings_smart_plug)),
            SettingsItem(DeviceSettings.SWITCH_SETTINGS, getString(R.string.devices_settings_smart_plug)),
            SettingsItem(DeviceSettings.PLUG_CONSUMPTION, getString(R.string.devices_settings_smart_plug_power_monitoring)),
            SettingsItem(DeviceSettings.RELAY_SETTINGS, getString(R.string.devices_settings_relay_settings)),
            SettingsItem(DeviceSettings.POWER_METER_LIMIT_SETTINGS, getString(R.string.devices_settings_smart_meter_limit_settings)),
            SettingsItem(DeviceSettings.POWER_METER_ALARM_SETTINGS, getString(R.string.devices_settings_smart_meter_power_settings)),
            SettingsItem(DeviceSettings.ZIGBEE_RELAY_3_SETTINGS, getString(R.string.devices_settings_switch_settings)),
            SettingsItem(DeviceSettings.ZIGBEE_CURTAIN_SETTINGS, getString(R.string.devices_settings_curtain_settings)),
            SettingsItem(DeviceSettings.RELAY_SCHEDULE_SETTINGS, getString(R.string.devices_settings_relay_settings_relay_schedule)),
            SettingsItem(DeviceSettings.PLUG_SETTINGS_SCHEDULE_UK, getString(R.string.devices_settings_relay_settings_relay_schedule)),
            SettingsItem(DeviceSettings.ZIGBEE_RELAY_SCHEDULE_SETTINGS, getString(R.string.devices_settings_relay_settings_relay_schedule)),
            SettingsItem(DeviceSettings.ZIGBEE_DIMMER_SCHEDULE_SETTINGS, getString(R.string.devices_settings_relay_settings_relay_schedule)),
            SettingsItem(DeviceSettings.ZIGBEE_CURTAIN_SCHEDULE_SETTINGS, getString(R.string.devices_settings_relay_settings_relay_schedule)),
            SettingsItem(DeviceSettings.GARAGE_RELAY_SWITCHER_NAMES_SETTINGS, getString(R.string.devices_settings_relay_settings_switches_name)),
            SettingsItem(DeviceSettings.GARAGE_RELAY_SETTINGS, getString(R.string.devices_settings_relay_settings)),
            SettingsItem(DeviceSettings.GARAGE_RELAY_SCHEDULE_SETTINGS, getString(R.string.devices_settings_relay_settings_relay_schedule)),
            SettingsItem(DeviceSettings.SHARED_ACCESS_SETTINGS, getString(R.string.devices_settings_shared_access)),
            SettingsItem(DeviceSettings.MAINTENANCE, getString(R.string.devices_settings_maintenance)),
            SettingsItem(DeviceSettings.DELETE, getString(R.string.devices_settings_delete_device))
        )
        // Ownership filter. A shared CloudDeviceItem keeps only connection settings and delete. A
        // TuyaDeviceItem not owned by the user keeps only alarm settings and delete. Every other
        // record keeps all items.
        val filteredItems1 = items.filter {
            when (currentDev) {
                is CloudDeviceItem -> {
                    if ((currentDev as CloudDeviceItem).isShared) {
                        it.id in listOf(
                            DeviceSettings.CONNECTION_SETTINGS,
                            DeviceSettings.DELETE
                        )
                    } else true
                }
                is TuyaDeviceItem -> {
                    if (!(currentDev as TuyaDeviceItem).isOwned) {
                        it.id in listOf(DeviceSettings.ALARM_SETTINGS, DeviceSettings.DELETE)
                    } else true
                }
                else -> true
            }
        }

        // Capability filter. Connection settings and delete always stay, so a device that failed
        // to connect can still be edited or removed. With error != 0: maintenance stays only if
        // CLOUD_INFO is supported, and video and alarm settings are dropped. Video settings also
        // need exactly one channel. For example, a 4-channel device with no error loses
        // VIDEO_SETTINGS even when the interface supports it.
        val filteredItems2 = filteredItems1.filter { menuItem ->
            if (menuItem.id in listOf(DeviceSettings.CONNECTION_SETTINGS, DeviceSettings.DELETE)) {
                true
            } else {
                val containsElement = devInterface?.isSupportSetting(menuItem.id) ?: false
                if (containsElement) {
                    when(menuItem.id) {
                        DeviceSettings.MAINTENANCE -> (devInterface?.isSupportSetting(DeviceSettings.CLOUD_INFO) ?: false) || (error == 0)
                        DeviceSettings.VIDEO_SETTINGS -> (currentDev.channels == 1) && (error == 0)
                        DeviceSettings.ALARM_SETTINGS -> error == 0
                        else -> true
                    }
                } else false
            }
        }


        // Animations run in the order enter, exit, pop-enter, pop-exit, so the new root slides in
        // the forward direction.
        val sett = supportFragmentManager.beginTransaction()
        sett.setCustomAnimations(
            animationStartToEnd,
            animationStartToEndExit,
            animationEndToStart,
            animationEndToStartExit
        )

        // The fragment becomes lastFragment and sets the title before the stack is cleared. The
        // root has nothing beneath it, so back() from here closes the activity.
        with (
            AdvancedDeviceSettingsSimpleMenuFragment().also {
                it.settingsTitle = getString(R.string.devices_device_settings)
                lastFragment = it
                updateTitle()
            }
        ) {
            fragments.clear()
            settingsItemAdapterListener = this@AdvancedDeviceSettingsActivity.settingsItemAdapterListener
            // The menu receives its own copy of the filtered list.
            menus = ArrayList(filteredItems2)
            this.errorCode = error
            // The root menu carries the reconnect button and the error code, so a failed
            // connection can be retried from here.
            showReconnectButton = true
            // The fragment replaces whatever occupies the content block.
            sett.replace(com.zenlero.pro.R.id.content_block, this)
        }

        // commitAllowingStateLoss lets the transaction run even after the activity state is saved,
        // since this can be reached from late async callbacks. Such a change is then not part of
        // the saved state.
        sett.commitAllowingStateLoss()
    }

    /**
     * Always runs on the UI thread, because it is called from background callbacks. With an
     * interface and no error, it registers a DeviceSettingsListener that carries the error, starts
     * the interface on a background thread, and waits for onAnalogChannels to build the menu.
     * Otherwise it builds the menu at once with the error and drops the overlay.
     */
    fun initMenu(error: Int) {
        runOnUiThread {
            if (devInterface != null && error == 0) {
                startLoadingAnimation()
                devInterface?.setSettingsListener(DeviceSettingsListener(this, error))

                doAsync {
                    val isFailed = devInterface?.start()
                    // Whenever start() returns a value, that value is passed to onFailConfigAsync;
                    // only a null interface skips the call.
                    if (isFailed != null)
                        devInterface?.onFailConfigAsync(isFailed)
                }
            } else {
                createMenu(error)
                stopLoadingAnimation()
            }
        }
    }

    fun next() {
    }

    /**
     * The toolbar's up arrow goes through back(), so it pops a stacked fragment before it closes
     * the activity.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                back()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Fragments beneath the visible one, which is lastFragment. selectFragment and
     * CloudLinkChannelListener push onto it, prev pops it, and createMenu and connect clear it.
     */
    val fragments = Stack<AdvancedDeviceSettingsFragmentAbstract>()
    /**
     * Placeholder until onCreate. The record is later mutated in place by MAC resolution, the
     * ID-connection branch and the connector listeners, and it is replaced after edits return in
     * onActivityResult.
     */
    var currentDev: DeviceItem = DeviceItem()
    /**
     * The fragment currently shown. Its settingsTitle drives the activity title through
     * updateTitle.
     */
    var lastFragment: AdvancedDeviceSettingsFragmentAbstract = AdvancedDeviceSettingsSimpleMenuFragment()

    /**
     * When true, the right swipe is ignored; the back button and the up arrow still navigate.
     */
    var disableSwipeRight = false
    /**
     * Filled by DeviceSettingsListener.onAnalogChannels. The connection listeners compare
     * currentDev.channel against it to decide whether to adopt the connection's SDK type.
     */
    var analogChannels: ArrayList<Int> = arrayListOf()

    /**
     * The keyboard is hidden before finishing, so it does not linger over the previous screen.
     */
    fun closeActivity() {
        hideKeyboard(this)
        finish()
    }

    /**
     * Pops the saved fragment, closes the visible one and makes the popped one current. If the
     * popped fragment is still added to the manager, no transaction is made and the title is left
     * unchanged. Otherwise it is swapped in with reversed animations and the title updated. On an
     * empty stack it does nothing.
     */
    fun prev() {
        runOnUiThread {
            if (fragments.isNotEmpty()) {
                val adsfa = fragments.pop()
                lastFragment.close()
                lastFragment = adsfa

                if (adsfa.isAdded) return@runOnUiThread

                val sett = supportFragmentManager.beginTransaction()
                updateTitle()
                // The animation order is the reverse of selectFragment's, so going back slides the
                // opposite way.
                sett.setCustomAnimations(
                    animationEndToStart,
                    animationEndToStartExit,
                    animationStartToEnd,
                    animationStartToEndExit
                )
                // This replace is not added to the manager's back stack; navigation relies on
                // `fragments` instead.
                sett.replace(com.zenlero.pro.R.id.content_block, adsfa)
                sett.commitAllowingStateLoss()
            }
        }
    }

    /**
     * Returns true only when the stack was empty and the activity was closed, and false when a
     * fragment was popped. For example, on the root menu the stack is empty, so back() finishes
     * the activity.
     */
    fun back() : Boolean {
        if (fragments.empty()) {
            closeActivity()
            return true
        }

        prev()

        return false
    }

    override fun onBackPressed() {
        back()
    }

    /**
     * Swiping right acts like back unless disableSwipeRight is set.
     */
    override fun onSwipedRight() {
        if (!disableSwipeRight)
            back()
    }

    /**
     * Resets navigation and (re)starts the device connection. The stack is cleared and every
     * fragment removed on the UI thread. The interface is then given a StateConnectionListener and
     * started in the background; that listener builds the menu on success or failure. With no
     * interface yet, the interface is built instead, and createDeviceInterface comes back here for
     * SDKs that need a connection.
     */
    fun connect() {
        needFree = true
        startLoadingAnimation()
        // Captured before the async start. The background block starts the interface only if
        // currentDev still equals this record, so a record swapped in meanwhile is not started by
        // this stale call.
        val currentDevice = currentDev

        // The stack is cleared at once, while the fragments themselves are removed on the UI
        // thread below.
        fragments.clear()

        runOnUiThread {
            title = getString(R.string.devices_device_settings)
            val manager = supportFragmentManager

            // Each fragment is removed in its own transaction, and every fragment the manager
            // holds is dropped, so the screen is blank until the next menu arrives.
            for (fragment in manager.fragments) {
                manager.beginTransaction().remove(fragment).commitAllowingStateLoss()
            }
        }

        if (devInterface != null) {
            // The listener must be set before start(), because it is what turns a connect or a
            // failure into initMenu.
            devInterface?.setOnStateConnectionListener(StateConnectionListener(this))
            doAsync {
                if (currentDev == currentDevice) {
                    val isFailed = devInterface?.start()
                    if (isFailed != null)
                        devInterface?.onFailConfigAsync(isFailed)
                }
            }
        } else {
            // No interface exists yet, so one is built from the record; createDeviceInterface
            // either starts it itself or calls connect() again.
            createDeviceInterface()
        }
    }

    /**
     * Shows the blocking overlay, but only when it is hidden, so repeated calls neither restart
     * the fade nor the spinner. The frame fades from alpha 0 to 1 over 5000 ms. Its empty click
     * listener swallows taps so the controls underneath cannot be used meanwhile.
     */
    fun startLoadingAnimation() {
        runOnUiThread {
            hideKeyboard(this)
            if (loading_frame.visibility == View.GONE) {
                loading_frame.alpha = 0f
                loading_frame.setOnClickListener {
                    // Do nothing
                }
                loading_frame.visibility = View.VISIBLE
                loading_frame.animate()
                    .alpha(1f)
                    .setDuration(5000)
                    .setListener(null)

                loading_image.startLoadingAnimation()
            }
        }
    }

    /**
     * Hides the overlay at once, with no fade, and stops the spinner.
     */
    fun stopLoadingAnimation() {
        runOnUiThread {
            loading_frame.visibility = View.GONE
            loading_image.stopLoadingAnimation()
        }
    }

    /**
     * Callbacks are gated while paused. The device interface is cleared on a background thread
     * only when the activity is really finishing; a plain pause keeps it.
     */
    override fun onPause() {
        disableListener = true
        if (isFinishing) {
            doAsync {
                devInterface?.clear()
            }
        }
        super.onPause()
    }

    /**
     * Re-enabling the flag lets DeviceConnectionListener adopt connections again.
     */
    override fun onResume() {
        disableListener = false
        super.onResume()
    }

    /**
     * Acts on resultCode only, since every child started here uses request code 1. 32 reconnects.
     * 33 restarts the menu with the current interface. 34 opens the subscriptions submenu. 15 and
     * 16 are passed back to the caller and the activity finishes. 1 and 23 reload the device and
     * mark result 1 for the caller. Any other code, cancelled included, changes nothing here.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        when (resultCode) {
            32 -> connect()
            33 -> initMenu(0)
            34 -> selectFragment(SettingsItem(DeviceSettings.CLOUD_SUBSCRIPTION_SETTINGS, getString(R.string.devices_settings_subscriptions)))
            // "Add to cloud" from the connection settings goes on to MainActivity, which opens the cloud add screen.
            15, 16 -> { setResult(resultCode, data); finish() }
            // A record returned by the child replaces currentDev and gets a new interface. Without
            // data, DeviceVirtual and DeviceTuya just rebuild the menu, and the rest reconnect.
            1 -> {
                setResult(1)
                if (data != null) {
                    currentDev = data.getSerializableExtra("curent_device_intent_name") as DeviceItem
                    // The returned record is swapped for the tree's node again, so later edits
                    // reach the shared object; the non-null cast requires the tree to hold it.
                    currentDev = AppSettings.getInstance(this).deviceTree?.findChild(currentDev) as DeviceItem

                    createDeviceInterface()
                } else if (devInterface is DeviceVirtual || devInterface is DeviceTuya) {
                    initMenu(0)
                }
                else connect()
            }
            // Like result 1, except the old interface is cleared before the new record is loaded,
            // and a result without data always reconnects.
            23 -> {
                setResult(1)
                if (data != null) {
                    // Clears the old interface on the UI thread before a new one is built for the
                    // returned record.
                    devInterface?.clear()

                    currentDev = data.getSerializableExtra("curent_device_intent_name") as DeviceItem
                    currentDev = AppSettings.getInstance(this).deviceTree?.findChild(currentDev) as DeviceItem

                    createDeviceInterface()
                } else connect()
            }
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Result 27 lets the caller know it should reload before this screen closes.
     */
    fun closeAndRefresh() {
        setResult(27)
        finish()
    }

    /**
     * Only the stored dialog is dismissed; the activity itself is not recreated by this method.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        if (currentDialog != null) {
            currentDialog?.dismiss()
            currentDialog = null
        }
    }

    /**
     * The title always mirrors the visible fragment, so it must be called after lastFragment
     * changes.
     */
    fun updateTitle() {
        title = lastFragment.settingsTitle
    }

    /**
     * Maps a tapped item either to a fragment or to an activity started for result. Branches that
     * start an activity return null, so nothing is pushed and the current screen stays. A returned
     * fragment is pushed above the visible one. Any id without a branch gets an empty
     * SimpleMenuFragment titled with the generic device-settings title.
     */
    internal fun selectFragment(item: SettingsItem) {
        runOnUiThread {

            val sett = supportFragmentManager.beginTransaction()
            sett.setCustomAnimations(
                animationStartToEnd,
                animationStartToEndExit,
                animationEndToStart,
                animationEndToStartExit
            )

            val adsfa: AdvancedDeviceSettingsFragmentAbstract? = when(item.id) {
                DeviceSettings.CONNECTION_SETTINGS -> {
                    // The edit screen depends on the record type. Shared and own cloud devices use
                    // separate editors, TuyaDeviceItem gets EditMyersDeviceActivity, and
                    // everything else gets EditDeviceActivity.
                    val intent = when {
                        currentDev is CloudDeviceItem -> {
                            if ((currentDev as CloudDeviceItem).isShared) Intent(this, EditSharedCloudDeviceActivity::class.java)
                            else Intent(this, EditCloudDeviceActivity::class.java)
                        }
                        currentDev is TuyaDeviceItem -> Intent(this, EditMyersDeviceActivity::class.java)
                        else -> Intent(this, EditDeviceActivity::class.java)
                    }
                    intent.putExtra("curent_device_intent_name", currentDev)
                    intent.putExtra("title_intent_name", item.name)
                    startActivityForResult(intent, 1)
                    null
                }
                DeviceSettings.MAINTENANCE -> {
                    // The maintenance submenu shows reboot, cloud info and firmware only where the
                    // interface supports them. It shares the adapter listener, so its taps come
                    // back into selectFragment.
                    with (AdvancedDeviceSettingsSimpleMenuFragment().also {
                        it.settingsItemAdapterListener = settingsItemAdapterListener

                        val items = arrayOf(
                            SettingsItem(
                                DeviceSettings.CLOUD_REBOOT,
                                getString(R.string.devices_settings_maintenance_service_reboot)
                            ),
                            SettingsItem(
                                DeviceSettings.CLOUD_INFO,
                                getString(R.string.devices_settings_cloud_information)
                            ),
                            SettingsItem(
                                DeviceSettings.FIRMWARE_UPDATE,
                                getString(R.string.devices_settings_maintenance_firmware_upgrade)
                            )
                        )
                        val filteredItems = items.filter { devInterface?.isSupportSetting(it.id) ?: false }
                        it.menus = ArrayList(filteredItems)
                        it.settingsTitle = item.name
                    }) {
                        this
                    }
                }
                DeviceSettings.FIRMWARE_UPDATE -> {
                    AdvancedDeviceSettingsFirmwareMenuFragment().also {
                        it.settingsTitle = item.name
                    }
                }
                DeviceSettings.CLOUD_REBOOT -> {
                    val intent = Intent(this, DeviceCloudRebootActivity::class.java)
                    intent.putExtra("curent_device_intent_name", currentDev)
                    // The reboot screen gets the interface's live connection, which may be null
                    // when there is no interface.
                    intent.putExtra("device_connection_intent_name", devInterface?.getConnection())
                    startActivityForResult(intent, 1)
                    null
                }
                DeviceSettings.CLOUD_INFO -> {
                    AdvancedDeviceSettingsCloudInformation().also {
                        it.settingsTitle = item.name
                    }
                }
                DeviceSettings.VIDEO_SETTINGS -> {
                    AdvancedDeviceSettingsVideoParamMenuFragment().also {
                        it.settingsTitle = item.name
                    }
                }
                DeviceSettings.RELAY_SETTINGS -> {
                    AdvancedDeviceSettingsTuyaRelaySettingsFragment().also {
                        it.settingsTitle = item.name
                    }
                }
                DeviceSettings.PLUG_SETTINGS_EU -> {
                    AdvancedDeviceSettingsTuyaSmartPlugSettingsFragment().also {
                        it.settingsTitle = item.name
                    }
                }
                DeviceSettings.PLUG_SETTINGS_UK -> {
                    AdvancedDeviceSettingsTuyaSmartPlugUkSettingsFragment().also {
                        it.settingsTitle = item.name
                    }
                }
                DeviceSettings.SWITCH_SETTINGS -> {
                    AdvancedDeviceSettingsTuyaSmartSwitchSettingsFragment().also {
                        it.settingsTitle = item.name
                    }
                }
                DeviceSettings.PLUG_CONSUMPTION -> {
                    AdvancedDeviceSettingsTuyaSmartPlugMonitoringFragment().also {
                        it.settingsTitle = item.name
                    }
                }
                DeviceSettings.ZIGBEE_RELAY_3_SETTINGS -> {
                    AdvancedDeviceSettingsZigbeeTuyaRelay3SettingsFragment().also {
                        it.settingsTitle = item.name
                    }
                }
                DeviceSettings.ZIGBEE_CURTAIN_SETTINGS -> {
                    AdvancedDeviceSettingsZigbeeTuyaCurtainSettingsFragment().also {
                        it.settingsTitle = item.name
                    }
                }
                DeviceSettings.RELAY_SWITCHER_NAMES_SETTINGS -> {
                    AdvancedDeviceSettingsTuyaRelayChannelsNameFragment().also {
                        it.settingsTitle = item.name
                    }
                }
                DeviceSettings.ZIGBEE_DIMMER_SWITCHER_NAMES_SETTINGS -> {
                    AdvancedDeviceSettingsZigbeeTuyaDimmerChannelsNameFragment().also {
                        it.settingsTitle = item.name
                    }
                }
                DeviceSettings.ZIGBEE_RELAY_SWITCHER_NAMES_SETTINGS -> {
                    AdvancedDeviceSettingsZigbeeTuyaRelayChannelsNameFragment().also {
                        it.settingsTitle = item.name
                    }
                }
                DeviceSettings.GARAGE_RELAY_SETTINGS -> {
                    AdvancedDeviceSettingsTuyaGarageRelaySettingsFragment().also {
                        it.settingsTitle = item.name
                    }
                }
                DeviceSettings.GARAGE_RELAY_SWITCHER_NAMES_SETTINGS -> {
                    AdvancedDeviceSettingsTuyaGarageRelayChannelsNameFragment().also {
                        it.settingsTitle = item.name
                    }
                }
                DeviceSettings.SDCARD_FORMAT_SETTINGS -> {
                    AdvancedDeviceSettingsTuyaFormatDiskFragment().also {
                        it.settingsTitle = item.name
                    }
                }
                DeviceSettings.POWER_METER_LIMIT_SETTINGS -> {
                    AdvancedDeviceSettingsMyersPowerMeterSettingsFragment().also {
                        it.settingsTitle = item.name
                    }
                }
                DeviceSettings.POWER_METER_ALARM_SETTINGS -> {
                    AdvancedDeviceSettingsMyersPowerMeterAlarmSettingsFragment().also {
                        it.settingsTitle = item.name
                    }
                }
                // Always shows the channel chooser, even for one relay. For example, relayCount 3
                // yields (1, name 1), (2, name 2), (3, name 3); a count of 0 gives an empty range
                // and an empty list.
                DeviceSettings.PLUG_SETTINGS_SCHEDULE_UK -> {
                    // A fresh device object is built only to read the relay count and switch names
                    // for the chooser and its listener.
                    val device = DeviceTuyaSmartRelay(this,
                    AppSettings.getInstance(this).currentHome?.homeId ?: 0,
                    (currentDev as TuyaDeviceItem).tuyaId)

                    val relayCount = device.getRelayCountByPID()

                    AdvancedDeviceSettingsChooseTuyaRelayChannelFragment().also {
                        it.settingsTitle = item.name
                        it.switchers = arrayListOf(*(1..relayCount).map { i -> Pair(i, device.getSwitchName(i)) }.toTypedArray())
                        it.listener = PlugChannelListener(this, device)
                    }
                }
                DeviceSettings.RELAY_SCHEDULE_SETTINGS -> {

                    val device = DeviceTuyaSmartRelay(this,
                        AppSettings.getInstance(this).currentHome?.homeId ?: 0,
                        (currentDev as TuyaDeviceItem).tuyaId)

                    val relayCount = device.getRelayCountByPID()

                    // A single relay skips the chooser and opens the schedule for channel 1
                    // directly; two or more show the chooser.
                    if (relayCount == 1) {
                        val intent = Intent(this, RelayScheduleActivity::class.java)
                        intent.putExtra("tuya_channel_intent_name", 1)
                        intent.putExtra("tuya_device_id_intent_name", device.id)
                        startActivityForResult(intent, 1)
                        null
                    } else {
                        AdvancedDeviceSettingsChooseTuyaRelayChannelFragment().also {
                            it.settingsTitle = item.name
                            it.switchers = arrayListOf(*(1..relayCount).map { i -> Pair(i, device.getSwitchName(i)) }.toTypedArray())
                            it.listener = RelayChannelListener(this, device)
                        }
                    }
                }
                // Same flow as the relay schedule, using the Zigbee relay device object for the
                // count, the names and the id.
                DeviceSettings.ZIGBEE_RELAY_SCHEDULE_SETTINGS -> {
                    val device = DeviceZigbeeTuyaRelay(this,
                        AppSettings.getInstance(this).currentHome?.homeId ?: 0,
                        (currentDev as TuyaDeviceItem).tuyaId)

                    val relayCount = device.getRelayCountByPID()

                    if (relayCount == 1) {
                        val intent = Intent(this, RelayScheduleActivity::class.java)
                        intent.putExtra("tuya_channel_intent_name", 1)
                        intent.putExtra("tuya_device_id_intent_name", device.id)
                        startActivityForResult(intent, 1)
                        null
                    } else {
                        AdvancedDeviceSettingsChooseTuyaRelayChannelFragment().also {
                            it.settingsTitle = item.name
                            it.switchers = arrayListOf(*(1..relayCount).map { i -> Pair(i, device.getSwitchName(i)) }.toTypedArray())
                            it.listener = ZigbeeRelayChannelListener(this, device)
                        }
                    }
                }
                DeviceSettings.ZIGBEE_DIMMER_SCHEDULE_SETTINGS -> {
                    val device = DeviceZigbeeTuyaDimmer(this,
                        AppSettings.getInstance(this).currentHome?.homeId ?: 0,
                        (currentDev as TuyaDeviceItem).tuyaId)

                    val relayCount = device.getRelayCountByPID()

                    if (relayCount == 1) {
                        val intent = Intent(this, RelayScheduleActivity::class.java)
                        intent.putExtra("tuya_channel_intent_name", 1)
                        intent.putExtra("tuya_device_id_intent_name", device.id)
                        startActivityForResult(intent, 1)
                        null
                    } else {
                        AdvancedDeviceSettingsChooseTuyaRelayChannelFragment().also {
                            it.settingsTitle = item.name
                            // Dimmer channels come from getRelayNumbers, while the names are
                            // looked up by position. For example, numbers [2, 3] give (2, name of
                            // switch 1) and (3, name of switch 2). The listener then receives the
                            // relay number.
                            it.switchers = arrayListOf(*device.getRelayNumbers().mapIndexed { index, switchChannel ->
                                Pair(switchChannel, device.getSwitchName(index + 1)) }.toTypedArray())
                            it.listener = DimmerChannelListener(this, device)
                        }
                    }
                }
                DeviceSettings.ZIGBEE_CURTAIN_SCHEDULE_SETTINGS -> {
                    val intent = Intent(this, CurtainScheduleActivity::class.java)
                    // The curtain schedule needs no channel choice and opens directly for the
                    // device id.
                    intent.putExtra("tuya_device_id_intent_name", (currentDev as TuyaDeviceItem).tuyaId)
                    startActivityForResult(intent, 1)
                    null
                }
                DeviceSettings.GARAGE_RELAY_SCHEDULE_SETTINGS -> {
                    val device = DeviceTuyaGarageRelay(this,
                        AppSettings.getInstance(this).currentHome?.homeId ?: 0,
                        (currentDev as TuyaDeviceItem).tuyaId)

                            // The garage relay always offers two fixed channels, 1 and 2, without
                            // reading a count.
                            AdvancedDeviceSettingsChooseTuyaRelayChannelFragment().also {
                                it.switchers = arrayListOf(*arrayOf(Pair(1, device.getSwitchName(1)), Pair(2, device.getSwitchName(2))))
                                it.settingsTitle = item.name
                                it.listener = GarageChannelListener(this, device)
                            }
                }
                DeviceSettings.DELETE -> {
                    AdvancedDeviceSettingsDeleteDeviceFragment().also {
                        it.settingsTitle = item.name
                    }
                }
                // A TuyaDeviceItem the user does not own opens the schedule-based alarm screen by
                // device id. Any other record opens the general alarm screen with the whole
                // record.
                DeviceSettings.ALARM_SETTINGS -> {
                    lateinit var intent: Intent
                    val dev = currentDev as? TuyaDeviceItem
                    if (dev != null && !dev.isOwned) {
                        intent = Intent(this, MyersAlarmScheduleSettingsActivity::class.java)
                        intent.putExtra("tuya_device_id_intent_name", dev.tuyaId)
                    } else {
                        intent = Intent(this, AlarmSettingsActivity::class.java)
                        intent.putExtra("curent_device_intent_name", currentDev)
                    }

                    startActivityForResult(intent, 1)
                    null
                }
                DeviceSettings.ALARM_SETTINGS_REED_SWITCH -> {
                    val dev = currentDev as TuyaDeviceItem
                    // The reed-switch alarm screen receives the whole record; the cast above
                    // requires it to be a TuyaDeviceItem.
                    val intent = Intent(this, AlarmSettingsReedSwitchActivity::class.java)
                    intent.putExtra("curent_device_intent_name", currentDev)
                    startActivityForResult(intent, 1)
                    null
                }
                // Only cloud records have this entry. With exactly one camera, that camera goes
                // straight to the alarm screen. Any other count, zero included, shows the channel
                // chooser, whose listener indexes the same camera list.
                DeviceSettings.CLOUD_ALARM_SETTINGS -> {
                    if (currentDev is CloudDeviceItem) {
                        val cloudCams = (currentDev as CloudDeviceItem).cameras
                        if (cloudCams.size == 1) {
                            val intent = Intent(this, CloudAlarmSettingsActivity::class.java)
                            intent.putExtra("cloud_camera_intent_name", cloudCams[0])
                            intent.putExtra("title_intent_name", item.name)
                            startActivityForResult(intent, 1)
                            null
                        } else  {
                            AdvancedDeviceSettingsChooseCloudChannelFragment().also {
                                it.settingsTitle = item.name
                                it.listener = CloudChannelListener(this, cloudCams, item)
                            }
                        }
                    } else null
                }
                DeviceSettings.CLOUD_SUBSCRIPTION_SETTINGS -> {
                    // The subscriptions submenu lists cloud recording and premium streaming,
                    // filtered by interface support; its taps come back into selectFragment.
                    with (AdvancedDeviceSettingsSimpleMenuFragment().also {
                        it.settingsItemAdapterListener = settingsItemAdapterListener

                        val items = arrayOf(
                            SettingsItem(
                                DeviceSettings.CLOUD_RECORDING_SETTINGS,
                                getString(R.string.devices_settings_subscriptions_cloud_recording)
                            ),
                            SettingsItem(
                                DeviceSettings.CLOUD_STREAMING_SETTINGS,
                                getString(R.string.devices_settings_subscriptions_cloud_link_premium)
                            )
                        )
                        val filteredItems = items.filter { devInterface?.isSupportSetting(it.id) ?: false }
                        it.menus = ArrayList(filteredItems)
                        it.settingsTitle = item.name
                    }) {
                        this
                    }
                }
                DeviceSettings.CLOUD_RECORDING_SETTINGS -> {
                    if (currentDev is CloudDeviceItem) {
                        val cloudCams = (currentDev as CloudDeviceItem).cameras

                        if (cloudCams.size == 1) {
                            // The config screen expects JSON. A one-element list of
                            // CloudDevChannels for channel 0 is serialized with the exclusion
                            // strategy that skips recursive fields.
                            val gson: Gson = GsonBuilder().addSerializationExclusionStrategy(
                                skipRecursiveFieldsStrategy
                            ).create()
                            val devChannelsList = arrayListOf<CloudDevChannels>()
                            devChannelsList.add(CloudDevChannels(currentDev as CloudDeviceItem, 0))

                            val json = gson.toJson(devChannelsList)

                            val intent = Intent(this, CloudRecordingConfigActivity::class.java)
                            intent.putExtra("cloud_multiply_selection_result_intent_name", json)
                            intent.putExtra("title_intent_name", item.name)
                            startActivityForResult(intent, 1)
                            null
                        } else AdvancedDeviceSettingsChooseCloudChannelFragment().also {
                            it.settingsTitle = item.name
                            it.listener = CloudRecordingChannelListener(this, item)
                        }
                    } else null
                }
                DeviceSettings.CLOUD_STREAMING_SETTINGS -> {
                    if (currentDev is CloudDeviceItem) {
                        val cloudCams = (currentDev as CloudDeviceItem).cameras

                        if (cloudCams.size == 1) {
                            // Same JSON hand-off as cloud recording, sent to the streaming config
                            // screen for channel 0.
                            val gson : Gson = GsonBuilder().addSerializationExclusionStrategy(
                                skipRecursiveFieldsStrategy
                            ).create()
                            val devChannelsList = arrayListOf<CloudDevChannels>()
                            devChannelsList.add(CloudDevChannels(currentDev as CloudDeviceItem, 0))

                            val json = gson.toJson(devChannelsList)

                            val intent = Intent(this, CloudStreamingConfigActivity::class.java)
                            intent.putExtra("cloud_multiply_selection_result_intent_name", json)
                            intent.putExtra("title_intent_name", item.name)
                            startActivityForResult(intent, 1)
                            null
                        } else AdvancedDeviceSettingsChooseCloudChannelFragment().also {
                            it.settingsTitle = item.name
                            it.listener = CloudStreamingChannelListener(this, item)
                        }
                    } else null
                }
                DeviceSettings.MONITORING_SETTINGS -> {
                    val intent = Intent(this, CloudMonitoringConfigActivity::class.java)
                    // These cloud screens identify the device by a numeric hardware id converted
                    // from its MAC string.
                    intent.putExtra("cloud_device_hwid_intent_name", macStrToLong(currentDev.addressMAC))
                    intent.putExtra("title_intent_name", item.name)
                    startActivityForResult(intent, 1)
                    null
                }
                DeviceSettings.EXTERNAL_DEVICE_SETTINGS -> {
                    val intent = Intent(this, CloudExternalDeviceConfigActivity::class.java)
                    intent.putExtra("cloud_device_hwid_intent_name", macStrToLong(currentDev.addressMAC))
                    intent.putExtra("title_intent_name", item.name)
                    startActivityForResult(intent, 1)
                    null
                }
                // With one camera, the quality chooser opens at once for channel 0; otherwise a
                // channel is chosen first and the quality after it. Non-cloud records get nothing.
                DeviceSettings.CLOUD_LINK_SETTINGS -> {
                    if (currentDev is CloudDeviceItem) {
                        val cloudCams = (currentDev as CloudDeviceItem).cameras
                        if (cloudCams.size == 1) {
                            AdvancedDeviceSettingsChooseQualityFragment().also {
                                it.settingsTitle = item.name
                                it.listener = AdvancedDeviceSettingsQualityListener(this, 0, item)
                            }
                        } else {
                            AdvancedDeviceSettingsChooseCloudChannelFragment().also {
                                it.settingsTitle = item.name
                                it.listener = AdvancedDeviceSettingsChannelQualityListener(item, supportFragmentManager, this)
                            }
                        }
                    } else null
                }
                // Shared access is keyed by device id for a TuyaDeviceItem and by camera id for a
                // cloud camera. Multi-camera clouds pick the camera through the chooser first.
                DeviceSettings.SHARED_ACCESS_SETTINGS -> {
                    if (currentDev is TuyaDeviceItem) {
                        val intent = Intent(this, ShareAccountsListActivity::class.java)
                        intent.putExtra("tuya_device_id_intent_name", (currentDev as TuyaDeviceItem).tuyaId)
                        intent.putExtra("title_intent_name", item.name)
                        startActivityForResult(intent, 1)
                        null
                    } else if (currentDev is CloudDeviceItem) {
                        val cloudCams = (currentDev as CloudDeviceItem).cameras
                        if (cloudCams.size == 1) {
                            val intent = Intent(this, ShareAccountsListActivity::class.java)
                            intent.putExtra("cloud_camera_id_intent_name", cloudCams[0] .camera_id)
                            intent.putExtra("title_intent_name", item.name)
                            startActivityForResult(intent, 1)
                            null
                        } else {
                            AdvancedDeviceSettingsChooseCloudChannelFragment().also {
                                it.settingsTitle = item.name
                                it.listener = SharedCloudChannelListener(this, cloudCams, item)
                            }
                        }
                    } else null
                }
                // Returns null either way, so nothing is pushed. Only cloud records open the
                // timezone screen.
                DeviceSettings.CLOUD_TIMEZONE_SETTINGS -> {
                    if (currentDev is CloudDeviceItem) {
                        val intent = Intent(this, CloudTimezoneSettingsActivity::class.java)
                        intent.putExtra("cloud_device_hwid_intent_name", macStrToLong(currentDev.addressMAC))
                        intent.putExtra("title_intent_name", item.name)
                        startActivityForResult(intent, 1)
                    }
                    null
                }
                else -> AdvancedDeviceSettingsSimpleMenuFragment().also {
                    it.settingsTitle = getString(R.string.devices_device_settings)
                }
            }

            // The previous fragment is saved on the stack before the new one becomes current, so
            // prev can restore it. The transaction is also added to the manager's back stack.
            if (adsfa != null) {
                fragments.push(lastFragment)
                lastFragment = adsfa
                updateTitle()
                sett.replace(com.zenlero.pro.R.id.content_block, adsfa)
                sett.addToBackStack(null)
                sett.commitAllowingStateLoss()
            }
        }
    }

    /**
     * One listener shared by the root menu and every submenu, so each tap at any depth goes
     * through selectFragment.
     */
    val settingsItemAdapterListener: SettingsItemAdapterListener = object: SettingsItemAdapterListener {

        override fun onTap(item: SettingsItem) {
            selectFragment(item)
        }

    }

    // Opens the relay schedule of the chosen channel.
    private class PlugChannelListener(
        private val activity: AdvancedDeviceSettingsActivity,
        private val device: DeviceTuyaSmartRelay
    ): AdvancedDeviceSettingsChooseTuyaRelayChannelFragment.OnChannelSelectedListener {
        override fun onSelected(channel: Int) {
            val intent = Intent(activity, RelayScheduleActivity::class.java)
            intent.putExtra("tuya_channel_intent_name", channel)
            intent.putExtra("tuya_device_id_intent_name", device.id)
            activity.startActivityForResult(intent, 1)
        }
    }

    /**
     * Opens the schedule of the chosen relay channel. It holds the activity strongly, as do the
     * other channel listeners below.
     */
    private class RelayChannelListener(
        private val activity: AdvancedDeviceSettingsActivity,
        private val device: DeviceTuyaSmartRelay
    ): AdvancedDeviceSettingsChooseTuyaRelayChannelFragment.OnChannelSelectedListener {
        override fun onSelected(channel: Int) {
            val intent = Intent(activity, RelayScheduleActivity::class.java)
            intent.putExtra("tuya_channel_intent_name", channel)
            intent.putExtra("tuya_device_id_intent_name", device.id)
            activity.startActivityForResult(intent, 1)
        }
    }

    /**
     * Opens the schedule of the chosen Zigbee relay channel by device id.
     */
    private class ZigbeeRelayChannelListener(
        private val activity: AdvancedDeviceSettingsActivity,
        private val device: DeviceZigbeeTuyaRelay
    ): AdvancedDeviceSettingsChooseTuyaRelayChannelFragment.OnChannelSelectedListener {
        override fun onSelected(channel: Int) {
            val intent = Intent(activity, RelayScheduleActivity::class.java)
            intent.putExtra("tuya_channel_intent_name", channel)
            intent.putExtra("tuya_device_id_intent_name", device.id)
            activity.startActivityForResult(intent, 1)
        }
    }

    /**
     * Receives the relay number chosen in the dimmer list, not its position, and opens that
     * channel's schedule.
     */
    private class DimmerChannelListener(
        private val activity: AdvancedDeviceSettingsActivity,
        private val device: DeviceZigbeeTuyaDimmer
    ): AdvancedDeviceSettingsChooseTuyaRelayChannelFragment.OnChannelSelectedListener {
        override fun onSelected(channel: Int) {
            val intent = Intent(activity, RelayScheduleActivity::class.java)
            intent.putExtra("tuya_channel_intent_name", channel)
            intent.putExtra("tuya_device_id_intent_name", device.id)
            activity.startActivityForResult(intent, 1)
        }
    }

    /**
     * Opens the schedule for garage channel 1 or 2, whichever was picked.
     */
    private class GarageChannelListener(
        private val activity: AdvancedDeviceSettingsActivity,
        private val device: DeviceTuyaGarageRelay
    ): AdvancedDeviceSettingsChooseTuyaRelayChannelFragment.OnChannelSelectedListener {
        override fun onSelected(channel: Int) {
            val intent = Intent(activity, RelayScheduleActivity::class.java)
            intent.putExtra("tuya_channel_intent_name", channel)
            intent.putExtra("tuya_device_id_intent_name", device.id)
            activity.startActivityForResult(intent, 1)
        }
    }

    /**
     * The chosen channel is used as an index into the camera list given at creation, so it must
     * fall within that list.
     */
    private class CloudChannelListener(
        private val activity: AdvancedDeviceSettingsActivity,
        private val cameras: List<CameraCloud>,
        private val item: SettingsItem
    ): AdvancedDeviceSettingsChooseCloudChannelFragment.OnChannelSelectedListener {
        override fun onSelected(channel: Int) {
            val intent = Intent(activity, CloudAlarmSettingsActivity::class.java)
            intent.putExtra("cloud_camera_intent_name", cameras[channel])
            intent.putExtra("title_intent_name", item.name)
            activity.startActivityForResult(intent, 1)
        }
    }

    /**
     * Serializes the chosen channel of the current cloud record, in the same shape selectFragment
     * uses for one camera, and opens recording config.
     */
    private class CloudRecordingChannelListener(
        private val activity: AdvancedDeviceSettingsActivity,
        private val item: SettingsItem
    ): AdvancedDeviceSettingsChooseCloudChannelFragment.OnChannelSelectedListener {
        override fun onSelected(channel: Int) {
            val gson: Gson = GsonBuilder().addSerializationExclusionStrategy(
                skipRecursiveFieldsStrategy
            ).create()
            val devChannelsList = arrayListOf<CloudDevChannels>()
            devChannelsList.add(CloudDevChannels(activity.currentDev as CloudDeviceItem, channel))

            val intent = Intent(activity, CloudRecordingConfigActivity::class.java)
            intent.putExtra("cloud_multiply_selection_result_intent_name", gson.toJson(devChannelsList))
            intent.putExtra("title_intent_name", item.name)
            activity.startActivityForResult(intent, 1)
        }
    }

    /**
     * Same as the recording listener, but opens the streaming config screen.
     */
    private class CloudStreamingChannelListener(
        private val activity: AdvancedDeviceSettingsActivity,
        private val item: SettingsItem
    ): AdvancedDeviceSettingsChooseCloudChannelFragment.OnChannelSelectedListener {
        override fun onSelected(channel: Int) {
            val gson: Gson = GsonBuilder().addSerializationExclusionStrategy(
                skipRecursiveFieldsStrategy
            ).create()
            val devChannelsList = arrayListOf<CloudDevChannels>()
            devChannelsList.add(CloudDevChannels(activity.currentDev as CloudDeviceItem, channel))

            val intent = Intent(activity, CloudStreamingConfigActivity::class.java)
            intent.putExtra("cloud_multiply_selection_result_intent_name", gson.toJson(devChannelsList))
            intent.putExtra("title_intent_name", item.name)
            activity.startActivityForResult(intent, 1)
        }
    }

    /**
     * Opens the streaming config for the channel fixed at construction, which defaults to 0.
     */
    private class CloudQualityListener(
        private val activity: AdvancedDeviceSettingsActivity,
        private val item: SettingsItem,
        private val channel: Int = 0
    ): AdvancedDeviceSettingsChooseQualityFragment.OnQualitySelectedListener {
        override fun onSelected(quality: ChooseQualityAdapter.QualityType) {
            val gson: Gson = GsonBuilder().addSerializationExclusionStrategy(
                skipRecursiveFieldsStrategy
            ).create()
            val devChannelsList = arrayListOf<CloudDevChannels>()
            devChannelsList.add(CloudDevChannels(activity.currentDev as CloudDeviceItem, channel))

            val intent = Intent(activity, CloudStreamingConfigActivity::class.java)
            intent.putExtra("cloud_multiply_selection_result_intent_name", gson.toJson(devChannelsList))
            intent.putExtra("title_intent_name", item.name)
            activity.startActivityForResult(intent, 1)
        }
    }

    // Shows the quality choice for the selected channel.
    private class CloudLinkChannelListener(
        private val item: SettingsItem,
        private val fragmentManager: FragmentManager,
        private val activity: AdvancedDeviceSettingsActivity
    ): AdvancedDeviceSettingsChooseCloudChannelFragment.OnChannelSelectedListener {
        override fun onSelected(channel: Int) {
            val fragment = AdvancedDeviceSettingsChooseQualityFragment()
            fragment.settingsTitle = item.name
            fragment.listener = CloudQualityListener(activity, item, channel)

            // Mirrors selectFragment's push, so prev returns to the channel chooser after the
            // quality screen.
            activity.fragments.push(activity.lastFragment)
            activity.lastFragment = fragment
            activity.updateTitle()

            val transaction = fragmentManager.beginTransaction()
            transaction.replace(com.zenlero.pro.R.id.content_block, fragment)
            transaction.addToBackStack(null)
            transaction.commitAllowingStateLoss()
        }
    }

    private class SharedCloudChannelListener(
        private val activity: AdvancedDeviceSettingsActivity,
        private val cameras: List<CameraCloud>,
        private val item: SettingsItem
    ): AdvancedDeviceSettingsChooseCloudChannelFragment.OnChannelSelectedListener {
        override fun onSelected(channel: Int) {
            val intent = Intent(activity, ShareAccountsListActivity::class.java)
            intent.putExtra("cloud_camera_id_intent_name", cameras[channel].camera_id)
            intent.putExtra("title_intent_name", item.name)
            activity.startActivityForResult(intent, 1)
        }
    }

    /**
     * Holds the activity weakly so the device interface does not keep a finished activity alive.
     * Only the analog-channel reply acts; it keeps the channels and builds the menu with the error
     * captured at creation.
     */
    private class DeviceSettingsListener(context: AdvancedDeviceSettingsActivity, private val error: Int): IDevice.SettingsListener {
        val weakRef = WeakReference(context)
        override fun onMenuDeviceSettingsActivity(list: ArrayList<SettingsItem?>?) {

        }

        override fun onMenuAdvancedDisplaySettingsActivity(list: ArrayList<SettingsItem?>?) {

        }

        override fun onMenuAdvancedEditDeviceSettingsActivity(list: ArrayList<SettingsItem?>?) {

        }

        override fun onMenuAdvancedEditCloudDeviceSettingsActivity(list: ArrayList<SettingsItem?>?) {

        }

        override fun onMenuSettingsCloudEditActivity(list: ArrayList<SettingsItem?>?) {

        }

        override fun onMenuFragmentSecondsVideoModeActivity(list: ArrayList<SettingsItem?>?) {

        }

        override fun onMenuFormatPriorityVideoModeActivity(list: ArrayList<SettingsItem?>?) {

        }

        override fun onMenuMotionDetectionSettingsActivity(list: ArrayList<SettingsItem?>?) {

        }

        override fun onMenuFTPSettingsActivity(list: ArrayList<SettingsItem?>?) {

        }

        override fun onMenuSettingsFTPActivity(list: ArrayList<SettingsItem?>?) {

        }

        override fun onMenuSettingsEmailActivity(list: ArrayList<SettingsItem?>?) {

        }

        override fun onMenuSDCardSettingsActivity(list: ArrayList<SettingsItem?>?) {

        }

        override fun onMenuSDCardRecordingTypeSettingsActivity(list: ArrayList<SettingsItem?>?) {

        }

        override fun onMenuAdvancedAlarmSettingsActivity(list: ArrayList<SettingsItem?>?) {

        }

        /**
         * The only callback that acts; it runs on the UI thread and does nothing once the activity
         * is gone.
         */
        override fun onAnalogChannels(channels: ArrayList<Int>) {
            weakRef.get()?.let { activity ->
                activity.runOnUiThread {
                    // The channel list is stored before the menu is built; the connection
                    // listeners later check currentDev.channel against it.
                    activity.analogChannels = channels
                    activity.createMenu(error)
                    activity.stopLoadingAnimation()
                }
            }
        }

        override fun onMenuAdvancedRecordAlarmSettingsActivity(list: ArrayList<SettingsItem?>?) {

        }

        override fun onMenuDeviceSoundSettings(list: ArrayList<SettingsItem?>?) {

        }

        override fun onMenuAdvancedWifiSettingsActivity(list: ArrayList<SettingsItem?>?) {
        }

        override fun onMenuAdvancedPTZSettingsActivity(list: ArrayList<SettingsItem?>?) {
        }

        override fun onMenuDiscoveryTagFragment(list: ArrayList<SettingsItem?>?) {
        }

        override fun onMenuDeviceAdvancedDateSettingsActivity(list: ArrayList<SettingsItem?>?) {
        }

        override fun onMenuCameraNotificationsActivity(list: ArrayList<SettingsItem?>?) {
        }

        override fun onMenuCurtainPositionSettingsActivity(list: ArrayList<SettingsItem?>?) {
        }

        override fun onMenuMotionDetectionSettingsActivity(index: Int, value: Int, mode: Int, list: ArrayList<SettingsItem?>?) {
        }
    }


    /**
     * Weakly held connection callbacks used by connect(). A connect shows the full menu through
     * initMenu(0), and a failure shows the reduced one with an error. Connection start and release
     * switch currentDev.sdkType to the connection's SDK when the current channel is listed in
     * analogChannels; for example, with analogChannels [1, 2] and channel 2 the type is replaced.
     */
    class StateConnectionListener(context: AdvancedDeviceSettingsActivity): IDevice.OnStateConnectionListener {
        val weakRef = WeakReference(context)
        override fun connectionStart(connection: DeviceConnection) {
            weakRef.get()?.let {
                if (it.analogChannels.contains(it.currentDev.channel)) {
                    it.currentDev.sdkType = connection.connectionSDKType
                }
            }
        }

        override fun onConnected() {
            // Restarts the menu flow without an error, which starts the interface again and waits
            // for onAnalogChannels.
            weakRef.get()?.initMenu(0)
        }

        override fun deviceState(state: Int) {
        }

        /**
         * Same check as connectionStart, so the record's SDK type follows the connection that is
         * being released.
         */
        override fun releaseConnection(connection: DeviceConnection) {
            weakRef.get()?.let {
                if (it.analogChannels.contains(it.currentDev.channel)) {
                    it.currentDev.sdkType = connection.connectionSDKType
                }
            }
        }

        // A failed login gets the menu with the error, as an unreachable device does.
        override fun onFail(state: Int) {
            // The state arrives as an Int and is compared with the enum's ordinal. A
            // wrong-credential state picks the bad-credentials string; any other state picks the
            // generic connection error.
            weakRef.get()?.initMenu(if (state == ConnectionState.WRONG_CREDENTIAL.ordinal)
                R.string.connection_errors_bad_credentials else R.string.connection_errors_connection_error)
        }

    }

    /**
     * Callbacks for the unknown-SDK probe. currentDevice is the record handed to the connector;
     * its address, port, channel, channel count and wifi_devID are copied into the activity's
     * record when a connection is adopted. The activity is held weakly, so callbacks after it is
     * gone do nothing.
     */
    class DeviceConnectionListener(private val currentDevice: DeviceItem, context: AdvancedDeviceSettingsActivity): DeviceConnector.ConnectionListener {
        val weakRef = WeakReference(context)
        // A device that can't be reached still gets the menu (connection settings, delete) with the error.
        override fun onError(connectionError: DeviceConnector.ConnectionError) {
            // Any connector error other than wrong credentials or offline MAC maps to the generic
            // connection error.
            weakRef.get()?.initMenu(when (connectionError) {
                DeviceConnector.ConnectionError.WRONG_CREDENTIALS -> R.string.connection_errors_bad_credentials
                DeviceConnector.ConnectionError.MAC_OFFLINE -> R.string.connection_errors_offline
                else -> R.string.connection_errors_connection_error
            })
        }

        // The connector has put the SDK it found in the device's sdkType: the interface is built
        // as for a known SDK.
        override fun onConnected(sdkType: SdkType) {
            // Hops to the UI thread, because createDeviceInterface starts animations and may call
            // connect, which touches the title and fragments.
            weakRef.get()?.let { it.runOnUiThread { it.createDeviceInterface() } }
        }

        override fun connectionStart(connection: DeviceConnection?) {
            // A null connection is ignored; otherwise the SDK type is adopted under the same
            // analog-channel rule as StateConnectionListener.
            connection?.let { connection1 ->
                weakRef.get()?.let {
                    if (it.analogChannels.contains(it.currentDev.channel)) {
                        it.currentDev.sdkType = connection1.connectionSDKType
                    }
                }
            }
        }

        override fun onConnect(listener: IDevice.OnStateConnectionListener?, connection: DeviceConnection?) {
            weakRef.get()?.let {
                // A connection that arrives while paused or finishing is paused on a background
                // thread and never adopted, so the interface stays as it was.
                if (it.disableListener || it.isFinishing) {
                    connection?.let { con ->
                        doAsync {
                            con.onPause()
                        }
                    }
                    return@let
                }

                // The interface comes from the connection with the probed address and port. It
                // becomes null if the connection is null, and the listener passed by the connector
                // is attached to it.
                it.devInterface = connection?.getDeviceInterface(it, currentDevice.addressIP, currentDevice.mediaPort, 0)
                it.devInterface?.setOnStateConnectionListener(listener)

                // The probed address, port and channel data are copied into the activity's record,
                // so later rebuilds and screens use what the connector found.
                with(it.currentDev) {
                    addressIP = currentDevice.addressIP
                    mediaPort = currentDevice.mediaPort
                    channel = currentDevice.channel
                    channels = currentDevice.channels
                    wifi_devID = currentDevice.wifi_devID
                }

                doAsync {
                    // A null interface counts as 0, and only a positive result from start() is
                    // passed to onFailConfigAsync.
                    val isFailed = it.devInterface?.start() ?: 0
                    if (isFailed > 0)
                        it.devInterface?.onFailConfigAsync(isFailed)
                }
            }
        }

    }

}
