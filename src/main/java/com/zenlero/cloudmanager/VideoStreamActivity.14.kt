package com.zenlero.cloudmanager

import android.app.Dialog
import android.graphics.Point
import android.view.ContextThemeWrapper
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.RadioGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.PopupMenu
import com.zenlero.cloudmanager.devices.SdkType
import com.zenlero.cloudmanager.devicetree.CloudDeviceItem
import com.zenlero.cloudmanager.devicetree.CloudViewItem
import com.zenlero.cloudmanager.devicetree.ConnectionType
import com.zenlero.cloudmanager.devicetree.DeviceItem
import com.zenlero.cloudmanager.devicetree.TreeItem
import com.zenlero.cloudmanager.devicetree.TuyaDeviceItem
import com.zenlero.cloudmanager.devicetree.ViewItem
import com.zenlero.cloudmanager.utils.AppSettings
import com.zenlero.cloudmanager.utils.QRCodeCreator
import com.zenlero.cloudmanager.utils.setDialogWidth
import com.zenlero.cloudmanager.views.SplitterLayout
import com.selvara.zlnetsdk.ZLDisConnect
import com.selvara.zlnetsdk.ZLIDVRHeartBeat

class VideoStreamActivity : AppCompatActivity(), ZLDisConnect, ZLIDVRHeartBeat {
    internal lateinit var currentItem: TreeItem
    private var isLandscapeMode = false
    private lateinit var rootItem: TreeItem
    private lateinit var devices : MutableList<DeviceItem>

    private var popupMenu: PopupMenu? = null

    // Splittable grid
    private lateinit var currentFragment: SplitterFragment

    // Wi-Fi kit channel number dialog
    private fun askUserWifiKitChannels() {
        runOnUiThread {
                if(currentItem is DeviceItem) {
                    // The lookup goes through rootItem, so the channel count is stored on the
                    // tree's instance. The cast only succeeds if findChild returns a DeviceItem.
                    val dev = rootItem.findChild(currentItem) as DeviceItem

                    stopLoadingAnimation()
                    val dialog = Dialog(this)
                    val view = layoutInflater.inflate(R.layout.wifikit_choose_device_type_dialog, null)
                    val radioGroup = view.findViewById<RadioGroup>(R.id.radio_button)

                    view.findViewById<View>(com.zenlero.pro.R.id.positive_btn).setOnClickListener {
                        dev.channels =
                                when(radioGroup.checkedRadioButtonId) {
                                    R.id.opt1 -> 4
                                    R.id.opt2 -> 8
                                    else -> 4
                                }
                        // The channel count is set before dismiss() so the dismiss listener sees a
                        // non-zero value and keeps the activity open.
                        dialog.dismiss()
                        saveDevice(dev)
                        runOnUiThread {
                            // The list is locked on its own monitor, and the device is added
                            // before createGrid so the new grid includes it.
                            synchronized(devices) { devices.add(dev) }
                            createGrid()
                        }
                    }
                    dialog.setOnDismissListener {
                        // If not set, return back
                        if (dev.channels == 0) {
                            runOnUiThread { closeActivity() }
                        }
                        currentDialog = null
                    }
                    dialog.setContentView(view)
                    setDialogWidth(this, dialog, 320.0f)
                    dialog.show()
                    currentDialog = dialog
                }
            }
    }

    /** Share device through QR code dialog */
    fun shareDevice() {
        runOnUiThread {
            // The device comes from currentItem itself, or from the selected cell of a view. A
            // ViewItem with no valid selection (for example -1) gives null, and then no dialog is
            // shown.
            val dev = if(currentItem is DeviceItem) {
                currentItem as DeviceItem
            } else {
                if (currentItem is ViewItem) {
                    val cell = currentFragment.selectedChild
                    val children = (currentItem as ViewItem).view.children
                    if (cell >= 0 && cell < children.size)
                        children[cell].viewChannel.device
                    else null
                } else if(currentItem is CloudViewItem) {
                    val cell = currentFragment.selectedChild
                    (currentItem as CloudViewItem).devs[cell]
                } else
                    null
            }

            dev?.let {
                val dialog = Dialog(this)
                val dialogView = layoutInflater.inflate(R.layout.share_device_qr_dialog, null)
                val imageView = dialogView.findViewById<ImageView>(R.id.qr_code_image)

                dialogView.findViewById<View>(com.zenlero.pro.R.id.positive_btn).setOnClickListener {

                    dialog.dismiss()
                }
                dialog.setOnDismissListener {
                    // If not set, return back
                    if(dev.channels ==0) {
                        runOnUiThread { closeActivity() }
                    }
                    currentDialog = null
                }
                dialog.setContentView(dialogView)
                setDialogWidth(this, dialog, 320.0f)
                val window = dialog.window
                window?.let {
                    val screenSize = WindowManager.LayoutParams().apply { copyFrom(it.attributes) }
                    val size = Point()
                    // size.x is passed as both width and height, so the QR image is a square as
                    // wide as the display.
                    it.windowManager.defaultDisplay.getSize(size)

                    // For IP, a mediaPort of 0 leaves out the ":port" suffix. Unknown connection
                    // types give an empty address.
                    val ipAddrAndPort = when(dev.connectionType) {
                        ConnectionType.IP.type -> if(dev.mediaPort != 0) "${dev.addressIP}:${dev.mediaPort}" else dev.addressIP
                        ConnectionType.MAC.type -> dev.addressMAC
                        ConnectionType.ID.type -> dev.addressID
                        else -> ""
                    }
                    // The payload is login, password and address, joined by ';' in that order.
                    val qrString = "${dev.login};${dev.password};$ipAddrAndPort"

                    val creator = QRCodeCreator()
                    val bitmap = creator.createBitmap(this, qrString, size.x, size.x)
                    // If createBitmap returns null, the dialog still opens with an empty image.
                    bitmap?.let {
                        imageView.setImageBitmap(it)
                    }
                }
                dialog.show()
                currentDialog = dialog
            }
        }
    }

    private fun showPopupMenu(v: View) {
        // Each call builds a new menu, so every visibility and checked state below is recomputed
        // from the current item.
        popupMenu = PopupMenu(ContextThemeWrapper(this, R.style.ZenleroMenuPopup), v)
        popupMenu!!.inflate(R.menu.video_stream_menu)
        // The share item is hidden for these SDK types, for Tuya items, and for a non-device item
        // with no selected cell.
        val isHHDevice = (currentItem is DeviceItem &&
                (arrayOf(SdkType.VIRTUAL.type, SdkType.HH.type, SdkType.DAHUA.type, SdkType.IMOU.type).contains((currentItem as DeviceItem).sdkType)))
        if((findViewById<SplitterLayout>(R.id.splitter).selectedChild == -1 && currentItem !is DeviceItem) ||
                isHHDevice ||
                currentItem is TuyaDeviceItem)
        {
            popupMenu?.menu?.findItem(R.id.share_device)?.let {
                it.isVisible = false
            }
        }
        popupMenu?.menu?.findItem(R.id.advanced_settings)?.let {
            it.isVisible = currentItem is DeviceItem
        }
        popupMenu?.menu?.findItem(R.id.add_to_cloud)?.let {
            // This is offered only for MAC-connected local devices that are not already cloud
            // devices.
            it.isVisible = currentItem !is CloudDeviceItem && (currentItem is DeviceItem) && ((currentItem as DeviceItem).connectionType == ConnectionType.MAC.type)
        }
        popupMenu?.menu?.findItem(R.id.alarms)?.let {
            // The selected cell index is used as the index into cameras, and the item shows only
            // in landscape mode.
            it.isVisible = if(findViewById<SplitterLayout>(R.id.splitter).selectedChild >= 0 && currentItem is CloudDeviceItem) {
                val dev = (currentItem as CloudDeviceItem).cameras?.get(findViewById<SplitterLayout>(R.id.splitter).selectedChild)
                dev?.camera_has_cloud_snapshots == true && isLandscapeMode
            } else
                false
        }
        popupMenu?.setOnMenuItemClickListener {
                item: MenuItem ->
                when(item.itemId) {
                    R.id.close_all -> {
                        closeAllConnections(true)
                        true
                    }
                    R.id.close_current -> {
                        closeConnection(currentFragment.selectedChild)
                        true
                    }
                    R.id.close_others -> {
                        closeAllConnections(false)
                        true
                    }
                    R.id.display_fisheye_mode -> {
                        // The checked state is flipped here and then saved to the settings.
                        val checked = item.isChecked
                        item.isChecked = !checked

                        val settings = AppSettings.getInstance(this)
                        settings.fisheyeMode = item.isChecked

                        val textureView = findViewById<SplitterLayout>(R.id.splitter)
                        this.changeSurfaceSize(getCurrentContainerSize(textureView.selectedChild))

                        unmapFish()

                        showFishEyeMenuIfNeed()

                        true
                    }
                    R.id.share_device -> {
                        shareDevice()
                        true
                    }
                    R.id.advanced_settings -> {
                        sendMessage("AdvancedSettings")
                        true
                    }
                    R.id.copy_stream -> {
                        copyStreamToDevice(currentFragment.selectedChild)
                        true
                    }
                    R.id.add_to_cloud -> {
                        addCurrentDeviceToCloud{
                            val splitter = findViewById<SplitterLayout>(R.id.splitter)
                            // With no cell selected, the tree-add message is sent with the root
                            // item as current.
                            if(splitter.selectedChild == -1)
                                currentItem = rootItem
                            sendMessage("$ZENLERO_TREE_ADD")
                        }
                        true
                    }
                    R.id.alarms -> {
                        sendMessage("Alarms")
                        true
                    }
                    else -> {
                        false
                    }
                }
            }
        // The fisheye check mark is taken from the settings because the menu is rebuilt on every
        // call.
        popupMenu?.menu?.findItem(R.id.display_fisheye_mode)?.let {
            it.isChecked = AppSettings.getInstance(this).fisheyeMode
        }
        showFishEyeMenuIfNeed()

        popupMenu?.setOnDismissListener { menu ->
            // respond to popup being dismissed
            fullscreen()
        }
        popupMenu?.show()
    }

    companion object {
    }

}
