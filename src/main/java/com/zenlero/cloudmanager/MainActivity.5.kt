package com.zenlero.cloudmanager

import android.content.Intent
import android.content.pm.PackageManager
import android.view.Gravity
import android.view.View
import android.widget.RelativeLayout
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.zenlero.cloudapi.CloudApiManager
import com.zenlero.cloudapi.json.GetDeviceListDirContentRequest
import com.zenlero.cloudapi.json.GetUserDeviceListDirContentResponse
import com.zenlero.cloudmanager.adapters.BottomMenuAdapter
import com.zenlero.cloudmanager.adapters.NaviganitonMenuAdapter
import com.zenlero.cloudmanager.devicetree.DeviceListAdapterListener
import com.zenlero.cloudmanager.devicetree.TreeItem
import com.zenlero.cloudmanager.devicetree.buildLocalTree
import com.zenlero.cloudmanager.utils.AppSettings
import com.zenlero.cloudmanager.utils.NewsManager
import com.zenlero.cloudmanager.utils.TuyaManager
import com.zenlero.cloudmanager.utils.animationEndToStart
import com.zenlero.cloudmanager.utils.animationEndToStartExit
import com.zenlero.cloudmanager.utils.animationStartToEnd
import com.zenlero.cloudmanager.utils.animationStartToEndExit
import com.zenlero.cloudmanager.utils.hasPermission
import com.zenlero.cloudmanager.utils.requestPermissions
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MainActivity : SwipeRightActivity() {

    lateinit var bottomMenuAdapter: BottomMenuAdapter
    var bottomMenuCurrentItem: RelativeLayout? = null
    lateinit var bottomSheetDialog: BottomSheetDialog
    private var contactsFragment: ContactsFragment? = null
    var currentItem: TreeItem? = null
    var devicesFragment: DevicesFragment? = null
    lateinit var fabMenuList: List<BottomMenuAdapter.MenuItem>
    lateinit var naviganitonMenuAdapter: NaviganitonMenuAdapter
    private var newsFragment: NewsFragment? = null
    private var sandwichMode = true
    var mDeviceListAdapterListener: DeviceListAdapterListener = mLocalListAdapterListener

    /**
     * Opens the parent folder of the current cloud folder.
     * Returns whether the visible devices fragment was at the root.
     */
    fun backFolderCloud(): Boolean {
        devicesFragment?.let {
            if(it.isVisible) {
                val instance = AppSettings.getInstance(this)
                // Created up front but shown only after a successful response; until then the old
                // fragment stays on screen.
                val newDevFragment = DevicesFragment()
                // Captured before any request is made, so the result tells whether the fragment
                // was at the root when this was called, not after the parent has loaded.
                val ret = this.devicesFragment?.isRoot()!!

                val curAcc = instance.accounts.firstOrNull { it.login == instance.currentAccount }
                val rootID = curAcc?.rootID
                // The parent ID falls back first to the current account's rootID and then to -1.
                // For example, an item with no parentCloudID under an account whose rootID is 42
                // loads folder 42.
                val parentCloudId = this.devicesFragment?.getCurrentItem()?.parentCloudID ?: rootID ?: -1L

                // Only positive IDs are requested. At -1 or 0 nothing is loaded and the current
                // fragment stays.
                if(parentCloudId > 0) {
                    val context = this
                    val call = CloudApiManager.getInstance(context).zenleroAPI
                        .getUserDeviceListDirContent(GetDeviceListDirContentRequest(parentCloudId))
                    // Read before the request so the error screen names the account that was
                    // current when the request was sent.
                    val email = AppSettings.getInstance(context).currentAccount
                    call.enqueue(object : Callback<GetUserDeviceListDirContentResponse> {
                        override fun onResponse(
                            call: Call<GetUserDeviceListDirContentResponse>,
                            responseUser: Response<GetUserDeviceListDirContentResponse>
                        ) {
                            val tuyaManager = TuyaManager(this@MainActivity)
                            val validatedResponseUser = responseUser.body()
                            runOnUiThread {
                                // Success needs both a body and error_code 0. Anything else shows
                                // the error screen with the server's code, or -1 when there is no
                                // body.
                                if (validatedResponseUser != null && validatedResponseUser.error_code == 0) {
                                    val local = buildLocalTree(validatedResponseUser)
                                    if (AppSettings.getInstance(context).tuyaEnabled) {
                                        // The listener is registered before mergeTreeWithTuya is
                                        // called, so the merge's completion reaches it.
                                        tuyaManager.setOnFinished(object : TuyaManager.OnFinishedListener {
                                            override fun onFinished() {
                                                // The fragment transaction and the title change are
                                                // posted to the UI thread, whichever thread
                                                // onFinished is called on.
                                                runOnUiThread {
                                                    // local is handed to the fragment only after the
                                                    // Tuya merge has finished.
                                                    newDevFragment.initDevices(context, local)
                                                    devicesFragment = newDevFragment
                                                    val transaction = supportFragmentManager.beginTransaction()
                                                    // End-to-start animations mark moving back up the
                                                    // tree; setDevicesFragment uses start-to-end
                                                    // instead.
                                                    transaction.setCustomAnimations(
                                                        animationEndToStart,
                                                        animationEndToStartExit
                                                    )
                                                    transaction.replace(com.zenlero.pro.R.id.content_block, devicesFragment!!)
                                                    // Allowing state loss lets the swap happen even when
                                                    // the response arrives after the activity state was
                                                    // saved; the swap may then be missing after a
                                                    // restore.
                                                    transaction.commitAllowingStateLoss()
                                                    checkIconState()
                                                    // Attached after the replace so the new fragment
                                                    // reports item events to the current listener.
                                                    devicesFragment?.setDeviceListAdapterListener(mDeviceListAdapterListener)
                                                    supportActionBar?.let {
                                                        // At the root the title is the account login; deeper
                                                        // down it is the folder name.
                                                        it.title =
                                                            if (devicesFragment?.isRoot() == true) instance.currentAccount else local.name
                                                    }
                                                }
                                            }
                                        })
                                        // The last argument is true only when the parent being
                                        // opened is the account's root folder.
                                        tuyaManager.mergeTreeWithTuya(
                                            local,
                                            validatedResponseUser.cameras_group_id,
                                            rootID != null && parentCloudId == rootID
                                        )
                                    } else {
                                        newDevFragment.initDevices(context, local)
                                        devicesFragment = newDevFragment
                                        val transaction = supportFragmentManager.beginTransaction()
                                        transaction.setCustomAnimations(
                                            animationEndToStart,
                                            animationEndToStartExit
                                        )
                                        transaction.replace(com.zenlero.pro.R.id.content_block, devicesFragment!!)
                                        transaction.commitAllowingStateLoss()
                                        findViewById<DrawerLayout>(R.id.drawer).closeDrawer(GravityCompat.START)
                                        findViewById<FloatingActionButton>(R.id.fab).show()
                                        // Each tap refreshes the enabled state of the menu items
                                        // and reloads the FAB list before the sheet opens, with
                                        // bottomMenuCurrentItem hidden.
                                        findViewById<FloatingActionButton>(R.id.fab).setOnClickListener {
                                            checkEnabledStateOfMenuItems()
                                            bottomMenuAdapter.setList(fabMenuList)
                                            bottomMenuCurrentItem?.visibility = View.GONE
                                            bottomSheetDialog.show()
                                        }
                                        checkIconState()
                                        devicesFragment?.setDeviceListAdapterListener(mDeviceListAdapterListener)
                                        supportActionBar?.let {
                                            it.title =
                                                if (devicesFragment?.isRoot() == true) instance.currentAccount else local.name
                                        }
                                    }
                                } else {
                                    val errorCode = validatedResponseUser?.error_code ?: -1
                                    showErrorFragment(errorCode, email)
                                }
                            }
                        }

                        override fun onFailure(call: Call<GetUserDeviceListDirContentResponse>, t: Throwable) {
                            runOnUiThread {
                                // A network failure is reported with the same -1 code as a missing
                                // body.
                                val errorCode = -1
                                showErrorFragment(errorCode, email)
                            }
                        }
                    })
                }
                // Returned straight away; the parent folder loads asynchronously and replaces the
                // fragment later, or not at all when the request fails.
                return ret
            }
        }
        // With no devices fragment, or one that is not visible, this reports true and starts no
        // request.
        return true
    }

    /**
     * Shows the number of news on the news menu item.
     */
    private fun setNewsNumber(newsNumber: Int) {
        if (newsNumber > 0) {
            // Counts above 9 are capped on the badge: 7 gives "7", 12 gives "9+".
            val str = if (newsNumber < 10) newsNumber.toString() else "9" + "+"
            naviganitonMenuAdapter.setNotification(getString(R.string.common_menu_news), true, str)
        } else {
            // Zero or a negative count hides the badge.
            naviganitonMenuAdapter.setNotification(getString(R.string.common_menu_news), false, "")
        }
    }

    /**
     * Starts the QR activity once the camera permission is granted.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // 1002 is the request code sent by startQRActivity. An empty grantResults means the
        // request was interrupted, and nothing starts then.
        if (requestCode == 1002 && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            val intent = Intent(this, AddDeviceQRActivity::class.java)
            // Request code 1 is shared with the LAN activity, so their results arrive under the
            // same code.
            startActivityForResult(intent, 1)
        }
    }

    fun startQRActivity() {
            if (hasPermission(arrayOf("android.permission.CAMERA"), this)) {

                val intent = Intent(this, AddDeviceQRActivity::class.java)
                startActivityForResult(intent, 1)

            } else {
                // When the permission is granted, onRequestPermissionsResult starts the QR
                // activity.
                requestPermissions(arrayOf("android.permission.CAMERA"), this, 1002)
            }
        }

    fun startLANActivity() {
        val intent = Intent(this, AddDeviceLANActivity::class.java)
        startActivityForResult(intent, 1)
    }


    /**
     * Replaces the content with a new, empty devices fragment.
     */
    fun removeFragment() {
        runOnUiThread {
            val transaction = supportFragmentManager.beginTransaction()
            // The new fragment gets no devices and no adapter listener, and the FAB is hidden
            // until a devices fragment is set again.
            devicesFragment = DevicesFragment()
            transaction.replace(com.zenlero.pro.R.id.content_block, devicesFragment!!)
            transaction.commitAllowingStateLoss()
            findViewById<DrawerLayout>(R.id.drawer).closeDrawer(GravityCompat.START)
            findViewById<FloatingActionButton>(R.id.fab).hide()
            checkIconState()
        }
    }

    fun setDevicesFragment(anim: Boolean = true) {
        runOnUiThread {
            // Does nothing while no devices fragment exists.
            if (devicesFragment == null) {
                return@runOnUiThread
            }
            val transaction = supportFragmentManager.beginTransaction()
            // Pass anim = false to swap the fragment without a transition.
            if (anim) {
                transaction.setCustomAnimations(animationStartToEnd, animationStartToEndExit)
            }
            transaction.replace(com.zenlero.pro.R.id.content_block, devicesFragment!!)
            transaction.commitAllowingStateLoss()
            findViewById<DrawerLayout>(R.id.drawer).closeDrawer(GravityCompat.START)
            findViewById<FloatingActionButton>(R.id.fab).show()
            findViewById<FloatingActionButton>(R.id.fab).setOnClickListener {
                checkEnabledStateOfMenuItems()
                bottomMenuAdapter.setList(fabMenuList)
                bottomMenuCurrentItem?.visibility = View.GONE
                bottomSheetDialog.show()
            }
            checkIconState()
            devicesFragment?.setDeviceListAdapterListener(mDeviceListAdapterListener)
            supportActionBar?.let { it ->
                val instance = AppSettings.getInstance(this)
                // The title shows "my devices" when the cloud is disabled or no account is set;
                // otherwise it shows the account login.
                if (!instance.cloudEnabled) {
                    it.title = getString(R.string.common_menu_my_devices)
                } else {
                    if (instance.currentAccount.isEmpty()) {
                        it.title = getString(R.string.common_menu_my_devices)
                    } else {
                        it.title = instance.currentAccount
                    }
                }
            }
        }
    }

    fun setContactsFragment() {
        runOnUiThread {
            if (contactsFragment == null) {
                return@runOnUiThread
            }
            sandwichMode = true
            val transaction = supportFragmentManager.beginTransaction()
            transaction.setCustomAnimations(animationStartToEnd, animationStartToEndExit)
            transaction.replace(com.zenlero.pro.R.id.content_block, contactsFragment!!)
            transaction.commitAllowingStateLoss()
            findViewById<DrawerLayout>(R.id.drawer).closeDrawer(GravityCompat.START)
            findViewById<FloatingActionButton>(R.id.fab).hide()
            supportActionBar?.setTitle(R.string.common_menu_contacts)
        }
    }

    fun setNewsFragment() {
        runOnUiThread {
            if (newsFragment == null) {
                return@runOnUiThread
            }
            sandwichMode = true
            val transaction = supportFragmentManager.beginTransaction()
            transaction.setCustomAnimations(animationStartToEnd, animationStartToEndExit)
            transaction.replace(com.zenlero.pro.R.id.content_block, newsFragment!!)
            transaction.commitAllowingStateLoss()
            findViewById<DrawerLayout>(R.id.drawer).closeDrawer(GravityCompat.START)
            findViewById<FloatingActionButton>(R.id.fab).hide()
            // Opening news records the date with NewsManager and switches the menu icon to the
            // no-news drawable.
            NewsManager.getInstance(this).saveLastDate()
            supportActionBar?.let {
                it.setTitle(R.string.common_menu_news)
                it.setHomeAsUpIndicator(R.drawable.menu_no_news)
            }
        }
    }

    fun setSettingsFragment() {
        runOnUiThread {
            if (settingsFragment == null) {
                return@runOnUiThread
            }
            sandwichMode = true
            val transaction = supportFragmentManager.beginTransaction()
            transaction.setCustomAnimations(animationStartToEnd, animationStartToEndExit)
            val settingsFrag = settingsFragment!!
            settingsFrag.setSettingsActionListener(object : SettingsActionListener {

                override fun onLogoutClicked(item: TreeItem?) {
                }

                override fun onAcceptEULA() {
                }

                override fun onAcceptOSS() {
                    // Case-insensitive comparison, so the flavor and build type casing does not
                    // matter. Production release builds and the prodach build type ask before
                    // quitting; every other build restarts in place.
                    if ((BuildConfig.FLAVOR.lowercase() == BuildConfig.FLAVOR_PROD &&
                        BuildConfig.BUILD_TYPE.lowercase() == BuildConfig.BUILD_TYPE_RELEASE)
                        || (BuildConfig.BUILD_TYPE.lowercase() == BuildConfig.BUILD_TYPE_PRODACH)
                    ) {
                        val dialog = MaterialAlertDialogBuilder(this@MainActivity)
                            .setMessage(getString(R.string.common_quit_app_text))
                            .setPositiveButton(R.string.common_quit_app_button) { dialog, _ -> finishAndRemoveTask() }
                            .setNegativeButton(android.R.string.cancel, null)
                            .create()
                        // The dialog sits at the bottom of the screen with a rounded white
                        // background.
                        dialog.window?.setGravity(Gravity.BOTTOM)
                        dialog.window?.decorView?.setBackgroundResource(R.drawable.alert_dialog_bottom_corners_white_bg)
                        dialog.show()
                    } else {
                        restartOnlyMe()
                    }
                }

                override fun onUpdateClicked() {
                    // The observer is attached before the check starts, so the check's result
                    // reaches it.
                    viewModel.checkUpdateAction.observe(this@MainActivity, updateObserver)
                    applicationContext.startUpdateCheck(buildInfo, false)
                }

                override fun onItemDownloadClicked(item: TreeItem?) {
                    startDownloadItem(item)
                }

                override fun onQualityClicked(changed: Boolean) {
                    // Quality changes are applied only when something changed, the filter
                    // categories are loaded and a download image view exists.
                    if (changed)
                        RegFilterManager.getInstance(this@MainActivity).allCategories?.let {
                            downloadActiveImageView?.let {
                                onQualityChanged(this@MainActivity, it)
                            }
                        }
                }
            })
            transaction.replace(com.zenlero.pro.R.id.content_block, settingsFrag)
            transaction.commitAllowingStateLoss()
            findViewById<DrawerLayout>(R.id.drawer).closeDrawer(GravityCompat.START)
            findViewById<FloatingActionButton>(R.id.fab).hide()
            supportActionBar?.setTitle(R.string.common_menu_settings)
        }
    }

}
