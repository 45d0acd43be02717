package com.zenlero.cloudmanager

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.util.Log
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View

import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.navigation.NavigationView
import com.zenlero.cloudmanager.adapters.NaviganitonMenuAdapter
import com.zenlero.cloudmanager.devicetree.DeviceListAdapterListener
import com.zenlero.cloudmanager.devicetree.TreeItem
import com.zenlero.cloudmanager.utils.AppSettings
import com.zenlero.cloudmanager.utils.ContactsHtmlUpdater
import com.zenlero.cloudmanager.utils.NewsManager
import com.zenlero.cloudmanager.utils.OldDMImporter
import com.zenlero.cloudmanager.utils.RateAppRequester
import com.zenlero.cloudmanager.utils.TuyaManager

import java.io.Serializable

import org.jetbrains.anko.doAsync

class MainActivity : SwipeRightActivity() {
    // MainActivity contains, manage and delegate work with all fragments and
    // other objects.
    // MainActivity:
    //  - contain instances of the main top-level fragments such as DevicesFragment,
    //  SettingsFragment and other and manage navigation between them
    //  - gather and process data from the Add device modules such as AddCloudDeviceActivity
    //  - control the device menu and work with the cloud

    val TAG = MainActivity::class.qualifiedName
    lateinit var naviganitonMenuAdapter: NaviganitonMenuAdapter

    var devicesFragment: DevicesFragment? = null
    private var settingsFragment: SettingsFragment? = null

    private fun handleDialogKey(activity: MainActivity, di: DialogInterface, i: Int, event: KeyEvent?): Boolean {
        // A null event is reported as handled. Back and D-pad left hide the sheet, and the key is
        // still passed to the dialog.
        if (event!=null) {
            var result: Boolean

            Log.e(activity.TAG, "CODE ${event!!.keyCode}")
            when (event.keyCode) {
                KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_DPAD_LEFT -> activity.bottomSheetDialog.hide()
            }

            result = activity.bottomSheetDialog.onKeyDown(i, event)
            return result
        }

        return true
    }

    private fun handleNavigationKey(
        activity: MainActivity,
        view: View,
        i: Int,
        event: KeyEvent?
    ):Boolean {
        // Only up and down move focus, but every key is reported as handled.
        when (event?.keyCode) {
            KeyEvent.KEYCODE_DPAD_UP -> {
                activity.findViewById<NavigationView>(R.id.navigationView).requestFocus(View.FOCUS_UP)
            }
            KeyEvent.KEYCODE_DPAD_DOWN -> {
                activity.findViewById<NavigationView>(R.id.navigationView).requestFocus(View.FOCUS_DOWN)
            }
        }

        return true
    }

    lateinit var bottomSheetDialog: BottomSheetDialog

    fun checkAndShowNews() {
        val name = getString(R.string.common_menu_news)
        naviganitonMenuAdapter.setVisible(name, AppSettings.getInstance(this).newsEnabled)
    }

    fun checkAndShowContacts() {
        val name = getString(R.string.common_menu_contacts)
        // Contacts are listed only when stored contacts HTML is non-empty.
        naviganitonMenuAdapter.setVisible(name, AppSettings.getInstance(this).currentContactsHTML.count()>0)
    }
    override fun onStart() {

        Log.e(TAG, "Updated contacts")
        // Contacts are refreshed before super.onStart() whenever the settings report them as
        // stale.
        if (AppSettings.getInstance(this).needUpdateContacts()) {
            Log.e(TAG, "Updated contacts2")
            object : ContactsHtmlUpdater(this) {}.updateContacts()
        }

        super.onStart()
    }

    /**
     * Re-adding devicesFragment rebuilds its view for the new configuration; the removal is
     * committed synchronously so it has finished before the same instance is added again. Any open
     * dialog is dismissed and forgotten rather than carried into the new layout.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
            super.onConfigurationChanged(newConfig)

            if (devicesFragment!=null) {
                if (devicesFragment!!.isVisible) {
                    val sfm = supportFragmentManager
                    var ft = sfm.beginTransaction()
                    ft.remove(devicesFragment!!)
                    ft.commitNowAllowingStateLoss()

                    ft = sfm.beginTransaction()
                    ft.add(com.zenlero.pro.R.id.content_block, devicesFragment!!)
                    ft.commitAllowingStateLoss()
                }
            }

            if (currentDialog!=null) {
                currentDialog!!.dismiss()
                currentDialog = null
            }
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        menu?.findItem(R.id.nav_contacts)?.isVisible = AppSettings.getInstance(this!!).contactsPartnerID.count()>0
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == android.R.id.home) {
            // sandwichMode, set by checkIconState, decides whether home opens the drawer or goes
            // up one folder.
            if (sandwichEnabled) {
                if (sandwichMode) {
                    openDrawer()
                } else {
                    backFolder()
                }
            }
        } else {
            return super.onOptionsItemSelected(item)
        }
        return true
    }

    private var sandwichMode: Boolean = true
    private var sandwichEnabled: Boolean = true

    var notificationFolderID: Long? = null
    var devicesTree: TreeItem? = null

    private val mCloudListAdapterListener: DeviceListAdapterListener = CloudListAdapterListener(this)

    var mDeviceListAdapterListener: DeviceListAdapterListener = mLocalListAdapterListener

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The mode is taken from which listener is active: cloud when the active listener is the
        // cloud one, local otherwise. The result codes below come from the activities this one
        // starts.
        val cloudMode: Boolean = mCloudListAdapterListener == mDeviceListAdapterListener

        when (resultCode) {
            // After codes 1 and 27 the cached Tuya home is dropped, then cloud mode logs in again
            // in the background and local mode only refreshes the list. An account change also
            // rebuilds the menu first.
            1, 27 -> {
                TuyaManager(this).resetHomeBean()

                runOnUiThread {
                    if (data!=null) {
                        if (data.hasExtra("change_account_intent_name")) {
                            initNavigationMenu()
                            naviganitonMenuAdapter?.selectChild(AppSettings.getInstance(this).currentAccount)

                            doAsync { loginAccount(AppSettings.getInstance(this@MainActivity).currentAccount) }
                        } else {
                            if (cloudMode) {
                                doAsync {
                                    loginAccount(AppSettings.getInstance(this@MainActivity).currentAccount)
                                }
                            } else {
                                devicesFragment?.refresh()
                            }
                        }
                    } else {
                        if (cloudMode) {
                            doAsync {
                                loginAccount(AppSettings.getInstance(this@MainActivity).currentAccount)
                            }
                        } else {
                            devicesFragment?.refresh()
                        }
                    }
                }
            }

            // LAN add: the target activity depends on the mode, and the chosen device MAC and
            // current folder are forwarded. Its result returns here with request code 1.
            6 -> {
                // LAN
                val intent = Intent(this, if (cloudMode) AddCloudDeviceActivity::class.java else AddDeviceActivity::class.java)
                intent?.putExtra("lan_mode_intent_name", true)
                intent?.putExtra("mac_intent_name", data?.getStringExtra("mac_intent_name"))

                intent?.putExtra("current_folder_name", devicesFragment?.currentItem as Serializable?)
                startActivityForResult(intent!!, 1)
            }
            5 -> {
                // QR
                startQRActivity()
            }
            // QR add: login, password and MAC read from the scan result are forwarded to the add
            // screen for the current mode.
            2 -> {
                val intent = Intent(this, if (cloudMode) AddCloudDeviceActivity::class.java else AddDeviceActivity::class.java)
                intent?.putExtra("qr_mode_intent_name", true)
                intent?.putExtra("login_intent_name", data?.getStringExtra("login_intent_name"))
                intent?.putExtra("password_intent_name", data?.getStringExtra("password_intent_name"))
                intent?.putExtra("mac_intent_name", data?.getStringExtra("mac_intent_name"))

                intent?.putExtra("current_folder_name", devicesFragment?.currentItem as Serializable?)
                startActivityForResult(intent!!, 1)
            }
            7 -> {
                startLANActivity()
            }

            8 -> {
                RateAppRequester(this).requestIfNeeded()
            }

            // The returned email becomes the current account and is saved before the background
            // login. The prepared add-to-cloud intent is handed to loginAccount with no root
            // folder.
            15 -> {
                if (data!=null) {
                    val settings = AppSettings.getInstance(this)
                    settings?.currentAccount = data?.getStringExtra("user_email_intent_name").orEmpty()
                    settings?.save()
                    naviganitonMenuAdapter?.selectChild(AppSettings.getInstance(this).currentAccount)

                    data.doAsync {
                        val intent = Intent(this@MainActivity, AddCloudDeviceActivity::class.java)
                        intent.putExtra("add_to_cloud_mode_intent_name", true)
                        intent.putExtra("login_intent_name", data?.getStringExtra("login_intent_name"))
                        intent.putExtra("password_intent_name", data?.getStringExtra("password_intent_name"))
                        intent.putExtra("mac_intent_name", data?.getStringExtra("mac_intent_name"))

                        loginAccount(AppSettings.getInstance(this@MainActivity)?.currentAccount, null, intent)
                    }
                }
            }


            16 -> {
                runOnUiThread {
                    naviganitonMenuAdapter?.selectChild(AppSettings.getInstance(this).cloudName)
                    addAccountFragment()
                }
            }

            // Codes 26 and 9 rebuild the menu, select the current account and log it in again off
            // the UI thread.
            26, 9 -> {
                initNavigationMenu()
                naviganitonMenuAdapter?.selectChild(AppSettings.getInstance(this).currentAccount)
                doAsync(){
                    loginAccount(AppSettings.getInstance(this@MainActivity).currentAccount)
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onBackPressed() {

        // An open drawer takes the back press and nothing else happens.
        if (findViewById<DrawerLayout>(R.id.drawer).isDrawerOpen(GravityCompat.START)) {
            findViewById<DrawerLayout>(R.id.drawer).closeDrawer(GravityCompat.START)
            return
        }
        // When backFolder() returns true, back leaves the activity only if the device list is
        // already shown; otherwise the device list is brought back and "My devices" is selected.
        if (backFolder()) {
            if (devicesFragment!=null) {
                if (devicesFragment!!.isVisible) {
                    super.onBackPressed()
                    return
                }
            }
            var name = getString(R.string.common_menu_my_devices)
            naviganitonMenuAdapter?.selectChild(name)

            setDevicesFragment()
        }
    }

    fun initDevices(rootCloudFolder: Long? = null) {
        notificationFolderID = null

        val appSettings = AppSettings.getInstance(this)

        // Cloud login needs both the cloud option and a non-empty current account; otherwise the
        // local listener is used.
        if (appSettings.cloudEnabled && appSettings.currentAccount.count()>0) {
            loginAccount(appSettings.currentAccount, rootCloudFolder)
        } else {
            mDeviceListAdapterListener = mLocalListAdapterListener

            // The old database is imported only while isImportred is unset. An import failure is
            // logged and not rethrown, so the device tree still opens.
            if (!appSettings.isImportred) {
                try {
                    val importer = OldDMImporter(this)
                    importer.import()
                } catch (ex: Exception) {
                    Log.e(TAG, ex.toString())
                }

                Log.e(TAG, "OLD DATABASE IMPORTED")
            }

            devicesTree = AppSettings.getInstance(this).deviceTree
            // Open the root of the device tree
            runOnUiThread {
                chooseFolder(devicesTree!!, false)
            }
        }
    }


    private var currentDialog: Dialog? = null


    fun checkIconState() {
        var newsNumber: Int = 0
        var icon: Int
        // While a nested settings page is open, or the device list is below its root, the toolbar
        // shows a back arrow and the drawer is locked closed. At top level it shows the news-state
        // icon and the drawer can be opened.
        if (settingsFragment != null && settingsFragment!!.isVisible) {
            val fragments = settingsFragment?.fragments
            if (fragments != null && !fragments.empty()) {
                icon = R.drawable.toolbar_back_icon
                sandwichMode = false
            } else {
                newsNumber = NewsManager.getInstance(this).unreadNewsCount
                setNewsNumber(newsNumber)

                icon = R.drawable.toolbar_back_icon
                if (newsNumber > 0) {
                    icon = R.drawable.menu_news
                } else {
                    icon = R.drawable.menu_no_news
                }

                sandwichMode = true
            }
        } else if (devicesFragment == null || devicesFragment!!.isRoot()) {
            newsNumber = NewsManager.getInstance(this).unreadNewsCount
            setNewsNumber(newsNumber)

            icon = R.drawable.toolbar_back_icon
            if (newsNumber > 0) {
                icon = R.drawable.menu_news
            } else {
                icon = R.drawable.menu_no_news
            }

            sandwichMode = true
        } else {
            icon = R.drawable.toolbar_back_icon
            sandwichMode = false
        }

        supportActionBar?.setHomeAsUpIndicator(icon)

        if (sandwichMode) {
            findViewById<DrawerLayout>(R.id.drawer).setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
        } else {
            findViewById<DrawerLayout>(R.id.drawer).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        }
    }
}
