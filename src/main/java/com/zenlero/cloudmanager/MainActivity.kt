package com.zenlero.cloudmanager

import android.app.Dialog
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.zenlero.cloudmanager.adapters.BottomMenuAdapter
import com.zenlero.cloudmanager.adapters.NaviganitonMenuAdapter
import com.zenlero.cloudmanager.devices.DeviceSettings
import com.zenlero.cloudmanager.devices.IDevice
import com.zenlero.cloudmanager.devices.SdkType
import com.zenlero.cloudmanager.devicetree.ConnectionType
import com.zenlero.cloudmanager.devicetree.DeviceItem
import com.zenlero.cloudmanager.devicetree.DeviceListAdapterListener
import com.zenlero.cloudmanager.devicetree.DeviceType
import com.zenlero.cloudmanager.devicetree.FolderItem
import com.zenlero.cloudmanager.devicetree.TreeItem
import com.zenlero.cloudmanager.devicetree.TuyaDeviceItem
import com.zenlero.cloudmanager.devicetree.ViewItem
import com.zenlero.cloudmanager.utils.AppSettings
import java.io.Serializable

class MainActivity : SwipeRightActivity() {
    val TAG = MainActivity::class.qualifiedName

    var sandwichMode: Boolean = true
    var sandwichEnabled: Boolean = true

    lateinit var naviganitonMenuAdapter: NaviganitonMenuAdapter
    private lateinit var navigationMenuList: MutableList<NaviganitonMenuAdapter.NavigationMenuItem>
    private var newsFragment:NewsFragment? = null
    var devicesFragment:DevicesFragment? = null
    private var contactsFragment:ContactsFragment? = null
    private var settingsFragment:SettingsFragment? = null
    var bottomMenuCurrentItem:RelativeLayout? = null
    var bottomMenuCurrentItemName:TextView? = null
    var bottomMenuCurrentItemIcon: ImageView? = null
    private var bottom_menu:RecyclerView? = null
    lateinit var bottomMenuAdapter: BottomMenuAdapter
    lateinit var bottomSheetDialog: BottomSheetDialog
    lateinit var itemMenuList: MutableList<BottomMenuAdapter.MenuItem>
    private lateinit var addDeviceMethodList: MutableList<BottomMenuAdapter.MenuItem>
    var fabMenuList:MutableList<BottomMenuAdapter.MenuItem>? = null

    // Main menu item clicked
    private var mOnNavigationMenuClickedListener = NavigationMenuClickedListener(this)

    //Bottom menu in Devices
    private var mOnMenuClickedListener = object : BottomMenuAdapter.OnMenuClickedListener {
        override fun onMenuClicked(uniqueID: Int) {
            // Cloud mode is detected by which listener is currently installed, so swapping
            // mDeviceListAdapterListener also switches every add action below between the cloud
            // and local activities.
            val isCloud = (mDeviceListAdapterListener == mCloudListAdapterListener)
            when (uniqueID) {
                // Item settings
                0 -> {
                    // With no long-touched item this does nothing, but the sheet still closes.
                    if (currentItem != null)
                        mDeviceListAdapterListener.onEditClicked(currentItem!!)
                }
                // Add folder
                2 -> {
                    if (isCloud) {
                        val intent = Intent(this@MainActivity, AddCloudFolderActivity::class.java)
                        intent.putExtra("current_folder_name",devicesFragment?.currentItem as Serializable?)
                        startActivityForResult(intent, 1)
                    } else {
                        val intent = Intent(this@MainActivity, AddFolderActivity::class.java)
                        intent.putExtra("current_folder_name",devicesFragment?.currentItem as Serializable?)
                        startActivityForResult(intent, 1)
                    }
                }
                // Show the ways to add a device
                3 ->{
                    // Id 3 only swaps the sheet contents to the add-device methods and returns
                    // early, skipping the hide at the end so the sheet stays open for the next
                    // choice.
                    bottomMenuAdapter.setList(addDeviceMethodList)
                    bottomMenuCurrentItem?.visibility = View.GONE
                    return
                }
                // Add device manually
                4 -> {
                    if (isCloud) {
                        val intent = Intent(this@MainActivity, AddCloudDeviceActivity::class.java)
                        intent.putExtra("current_folder_name",devicesFragment?.currentItem as Serializable?)
                        startActivityForResult(intent, 1)
                    } else {
                        val intent = Intent(this@MainActivity, AddDeviceActivity::class.java)
                        intent.putExtra("current_folder_name",devicesFragment?.currentItem as Serializable?)
                        startActivityForResult(intent, 1)
                    }
                }
                5 -> startQRActivity()
                6 -> startLANActivity()
                // Add device over Wi-Fi
                 7 -> {
                    val intent = Intent(this@MainActivity, EasyWifiAddDeviceActivity::class.java)
                    intent.putExtra("current_folder_name",devicesFragment?.currentItem as Serializable?)
                    intent.putExtra("is_cloud_tree_intent_name",isCloud)

                    startActivityForResult(intent, 1)
                }
                // Add view
                9 -> {
                    if (isCloud) {
                        val intent = Intent(this@MainActivity, AddCloudViewActivity::class.java)
                        intent.putExtra("current_folder_name",devicesFragment?.currentItem as Serializable?)
                        startActivityForResult(intent, 1)
                    } else {
                        val intent = Intent(this@MainActivity, AddViewActivity::class.java)
                        intent.putExtra("current_folder_name",devicesFragment?.currentItem as Serializable?)
                        startActivityForResult(intent, 1)
                    }
                }
                // Arm / disarm
                10 ->{
                    if (currentItem != null)
                        mDeviceListAdapterListener.onArmClicked(currentItem!!)
                }

            }

            // Every id that does not return above closes the sheet, including ids with no branch
            // and the settings or arm items when currentItem is null.
            bottomSheetDialog.hide()
        }
    }

    // Device choosing
    private val mCloudListAdapterListener = CloudListAdapterListener(this)
    /**
     * Handlers for the local tree. This is the default listener, so isCloud is false until the
     * cloud listener is installed.
     */
    private val mLocalListAdapterListener = object : DeviceListAdapterListener {
        // Arming does nothing in the local tree, so menu id 10 has no effect here.
        override fun onArmClicked(item: TreeItem) {
        }

        override fun onEditClicked(item: TreeItem) {
            if (item is FolderItem) {
                val intent = Intent(this@MainActivity, EditFolderActivity::class.java)
                intent.putExtra("edit_item_intent_name", item as Serializable)
                startActivityForResult(intent, 1)
            } else if(item is DeviceItem) {
                val intent = Intent(this@MainActivity, AdvancedDeviceSettingsActivity::class.java)
                intent.putExtra("curent_device_intent_name", item as Serializable)
                startActivityForResult(intent, 1)
            } else {
                val intent = Intent(this@MainActivity, EditViewActivity::class.java)
                intent.putExtra("edit_item_intent_name", item as Serializable)
                startActivityForResult(intent, 1)
            }
        }

        override fun onLongTouch(item: TreeItem) {
            // Stored here so the bottom menu handler knows which item its settings and arm entries
            // act on.
            currentItem = item
            bottomMenuCurrentItem?.visibility = View.GONE
            bottomMenuCurrentItemName?.text = currentItem?.name
            if(currentItem is DeviceItem) {
                val dev = item as DeviceItem
                bottomMenuCurrentItemIcon?.setImageDrawable(ContextCompat.getDrawable(this@MainActivity,
                        when {
                            dev.deviceType == DeviceType.IPCAM.type -> R.drawable.camera1
                            dev.deviceType == DeviceType.INTERCOM.type -> R.drawable.intercom
                            dev.deviceType == DeviceType.TERMINAL.type -> R.drawable.terminal
                            dev.deviceType == DeviceType.DVR.type -> R.drawable.recorder1
                            else -> R.drawable.unknowndevice1
                        }))
            } else if(currentItem is ViewItem) {
                bottomMenuCurrentItemIcon?.setImageDrawable(ContextCompat.getDrawable(this@MainActivity, R.drawable.view))
                bottomMenuCurrentItemIcon?.setColorFilter(ContextCompat.getColor(this@MainActivity, R.color.drawable_default_color))
            } else {
                bottomMenuCurrentItemIcon?.setImageDrawable(ContextCompat.getDrawable(this@MainActivity, R.drawable.folder))
                bottomMenuCurrentItemIcon?.setColorFilter(ContextCompat.getColor(this@MainActivity, R.color.drawable_default_color))
            }
            checkEnabledStateOfMenuItems()
            // The settings entry is renamed in place on the shared list, so its label is
            // recomputed on every long touch to match the item's kind.
            val itemName = itemMenuList.find {it.uniqueID == 0}
            if(itemName != null) {
                itemName.name = if(item is DeviceItem) {
                    getString(R.string.devices_device_settings)
                }
                else if(item is ViewItem) {
                    getString(R.string.devices_view_settings)
                } else if(item is FolderItem) {
                    getString(R.string.devices_folder_settings)
                } else {
                    getString(R.string.devices_device_settings)
                }
            }
            // The arm item is shown only for devices that support alarm settings
            val filtered = itemMenuList.filter {
                if (it.uniqueID == 10) {
                    // Tuya items are checked first and use ALARM_SETTINGS, while other devices use
                    // CLOUD_ALARM_SETTINGS. If createPhonyByItem returns null, the arm entry is
                    // hidden.
                    when (currentItem) {
                        is TuyaDeviceItem -> IDevice.createPhonyByItem(this@MainActivity, currentItem as DeviceItem)?.
                                isSupportSetting(DeviceSettings.ALARM_SETTINGS) ?: false
                        is DeviceItem -> IDevice.createPhonyByItem(this@MainActivity, currentItem as DeviceItem)?.
                                isSupportSetting(DeviceSettings.CLOUD_ALARM_SETTINGS) ?: false
                        else -> false
                    }
                } else {
                    true
                }
            }.toMutableList()
            // The filtered copy is shown and itemMenuList keeps every entry, so an arm entry
            // hidden for one item can reappear for the next.
            bottomMenuAdapter.setList(filtered)
            bottomSheetDialog.show()
        }

        override fun onTap(item: TreeItem) {

            if(item is FolderItem) {
                chooseFolder(item)
            }
            else if(item is DeviceItem) {
                // Only a FUN SDK device reached by ID, and only while the setting allows it, gets
                // the MAC connection suggestion instead of opening the stream. The early return
                // means the stream is never opened in that case.
                if(AppSettings.getInstance(this@MainActivity).canSuggestMacConnection()) {
                    if(item.sdkType == SdkType.FUN.type && item.connectionType == ConnectionType.ID.type) {
                        suggestMacConnection(item)
                        return
                    }
                }
                val intent = Intent(this@MainActivity, VideoStreamActivity::class.java)
               // Devices are passed under "device" and views under "intent_view_name".
               // VideoStreamActivity gets exactly one of the two.
               intent.putExtra("device",item as Serializable)
                intent.putExtra("current_folder_name",devicesFragment?.currentItem as Serializable?)
                // Every launch here uses request code 1, so results cannot be told apart by
                // request code.
                startActivityForResult(intent, 1)
            }
            else if(item is ViewItem) {
               val intent = Intent(this@MainActivity, VideoStreamActivity::class.java)
               intent.putExtra("intent_view_name",item as Serializable)
               intent.putExtra("current_folder_name",devicesFragment?.currentItem as Serializable?)
               startActivityForResult(intent, 1)
            }
        }

        override fun onLongTouchEnd(item: TreeItem) {

        }
    }
    /**
     * Starts on the local tree. Cloud mode depends on this being the exact
     * CloudListAdapterListener instance.
     */
    var mDeviceListAdapterListener: DeviceListAdapterListener = mLocalListAdapterListener

    var currentItem: TreeItem? = null
    var currentDialog: Dialog? = null
    var notificationFolderID: Long? = null
    private var notificationDeviceHWID: Long? = null
    private var notificationTuyaDeviceID: String? = null
    var devicesTree: TreeItem? = null

}
