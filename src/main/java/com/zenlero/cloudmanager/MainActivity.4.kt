package com.zenlero.cloudmanager

import android.content.Intent
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.RelativeLayout
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.floatingactionbutton.FloatingActionButton
import androidx.drawerlayout.widget.DrawerLayout
import com.zenlero.cloudapi.CloudApiManager
import com.zenlero.cloudapi.json.GetDeviceListDirContentRequest
import com.zenlero.cloudapi.json.GetUserDeviceListDirContentResponse
import com.zenlero.cloudmanager.adapters.BottomMenuAdapter
import com.zenlero.cloudmanager.devicetree.CloudDeviceItem
import com.zenlero.cloudmanager.devicetree.DeviceListAdapterListener
import com.zenlero.cloudmanager.devicetree.TreeItem
import com.zenlero.cloudmanager.devicetree.TuyaDeviceItem
import com.zenlero.cloudmanager.devicetree.buildLocalTree
import com.zenlero.cloudmanager.utils.AppSettings
import com.zenlero.cloudmanager.utils.TuyaManager
import com.zenlero.cloudmanager.utils.animationEndToStart
import com.zenlero.cloudmanager.utils.animationEndToStartExit
import com.zenlero.cloudmanager.utils.animationStartToEnd
import com.zenlero.cloudmanager.utils.animationStartToEndExit
import com.zenlero.cloudmanager.utils.macLongToStr
import java.io.Serializable

class MainActivity : SwipeRightActivity() {

    var devicesFragment: DevicesFragment? = null
    private var settingsFragment: SettingsFragment? = null

    var currentItem: TreeItem? = null
    var devicesTree: TreeItem? = null

    lateinit var bottomMenuAdapter: BottomMenuAdapter
    lateinit var fabMenuList: List<BottomMenuAdapter.MenuItem>
    lateinit var bottomSheetDialog: BottomSheetDialog
    var bottomMenuCurrentItem: RelativeLayout? = null

    var mDeviceListAdapterListener: DeviceListAdapterListener = mLocalListAdapterListener

    private var notificationDeviceHWID: Long? = null
    private var notificationTuyaDeviceID: String? = null

    fun chooseFolder(item: TreeItem, anim: Boolean) {
        devicesFragment = DevicesFragment()
        devicesFragment?.initDevices(this, item)
        supportFragmentManager.beginTransaction()
            .apply {
                if (anim) {
                    setCustomAnimations(animationStartToEnd, animationStartToEndExit)
                }
                replace(com.zenlero.pro.R.id.content_block, devicesFragment!!)
                // Lets the replacement run even after the state is saved, such as when called from
                // a network callback, at the cost of the transaction not being restored.
                commitAllowingStateLoss()
            }
        findViewById<DrawerLayout>(R.id.drawer).closeDrawer(Gravity.START)
        findViewById<FloatingActionButton>(R.id.fab).show()
        // The listener is set again on every navigation; the menu's enabled states are refreshed
        // before each showing.
        findViewById<FloatingActionButton>(R.id.fab)
            .setOnClickListener {
                checkEnabledStateOfMenuItems()
                bottomMenuAdapter.setList(fabMenuList)
                bottomMenuCurrentItem?.visibility = View.GONE
                bottomSheetDialog.show()
            }
        checkIconState()
        devicesFragment?.setDeviceListAdapterListener(mDeviceListAdapterListener)
        supportActionBar?.apply {
            title = run {
                val settings = AppSettings.getInstance(this@MainActivity)
                // At the root, the title is the account name, or the default title when no account
                // is set.
                if (devicesFragment!!.isRoot()) {
                    if (settings.currentAccount.isEmpty()) {
                        getString(R.string.common_menu_my_devices)
                    } else {
                        settings.currentAccount
                    }
                } else {
                    item.name
                }
            }
        }
    }

    /**
     * Returns true when there is nothing to go back to within the device list, false after moving
     * up a level.
     */
    fun backFolder(): Boolean {
        AppSettings.getInstance(this).apply {
            // A visible settings fragment handles back first; a null result counts as true.
            if (settingsFragment != null && settingsFragment!!.isVisible) {
                return settingsFragment?.back() ?: true
            }
            // The cloud path is taken only when cloud is enabled and an account is selected.
            return if (cloudEnabled && currentAccount.isNotEmpty()) {
                backFolderCloud()
            } else {
                backFolderLocal()
            }
        }
    }

    fun backFolderLocal(): Boolean {
        if (devicesFragment != null && devicesFragment!!.isVisible) {
            val fragment = DevicesFragment()
            // Read before the fragment is replaced: the result is whether the old list was at the
            // root, and it is returned even when no parent exists.
            val current = devicesFragment!!.isRoot()
            val parentItem = devicesFragment?.currentItem?.parent
            if (parentItem != null) {
                fragment.initDevices(this, parentItem)
                devicesFragment = fragment
                supportFragmentManager.beginTransaction()
                    .apply {
                        setCustomAnimations(animationEndToStart, animationEndToStartExit)
                        replace(com.zenlero.pro.R.id.content_block, devicesFragment!!)
                        commitAllowingStateLoss()
                    }
                findViewById<DrawerLayout>(R.id.drawer).closeDrawer(Gravity.START)
                findViewById<FloatingActionButton>(R.id.fab).show()
                findViewById<FloatingActionButton>(R.id.fab).setOnClickListener {
                    checkEnabledStateOfMenuItems()
                    bottomMenuAdapter.setList(fabMenuList)
                    bottomMenuCurrentItem?.visibility = View.GONE
                    bottomSheetDialog.show()
                }
                checkIconState()
                devicesFragment?.setDeviceListAdapterListener(mDeviceListAdapterListener)
                supportActionBar?.apply {
                    title = run {
                        // Unlike chooseFolder, the local root title never shows the account name.
                        if (devicesFragment!!.isRoot()) {
                            getString(R.string.common_menu_my_devices)
                        } else {
                            parentItem.name
                        }
                    }
                }
            }

            return current
        }
        // No visible device list counts as already at the root.
        return true
    }

    fun initTreeState() {
        // Notification IDs are used once: they are cleared after one lookup even when no device
        // matches. Only direct children of devicesTree are searched.
        if (notificationDeviceHWID != null) {
            // The hardware ID is compared in its string MAC form, as produced by macLongToStr.
            val mac = macLongToStr(notificationDeviceHWID!!)
            val child = devicesTree?.children?.firstOrNull { it is CloudDeviceItem && it.addressMAC == mac }
            if (child != null) {
                val intent = Intent(this, VideoStreamActivity::class.java)
                intent.putExtra("device", child as Serializable)
                intent.putExtra("current_folder_name", devicesFragment?.currentItem as Serializable?)
                startActivityForResult(intent, 1)
            }
            notificationDeviceHWID = null
        }
        if (notificationTuyaDeviceID != null) {
            val child = devicesTree?.children?.firstOrNull { it is TuyaDeviceItem && it.tuyaId == notificationTuyaDeviceID }
            if (child != null) {
                val intent = Intent(this, VideoStreamActivity::class.java)
                intent.putExtra("device", child as Serializable)
                intent.putExtra("current_folder_name", devicesFragment?.currentItem as Serializable?)
                startActivityForResult(intent, 1)
            }
            notificationTuyaDeviceID = null
        }
    }

    fun chooseFolderCloud(cloudID: Long, anim: Boolean = true) {
        val accountName = AppSettings.getInstance(this).currentAccount
        val rootCloudFolderID = AppSettings.getInstance(this).getRootId(accountName)
        // False when no root ID is stored for the account, so the Tuya merge then treats the
        // folder as a subfolder.
        val isRootFolder = rootCloudFolderID != null && rootCloudFolderID == cloudID
        CloudApiManager.getInstance(this).apply {
            Log.e("SPEED_TEST", "Before getUserDeviceListDirContent")
            // execute() blocks until the response arrives, so every view change below is posted
            // with runOnUiThread and the work is expected to run off the main thread.
            val response = zenleroAPI.getUserDeviceListDirContent(GetDeviceListDirContentRequest(cloudID)).execute()
            if (response.isSuccessful) {
                val result: GetUserDeviceListDirContentResponse? = response.body()
                if (result != null && result.error_code == 0) {
                    devicesTree = buildLocalTree(result)
                    if (AppSettings.getInstance(this@MainActivity).tuyaEnabled) {
                        TuyaManager(this@MainActivity).apply {
                            // The listener is set before mergeTreeWithTuya starts, so the finish
                            // callback is not missed; the tree is shown whatever the success flag
                            // is.
                            onFinished = object : TuyaManager.OnFinishedListener {
                                override fun finished(success: Boolean) {
                                    runOnUiThread {
                                        stopLoadingAnimation()
                                        chooseFolder(devicesTree!!, anim)
                                        // Runs after chooseFolder so that "current_folder_name" is
                                        // taken from the new fragment's currentItem.
                                        initTreeState()
                                    }
                                }
                            }
                        }.mergeTreeWithTuya(devicesTree!!, result.cameras_group_id, isRootFolder)

                    } else {
                        runOnUiThread {
                            stopLoadingAnimation()
                            chooseFolder(devicesTree!!, anim)
                            initTreeState()
                        }
                    }
                } else {
                    // A null body is reported with code -1, the same code used for an HTTP
                    // failure.
                    runOnUiThread { showErrorFragment(result?.error_code ?: -1, accountName) }
                }
            } else {
                runOnUiThread { showErrorFragment(-1, accountName) }
            }
        }
    }
}
