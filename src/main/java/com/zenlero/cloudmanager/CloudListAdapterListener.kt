/*
 * Routes gestures on device-tree items (edit, arm, tap, long press) to the matching screens of the
 * app or to MainActivity's bottom-sheet menu. Each handler tests the runtime kind of the TreeItem
 * (folder, Tuya device, cloud device, view, other device) and, for devices, the deviceType code,
 * then starts a screen from the activity with request code 1, mostly passing the item itself as a
 * Serializable extra. Long press instead stores the item as activity.currentItem and rebuilds the
 * sheet's header and menu list before showing it. Folder taps are handed to CloudItemTapTask on a
 * background thread.
 */
package com.zenlero.cloudmanager

import android.content.Intent
import android.view.View
import androidx.core.content.ContextCompat
import com.zenlero.cloudmanager.devices.DeviceSettings
import com.zenlero.cloudmanager.devices.IDevice
import com.zenlero.cloudmanager.devices.SdkType
import com.zenlero.cloudmanager.devicetree.CloudDeviceItem
import com.zenlero.cloudmanager.devicetree.CloudViewItem
import com.zenlero.cloudmanager.devicetree.DeviceItem
import com.zenlero.cloudmanager.devicetree.DeviceListAdapterListener
import com.zenlero.cloudmanager.devicetree.DeviceType
import com.zenlero.cloudmanager.devicetree.FolderItem
import com.zenlero.cloudmanager.devicetree.TreeItem
import com.zenlero.cloudmanager.devicetree.TuyaDeviceItem
import com.zenlero.cloudmanager.devicetree.ViewItem
import com.zenlero.cloudmanager.myers.SmartGarageRelayActivity
import com.zenlero.cloudmanager.myers.SmartHubActivity
import com.zenlero.cloudmanager.myers.SmartLockActivity
import com.zenlero.cloudmanager.myers.SmartMeterActivity
import com.zenlero.cloudmanager.myers.SmartPlugActivity
import com.zenlero.cloudmanager.myers.SmartPlugUkActivity
import com.zenlero.cloudmanager.myers.SmartRadiatorActivity
import com.zenlero.cloudmanager.myers.SmartReedSwitchActivity
import com.zenlero.cloudmanager.myers.SmartRelayActivity
import com.zenlero.cloudmanager.myers.SmartSwitchActivity
import com.zenlero.cloudmanager.myers.alarms.MyersAlarmScheduleSettingsActivity
import com.zenlero.cloudmanager.utils.AppSettings
import com.zenlero.cloudmanager.utils.macStrToLong
import org.jetbrains.anko.doAsync
import java.io.Serializable

/**
 * Every screen is started from the held MainActivity with startActivityForResult and request code
 * 1, so their results come back to that activity.
 */
class CloudListAdapterListener(private val activity: MainActivity): DeviceListAdapterListener {
    override fun onEditClicked(item: TreeItem) {

        // On a demo account no edit screen of any kind opens.
        if (AppSettings.getInstance(activity).isDemoAccount()) return

        // Branches are tested in this order, so an item matching several of these types takes the
        // first one; an item matching none opens nothing.
        if (item is FolderItem) {
            val intent = Intent(activity, EditCloudFolderActivity::class.java)
            intent.putExtra("edit_item_intent_name", item as java.io.Serializable)
            activity.startActivityForResult(intent, 1)
        } else if (item is TuyaDeviceItem) {
            val intent = Intent(activity, AdvancedDeviceSettingsActivity::class.java)
            intent.putExtra("curent_device_intent_name", item as java.io.Serializable)
            activity.startActivityForResult(intent, 1)
        } else if (item is CloudDeviceItem) {
            // Both the device type and the SDK type must be the Satel ones; a Satel device with
            // another SDK type falls through to the generic advanced settings screen.
            if ( (item as CloudDeviceItem).deviceType == DeviceType.SATEL.type &&
                ((item as CloudDeviceItem).sdkType == SdkType.CLOUD_SATEL.type)){
                val intent = Intent(activity, CloudExternalDeviceConfigActivity::class.java)
                // This screen receives no item object, only the MAC string converted to a long by
                // macStrToLong plus the item name as title.
                intent.putExtra("cloud_device_hwid_intent_name", macStrToLong( (item as CloudDeviceItem).addressMAC))
                intent.putExtra("title_intent_name", item.name)
                activity.startActivityForResult(intent, 1)
            } else {
                val intent = Intent(activity, AdvancedDeviceSettingsActivity::class.java)
                intent.putExtra("curent_device_intent_name", item as java.io.Serializable)
                activity.startActivityForResult(intent, 1)
            }
        } else if (item is CloudViewItem) {
            val intent = Intent(activity, EditCloudViewActivity::class.java)
            intent.putExtra("edit_item_intent_name", item as java.io.Serializable)
            activity.startActivityForResult(intent, 1)
        }
    }

    /**
     * Tuya items split on ownership: a non-owned one gets the schedule screen with only its
     * tuyaId, an owned one gets AlarmSettingsActivity with the whole item. Every other item goes
     * to ArmDeviceActivity.
     */
    override fun onArmClicked(item: TreeItem) {
        if (item is TuyaDeviceItem) {
            val item = item as TuyaDeviceItem
            val intent = if (!item.isOwned) { Intent(activity, MyersAlarmScheduleSettingsActivity::class.java).apply {
                putExtra("tuya_device_id_intent_name", item.tuyaId)
            } } else { Intent(activity, AlarmSettingsActivity::class.java).apply {
                putExtra("curent_device_intent_name", item as java.io.Serializable)
            }}
            activity.startActivityForResult(intent, 1)
        } else {
            val intent = Intent(activity, ArmDeviceActivity::class.java)
            intent.putExtra("curent_device_intent_name", item as java.io.Serializable)
            activity.startActivityForResult(intent, 1)
        }
    }

    override fun onTap(item: TreeItem) {
        if (item is FolderItem) {
            // Opening a folder runs CloudItemTapTask off the UI thread.
            doAsync(exceptionHandler = null, task = CloudItemTapTask(activity, item))
        } else if (item is DeviceItem) {
            // VideoStreamActivity is the default, so any deviceType not listed below opens the
            // video stream screen.
            var intent = Intent(activity, VideoStreamActivity::class.java)
            val deviceType = (item as DeviceItem).deviceType
            when {
                deviceType ==  DeviceType.SATEL.type -> { intent = Intent(activity, CloudSatelActivity::class.java) }
                deviceType == DeviceType.GARAGE_RELAY.type -> { intent = Intent(activity, SmartGarageRelayActivity::class.java) }
                deviceType == DeviceType.SMART_RELAY12V.type -> { intent = Intent(activity, SmartRelayActivity::class.java) }
                deviceType == DeviceType.SMART_SWITCH220V.type -> { intent = Intent(activity, SmartSwitchActivity::class.java) }
                deviceType == DeviceType.SMART_REED_SWITCH.type -> { intent = Intent(activity, SmartReedSwitchActivity::class.java) }
                deviceType == DeviceType.SMART_RADIATOR_CONTROL.type -> { intent = Intent(activity, SmartRadiatorActivity::class.java) }
                deviceType == DeviceType.SMART_POWER_METER.type -> { intent = Intent(activity, SmartMeterActivity::class.java) }
                deviceType == DeviceType.SMARTPLUG_EU.type -> { intent = Intent(activity, SmartPlugActivity::class.java) }
                deviceType == DeviceType.SMARTPLUG_UK.type -> { intent = Intent(activity, SmartPlugUkActivity::class.java) }
                deviceType == DeviceType.SMART_LOCK.type -> { intent = Intent(activity, SmartLockActivity::class.java) }
                deviceType == DeviceType.ZIGBEE_SMART_HUB.type -> { intent = Intent(activity, SmartHubActivity::class.java) }
            }
            // Every device screen receives the item under "device" and the folder shown in
            // devicesFragment, which is null when the fragment or its current item is absent.
            intent.putExtra("device", item as java.io.Serializable)
            intent.putExtra("current_folder_name", activity.devicesFragment?.currentItem as Serializable?)
            activity.startActivityForResult(intent, 1)
        } else if (item is CloudViewItem) {
            // Views also open the video stream screen, but under the "intent_view_name" key
            // instead of "device".
            val intent = Intent(activity, VideoStreamActivity::class.java)
            intent.putExtra("intent_view_name", item as java.io.Serializable)
            intent.putExtra("current_folder_name", activity.devicesFragment?.currentItem as Serializable?)
            activity.startActivityForResult(intent, 1)
        }
    }


    override fun onLongTouch(item: TreeItem) {
        // Stored on the activity so the later bottom-sheet actions know which item they act on; it
        // must be set before the menu below is built.
        activity.currentItem = item as TreeItem?

        activity.bottomMenuCurrentItem?.visibility = View.GONE
        activity.bottomMenuCurrentItemName?.text = activity.currentItem?.name
        if (activity.currentItem is DeviceItem) {
            // Only IPCAM, INTERCOM, TERMINAL and DVR have their own icons; any other device type
            // shows the unknown-device icon.
            activity.bottomMenuCurrentItemIcon?.setImageDrawable(ContextCompat.getDrawable(activity,
                when ((item as DeviceItem).deviceType) {
                    DeviceType.IPCAM.type -> R.drawable.camera1
                    DeviceType.INTERCOM.type -> R.drawable.intercom
                    DeviceType.TERMINAL.type -> R.drawable.terminal
                    DeviceType.DVR.type -> R.drawable.recorder1
                    else -> R.drawable.unknowndevice1
                }))
        } else if (activity.currentItem is CloudViewItem) {
            activity.bottomMenuCurrentItemIcon?.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.view))
            activity.bottomMenuCurrentItemIcon?.setColorFilter(ContextCompat.getColor(activity, R.color.drawable_default_color))
        } else {
            activity.bottomMenuCurrentItemIcon?.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.folder))
            activity.bottomMenuCurrentItemIcon?.setColorFilter(ContextCompat.getColor(activity, R.color.drawable_default_color))
        }

        activity.checkEnabledStateOfMenuItems()
        // Menu item 0 is the settings entry; its label depends on the item kind
        (activity.itemMenuList.firstOrNull{ it.uniqueID == 0 })?.apply {
            // ViewItem and CloudViewItem both get the view-settings label; a kind matching no
            // branch falls back to the device-settings label.
            name = if (item  is DeviceItem) {
                activity.getString(R.string.devices_device_settings)
            } else if (item is ViewItem) {
                activity.getString(R.string.devices_view_settings)
            } else if (item is CloudViewItem) {
                activity.getString(R.string.devices_view_settings)
            } else if (item is FolderItem) {
                activity.getString(R.string.devices_folder_settings)
            } else {
                activity.getString(R.string.devices_device_settings)
            }
        }

        // Menu item 10 (alarm settings) is shown only for devices that support it
        activity.bottomMenuAdapter.setList(activity.itemMenuList.filter {
            // Entry 10 is kept only when a phony device built from the current item supports the
            // alarm setting: ALARM_SETTINGS for Tuya items, CLOUD_ALARM_SETTINGS for other
            // devices. A null phony or a non-device item drops it, so a long press on a folder
            // lists every entry except 10. All other entries are kept.
            if (it.uniqueID == 10) {
                (if (activity.currentItem is TuyaDeviceItem) IDevice.createPhonyByItem(activity, activity.currentItem as DeviceItem)
                ?.isSupportSetting(DeviceSettings.ALARM_SETTINGS) ?: false
                else if( activity.currentItem is DeviceItem) IDevice.createPhonyByItem(activity, activity.currentItem as DeviceItem)
                ?.isSupportSetting(DeviceSettings.CLOUD_ALARM_SETTINGS) ?: false
                else false)
            } else { true } }.toMutableList())
        // Shown only after the header and the filtered list are set.
        activity.bottomSheetDialog.show()
    }

    /**
     * Nothing happens when a long touch ends.
     */
    override fun onLongTouchEnd(item: TreeItem) {
    }
}
