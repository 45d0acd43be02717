/*
 * Hosts the app's top-level screens by swapping fragments in the content_block container: devices,
 * settings, news, contacts, login, account management and cloud error pages. Device browsing runs
 * in local or cloud mode, chosen by which listener sits in mDeviceListAdapterListener. Local trees
 * come from AppSettings. Cloud trees are fetched through CloudApiManager, optionally merged by
 * TuyaManager, then shown by chooseFolder. For a cloud account the chain is loginAccount, then
 * procceedLoginResponse, then initCloudDir or chooseFolderCloud, then initTreeState, which opens a
 * device named by the notification extras read in onCreate. One BottomSheetDialog serves the
 * floating button menu, the add-device methods and the per-item menu, and results of launched
 * activities return through onActivityResult keyed by result code.
 */
package com.zenlero.cloudmanager

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Bundle
import android.text.format.DateUtils
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.navigation.NavigationView
import com.zenlero.cloudapi.CloudApiManager
import com.zenlero.cloudapi.json.GetDeviceListDirContentRequest
import com.zenlero.cloudapi.json.GetUserDeviceListDirContentResponse
import com.zenlero.cloudapi.json.ProbeDeviceMacAddressRequest
import com.zenlero.cloudapi.json.SecurityLoginRequest
import com.zenlero.cloudapi.json.SecurityLoginResponse
import com.zenlero.cloudapi.utils.CloudError
import com.zenlero.cloudapi.utils.getCloudError
import com.zenlero.cloudmanager.adapters.BottomMenuAdapter
import com.zenlero.cloudmanager.adapters.NaviganitonMenuAdapter
import com.zenlero.cloudmanager.devices.DeviceSettings
import com.zenlero.cloudmanager.devices.IDevice
import com.zenlero.cloudmanager.devices.SdkType
import com.zenlero.cloudmanager.devicetree.CloudDeviceItem
import com.zenlero.cloudmanager.devicetree.ConnectionType
import com.zenlero.cloudmanager.devicetree.DeviceItem
import com.zenlero.cloudmanager.devicetree.DeviceListAdapterListener
import com.zenlero.cloudmanager.devicetree.DeviceType
import com.zenlero.cloudmanager.devicetree.FolderItem
import com.zenlero.cloudmanager.devicetree.TreeItem
import com.zenlero.cloudmanager.devicetree.TuyaDeviceItem
import com.zenlero.cloudmanager.devicetree.ViewItem
import com.zenlero.cloudmanager.devicetree.buildLocalTree
import com.zenlero.cloudmanager.utils.AccountSettingsItem
import com.zenlero.cloudmanager.utils.AppSettings
import com.zenlero.cloudmanager.utils.Constants
import com.zenlero.cloudmanager.utils.ContactsHtmlUpdater
import com.zenlero.cloudmanager.utils.NewsManager
import com.zenlero.cloudmanager.utils.OldDMImporter
import com.zenlero.cloudmanager.utils.RateAppRequester
import com.zenlero.cloudmanager.utils.TuyaManager
import com.zenlero.cloudmanager.utils.animationEndToStart
import com.zenlero.cloudmanager.utils.animationEndToStartExit
import com.zenlero.cloudmanager.utils.animationStartToEnd
import com.zenlero.cloudmanager.utils.animationStartToEndExit
import com.zenlero.cloudmanager.utils.hasPermission
import com.zenlero.cloudmanager.utils.hideKeyboard
import com.zenlero.cloudmanager.utils.isTVDevice
import com.zenlero.cloudmanager.utils.macLongToStr
import com.zenlero.cloudmanager.utils.requestPermissions
import com.zenlero.cloudmanager.utils.setDialogWidth
import com.zenlero.cloudmanager.utils.startLoadingAnimation
import com.zenlero.cloudmanager.utils.stopLoadingAnimation
import java.io.IOException
import java.io.Serializable
import java.util.Calendar
import java.util.Timer
import java.util.TimerTask
import org.jetbrains.anko.doAsync
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Inherits swipe handling from SwipeRightActivity and answers it in onSwipedRight; most screen
 * switches below post their work with runOnUiThread so they can be called from background tasks.
 */
class MainActivity : SwipeRightActivity() {
    // MainActivity contains, manage and delegate work with all fragments and
    // other objects.
    // MainActivity:
    //  - contain instances of the main top-level fragments such as DevicesFragment,
    //  SettingsFragment and other and manage navigation between them
    //  - gather and process data from the Add device modules such as AddCloudDeviceActivity
    //  - control the device menu and work with the cloud
    val TAG = MainActivity::class.qualifiedName

    /**
     * When true the toolbar home button opens the drawer; when false it steps back one folder.
     * checkIconState recomputes it, and the contacts, news and settings setters force it to true.
     */
    var sandwichMode: Boolean = true

    /**
     * Cleared by startLoadingAnimationOnUi and restored by stopLoadingAnimation, so the home
     * button is ignored in onOptionsItemSelected while the loading overlay is up.
     */
    var sandwichEnabled: Boolean = true

    /**
     * Rebuilt from scratch by every initNavigationMenu call, so callers reselect the current entry
     * with selectChild after rebuilding.
     */
    lateinit var naviganitonMenuAdapter: NaviganitonMenuAdapter

    private lateinit var navigationMenuList: MutableList<NaviganitonMenuAdapter.NavigationMenuItem>

    /**
     * Built on a background thread in onCreate; setNewsFragment returns early until then.
     */
    private var newsFragment:NewsFragment? = null

    /**
     * Replaced by a fresh instance on each folder change; its currentItem is what launched
     * activities receive as "current_folder_name", and the cast yields null when no fragment
     * exists yet.
     */
    var devicesFragment:DevicesFragment? = null

    private var contactsFragment:ContactsFragment? = null

    private var settingsFragment:SettingsFragment? = null

    /**
     * Header row of the bottom sheet that can show the long-touched item's name and icon; each
     * list swap in this class sets it to GONE.
     */
    var bottomMenuCurrentItem:RelativeLayout? = null

    var bottomMenuCurrentItemName:TextView? = null

    var bottomMenuCurrentItemIcon: ImageView? = null

    private var bottom_menu:RecyclerView? = null

    lateinit var bottomMenuAdapter: BottomMenuAdapter

    /**
     * A single dialog is reused for all three menus; the menus differ only by the list handed to
     * bottomMenuAdapter.
     */
    lateinit var bottomSheetDialog: BottomSheetDialog

    /**
     * Per-item actions with ids 10 (arm) and 0 (settings); onLongTouch relabels and filters it per
     * item.
     */
    lateinit var itemMenuList: MutableList<BottomMenuAdapter.MenuItem>

    /**
     * Add-device methods with ids 5, 6, 7 and 4, swapped into the sheet when id 3 is chosen.
     */
    private lateinit var addDeviceMethodList: MutableList<BottomMenuAdapter.MenuItem>

    /**
     * Floating button menu with ids 3, 2 and 9; shown whenever the floating button of a devices
     * screen is pressed.
     */
    lateinit var fabMenuList: MutableList<BottomMenuAdapter.MenuItem>

    // Main menu item clicked
    private var mOnNavigationMenuClickedListener = NavigationMenuClickedListener(this)

    //Bottom menu in Devices
    private var mOnMenuClickedListener = object : BottomMenuAdapter.OnMenuClickedListener {
        // Dispatches a bottom-sheet choice by its uniqueID. In cloud mode the Cloud variants of
        // the add activities open, otherwise the local ones; activities launched here use request
        // code 1, so their outcome is handled in onActivityResult by result code. An id not listed
        // below only hides the sheet.
        override fun onMenuClicked(uniqueID: Int) {
            // Cloud mode is detected by the identity of the active listener, which loginAccount,
            // initDevices and setLocalDevices reassign.
            val isCloud = (mDeviceListAdapterListener == mCloudListAdapterListener)
            when (uniqueID) {
                // Item settings
                0 -> {
                    // currentItem is set only by onLongTouch, so settings and arm act on the last
                    // long-touched item and do nothing before any long touch.
                    if (currentItem != null)
                        mDeviceListAdapterListener.onEditClicked(currentItem!!)
                }
                // Add folder
                2 -> {
                    if (isCloud) {
                        val intent = Intent(this@MainActivity, AddCloudFolderActivity::class.java)
                        // The folder on screen travels as a Serializable extra; with no devices
                        // fragment the cast passes null.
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
                    // Swapping in the method list keeps the same sheet open; the return skips the
                    // hide at the end of the method.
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
                    // The Wi-Fi wizard has no separate cloud activity, so the mode travels as a
                    // boolean extra instead.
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

            // hide keeps the dialog instance alive for the next show, which every menu path
            // depends on.
            bottomSheetDialog.hide()
        }
    }

    // Device choosing
    private val mCloudListAdapterListener: CloudListAdapterListener = CloudListAdapterListener(this)

    /**
     * Handlers used for the locally stored device tree; the arm request has no action in this
     * mode.
     */
    private val mLocalListAdapterListener = object : DeviceListAdapterListener {
        override fun onArmClicked(item: TreeItem) {
        }

        // The editor is picked by runtime type: folders open EditFolderActivity, devices
        // AdvancedDeviceSettingsActivity, and any other item (views) EditViewActivity. The device
        // editor reads its item under a different extra key than the other two.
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

        // Remembers the item, fills the sheet header, relabels the settings entry, drops the arm
        // entry when unsupported and then shows the sheet with that filtered list.
        override fun onLongTouch(item: TreeItem) {
            currentItem = item
            bottomMenuCurrentItem?.visibility = View.GONE
            bottomMenuCurrentItemName?.text = currentItem?.name
            // Device icons follow deviceType, for example an IPCAM type picks camera1 and an
            // unmatched type picks unknowndevice1; only view and folder icons get the default
            // color filter.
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
            // Runs before filtering so the enabled flags (all off for a demo account) carry into
            // the filtered copy, which holds the same item objects.
            checkEnabledStateOfMenuItems()
            // The label is written into the shared itemMenuList entry, so it stays until the next
            // long touch rewrites it.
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
                    // The TuyaDeviceItem branch must stay above DeviceItem because when takes the
                    // first match and TuyaDeviceItem is also a DeviceItem, as the cast shows.
                    // TuyaDeviceItems need ALARM_SETTINGS, other devices CLOUD_ALARM_SETTINGS; a
                    // null phony device hides the entry.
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
            // Passing a filtered copy leaves itemMenuList intact, so the arm entry can reappear
            // for the next item that supports it.
            bottomMenuAdapter.setList(filtered)
            bottomSheetDialog.show()
        }

        // Folders open in place with the slide animation; devices and views open
        // VideoStreamActivity, each under its own extra key.
        override fun onTap(item: TreeItem) {

            if(item is FolderItem) {
                chooseFolder(item, true)
            }
            else if(item is DeviceItem) {
                // The MAC suggestion is offered only when settings allow it and the device uses
                // the FUN sdk over an ID connection; suggestMacConnection opens the video itself
                // in every outcome, hence the return.
                if(AppSettings.getInstance(this@MainActivity).canSuggestMacConnection()) {
                    if(item.sdkType == SdkType.FUN.type && item.connectionType == ConnectionType.ID.type) {
                        suggestMacConnection(item)
                        return
                    }
                }
                val intent = Intent(this@MainActivity, VideoStreamActivity::class.java)
               intent.putExtra("device",item as Serializable)
                intent.putExtra("current_folder_name",devicesFragment?.currentItem as Serializable?)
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
     * Starts in local mode; compared by reference elsewhere, so it must always hold one of the two
     * listener instances above.
     */
    var mDeviceListAdapterListener: DeviceListAdapterListener = mLocalListAdapterListener

    /**
     * Target of the item settings and arm actions in onMenuClicked.
     */
    var currentItem: TreeItem? = null

    /**
     * Dialog tracked so onConfigurationChanged can dismiss it; each dialog's dismiss listener
     * clears it.
     */
    var currentDialog: Dialog? = null

    /**
     * Root folder id taken from a notification launch; initDevices clears it.
     */
    var notificationFolderID: Long? = null

    /**
     * Device hardware id from a notification, kept as a long and turned into a MAC string by
     * initTreeState, which clears it after one lookup.
     */
    private var notificationDeviceHWID: Long? = null

    /**
     * Device id from a notification; it steers loginAccount and procceedLoginResponse to
     * findFolderByDevice, and initTreeState clears it.
     */
    private var notificationTuyaDeviceID: String? = null

    /**
     * Root of the tree most recently loaded from settings or built by buildLocalTree;
     * initTreeState searches its direct children.
     */
    var devicesTree: TreeItem? = null

    /**
     * Sets up the toolbar, bottom sheet, menu lists, drawer and notification state on the UI
     * thread, then picks the first screen in a background task once fragments are built.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setHomeAsUpIndicator(R.drawable.menu_no_news)
            actionBar.setTitle(R.string.common_menu_my_devices)

        }


        //create and setup bottom sheet popup window
        val inflater = this.layoutInflater
        // Inflated with no parent because the view becomes the dialog's own content.
        val bottomView =
            inflater.inflate(R.layout.main_bottom_sheet, null)
        bottomMenuCurrentItem = bottomView.findViewById(R.id.bottomMenuCurrentItem)
        bottomMenuCurrentItemName = bottomView.findViewById(R.id.bottomMenuCurrentItemName)
        bottomMenuCurrentItemIcon = bottomView.findViewById(R.id.bottomMenuCurrentItemIcon)
        bottom_menu = bottomView.findViewById(R.id.bottom_menu)
        bottomSheetDialog = BottomSheetDialog(this@MainActivity)
        // The listener returns false, so the dialog still handles the key itself after this check.
        bottomSheetDialog.setOnKeyListener { _: DialogInterface?, keyCode: Int, event: KeyEvent? ->
            if (event?.action == KeyEvent.KEYCODE_BACK && keyCode == KeyEvent.KEYCODE_BACK) {
                setResult(Activity.RESULT_OK)
                finish()
            }
            false
        }
        bottomSheetDialog.setContentView(bottomView)
        // On every show the dialog's design_bottom_sheet frame is looked up and its behavior state
        // set; the !! throws if that frame is not found.
        bottomSheetDialog.setOnShowListener(DialogInterface.OnShowListener { dialogInterface ->
            val bottomSheetDialog = dialogInterface as BottomSheetDialog

            val bottomSheet = bottomSheetDialog.findViewById<FrameLayout>(R.id.design_bottom_sheet)

            BottomSheetBehavior.from(bottomSheet!!).state =
                BottomSheetBehavior.STATE_HIDDEN
        })
        //end creation bottom sheet popup window
        itemMenuList = ArrayList<BottomMenuAdapter.MenuItem>()
        itemMenuList.add(
            BottomMenuAdapter.MenuItem(
                getString(R.string.devices_settings_alarms),
                R.drawable.arm_icon, 10
            )
        )
        itemMenuList.add(
            BottomMenuAdapter.MenuItem(getString(
                R.string.devices_device_settings),
                R.drawable.settings_icon,
                0
            )
        )
        fabMenuList = ArrayList<BottomMenuAdapter.MenuItem>()
        fabMenuList.add(
            BottomMenuAdapter.MenuItem(
                getString(R.string.devices_add_device),
                R.drawable.adddevice, 3
            )
        )
        fabMenuList.add(
            BottomMenuAdapter.MenuItem(getString(
                R.string.devices_create_folder),
                R.drawable.addfolder, 2
            )
        )
        fabMenuList.add(
            BottomMenuAdapter.MenuItem(
                getString(R.string.devices_create_view),
                R.drawable.view_solid, 9
            )
        )
        addDeviceMethodList = ArrayList<BottomMenuAdapter.MenuItem>()
        addDeviceMethodList.add(
            BottomMenuAdapter.MenuItem(
                getString(R.string.devices_add_device_scan_qr_code),
                R.drawable.scanqr, 5
            )
        )
        addDeviceMethodList.add(
            BottomMenuAdapter.MenuItem(
                getString(R.string.devices_add_device_search_in_lan),
                R.drawable.searchinlan, 6
            )
        )
        addDeviceMethodList.add(
            BottomMenuAdapter.MenuItem(
                getString(R.string.wizards_wirelessconnect_title),
                R.drawable.wirelessconnect, 7
            )
        )
        addDeviceMethodList.add(
            BottomMenuAdapter.MenuItem(
                getString(R.string.devices_add_device_add_manually),
                R.drawable.addmanually, 4
            )
        )

        // Must run before the background block below, whose UI part calls selectChild on the
        // lateinit adapter created here.
        initNavigationMenu()
        bottomSheetDialog.hide()
        val drawer = findViewById<DrawerLayout>(R.id.drawer)
        // The toggle serves only as a drawer listener; opening rotates the toolbar buttons by 180
        // degrees and closing by -180, so they return to their starting angle.
        drawer.addDrawerListener(
            object : ActionBarDrawerToggle(
                this,  /* host Activity */
                findViewById(R.id.drawer),  /* DrawerLayout object */
                R.string.common_drawer_open,  /* "open drawer" description */
                R.string.common_drawer_close /* "close drawer" description */
            ) {
                override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
                    super.onDrawerSlide(drawerView, slideOffset)
                }

                /** Called when a drawer has settled in a completely closed state.  */
                override fun onDrawerClosed(view: View) {
                    super.onDrawerClosed(view)
                    invalidateOptionsMenu() // creates call to onPrepareOptionsMenu()
                    playAnimationRotateDrawerToggleButton(-180F)
                }

                /** Called when a drawer has settled in a completely open state.  */
                override fun onDrawerOpened(drawerView: View) {
                    super.onDrawerOpened(drawerView)
                    invalidateOptionsMenu() // creates call to onPrepareOptionsMenu()
                    playAnimationRotateDrawerToggleButton(180F)
                }
            })
        val navigation = findViewById<NavigationView>(R.id.navigationView)
        // Back released while the navigation view has focus closes the drawer and consumes the
        // key.
        navigation.setOnKeyListener { _: View?, keyCode: Int, event: KeyEvent? ->
            if (event?.action == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                hideKeyboard(this)
                findViewById<DrawerLayout>(R.id.drawer).closeDrawers()
                return@setOnKeyListener true
            }
            false
        }
        // Notification extras are checked in a fixed order: "devId", then a "json" payload, then
        // the tuya extras, then "user_email_intent_name", then the FCM image field; only the first
        // match is read. A "json" payload, for example, fills the author email, folder id and
        // hardware id at once.
        if (intent != null) {
            val prefs = AppSettings.getInstance(this)
            val tuyaDevId = intent.extras?.getString("devId")
            Log.e(TAG, "DEBUG DEBUG tuyaDevId = ${tuyaDevId} ${intent.hasExtra("json")} ${intent.getStringExtra("json")} _________ ${intent.extras}")
            var alarmAuthorEmail = ""
            if (tuyaDevId != null) {
                notificationTuyaDeviceID = tuyaDevId
            } else if (intent.hasExtra("json")) {
                val jsonstr = intent.getStringExtra("json")
                val json = JSONObject(jsonstr)
                alarmAuthorEmail = json.getString("alarm_author_email")
                notificationFolderID = json.getLong("device_root_id")
                notificationDeviceHWID = json.getLong("device_hwid")
            } else {
                //for Tuya notifications
                if (intent.hasExtra("tuya_device_id_intent_name")) {
                    notificationTuyaDeviceID =
                        intent.getStringExtra("tuya_device_id_intent_name")
                    alarmAuthorEmail = intent.getStringExtra("user_email_intent_name") ?: ""
                    // A missing extra reads as 0, and any non-positive id is turned back into null
                    // so later code treats it as absent.
                    notificationFolderID = intent.getLongExtra("cloud_folder_id_intent_name", 0L)
                    if (notificationFolderID!! <= 0L) {
                        notificationFolderID = null
                    }
                }
                // for cloud notifications
                else if (intent.hasExtra("user_email_intent_name")) {
                    alarmAuthorEmail = intent.getStringExtra("user_email_intent_name") ?: ""
                    if (intent.hasExtra("cloud_folder_id_intent_name")) {
                        notificationFolderID = intent.getLongExtra("cloud_folder_id_intent_name", 0L)
                    }
                    if (intent.hasExtra("cloud_device_hwid_intent_name")) {
                        notificationDeviceHWID = intent.getLongExtra("cloud_device_hwid_intent_name", 0L)
                    }
                }
                //for FCM notifications
                else if (intent.hasExtra(Constants.FCM_CLOUD_PUSH_IMAGE_FIELD)) {
                    alarmAuthorEmail = intent.getStringExtra(Constants.FCM_CLOUD_PUSH_EMAIL_FIELD) ?: ""
                    if (intent.hasExtra(Constants.FCM_CLOUD_PUSH_ROOT_ID_FIELD)) {
                        // These FCM fields arrive as strings and are converted with toLong.
                        notificationFolderID = intent.getStringExtra(Constants.FCM_CLOUD_PUSH_ROOT_ID_FIELD)?.toLong()
                    }
                    if (intent.hasExtra(Constants.FCM_CLOUD_PUSH_HWID_FIELD)) {
                        notificationDeviceHWID = intent.getStringExtra(Constants.FCM_CLOUD_PUSH_HWID_FIELD)?.toLong()
                    }
                }
            }
            // can we switch to this account?
            if (alarmAuthorEmail.isNotEmpty()) {
                val account = prefs.accounts.find { it.login == alarmAuthorEmail }
                if (account != null) {
                    prefs.currentAccount = alarmAuthorEmail
                    prefs.save()
                }
            }
        }


        // Builds the fragments off the UI thread, then chooses the start screen: devices when
        // local devices are on or a cloud account is current, the login page or account manager
        // when only cloud is on, and settings otherwise.
        doAsync {
            val prefs = AppSettings.getInstance(this@MainActivity)
            prefs.save()
            settingsFragment = SettingsFragment()
            newsFragment = NewsFragment()
            newsFragment?.onNewsReadyListener = MainNewsReadyListener(this@MainActivity)
            contactsFragment = ContactsFragment()
            runOnUiThread {
            // Example: local devices off, cloud on and no current account fails this test and
            // falls to the cloud branch below.
            if (prefs.localDeviceEnabled || (prefs.cloudEnabled && prefs.currentAccount.isNotEmpty())) {

                if (prefs.currentAccount.isNotEmpty()) {
                    naviganitonMenuAdapter.selectChild(prefs.currentAccount)
                    title = prefs.currentAccount
                } else {
                    naviganitonMenuAdapter.selectChild(getString(R.string.common_menu_my_devices))
                    title = getString(R.string.common_menu_my_devices)

                }
                // The device list is loaded in the background, opening the folder of a notification
                // if there is one.
                doAsync(task = InitDevicesTask(this@MainActivity))
            } else if (prefs.cloudEnabled) {
                if (prefs.accounts.isEmpty()) {
                    naviganitonMenuAdapter.selectChild(prefs.cloudName)
                    addAccountFragment()
                } else {
                    manageAccount()
                    naviganitonMenuAdapter.selectChild(getString(R.string.common_menu_my_accounts))
                }
            } else {
                setSettingsFragment()
                naviganitonMenuAdapter.selectChild(getString(R.string.common_menu_settings))
            }
            }
            // Runs on the background thread after the UI block has been posted; newsFragment was
            // assigned just above.
            if (AppSettings.getInstance(this@MainActivity).newsEnabled) {
                newsFragment!!.initNews(this@MainActivity)
            }
        }
        // The adapter starts on the floating button list; other lists are swapped in later with
        // setList.
        bottomMenuAdapter =
            BottomMenuAdapter(this, fabMenuList)
        bottomMenuAdapter.setOnMenuClickedListener(mOnMenuClickedListener)
        if (bottom_menu != null) {
            bottom_menu!!.adapter = bottomMenuAdapter
        }
        if (bottom_menu != null) {
            bottom_menu!!.setHasFixedSize(false)
            bottom_menu!!.layoutManager = LinearLayoutManager(this)
            bottom_menu!!.adapter = bottomMenuAdapter
        }
        // A second listener: every drawer state change re-evaluates whether the news and contacts
        // entries are visible.
        findViewById<DrawerLayout>(R.id.drawer).addDrawerListener(object :
            DrawerLayout.DrawerListener {
            override fun onDrawerStateChanged(newState: Int) {
                checkAndShowContacts()
                checkAndShowNews()
            }

            override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
            }

            override fun onDrawerClosed(drawerView: View) {
                hideKeyboard(this@MainActivity)
            }

            override fun onDrawerOpened(drawerView: View) {
                hideKeyboard(this@MainActivity)
            }
        })
    }

    /**
     * Hides the sheet on back or D-pad left, then forwards the key to the dialog's onKeyDown and
     * returns its result; a null event counts as consumed.
     */
    private fun handleDialogKey(activity: MainActivity, di: DialogInterface, i: Int, event: KeyEvent?): Boolean {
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

    /**
     * Moves focus within the navigation view for D-pad up and down; it returns true for every key,
     * so all keys count as consumed.
     */
    private fun handleNavigationKey(
        activity: MainActivity,
        view: View,
        i: Int,
        event: KeyEvent?
    ):Boolean {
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

    // Turns the toolbar's drawer button by the given angle as the drawer opens or closes
    private fun playAnimationRotateDrawerToggleButton(degrees: Float) {
        // Only ImageButton children are rotated, which includes the drawer toggle button.
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.filterIsInstance<ImageButton>()
            .forEach { it.animate().rotationBy(degrees).start() }
    }

    /**
     * The news entry follows newsEnabled, re-read on each call.
     */
    fun checkAndShowNews() {
        val name = getString(R.string.common_menu_news)
        naviganitonMenuAdapter.setVisible(name, AppSettings.getInstance(this).newsEnabled)
    }

    /**
     * The contacts entry is shown once contacts HTML has been stored.
     */
    fun checkAndShowContacts() {
        val name = getString(R.string.common_menu_contacts)
        naviganitonMenuAdapter.setVisible(name, AppSettings.getInstance(this).currentContactsHTML.count()>0)
    }

    /**
     * Contacts are refreshed before super.onStart, but only when needUpdateContacts says so.
     */
    override fun onStart() {

        Log.e(TAG, "Updated contacts")
        if (AppSettings.getInstance(this).needUpdateContacts()) {
            Log.e(TAG, "Updated contacts2")
            ContactsSaver(this).updateContacts()
        }

        super.onStart()
    }

    /**
     * A visible devices fragment is removed with commitNow so the removal completes before the
     * same instance is added back with a fresh view; any tracked dialog is dismissed and
     * forgotten.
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
        // The contacts menu item is visible only when a partner id is stored.
        menu?.findItem(R.id.nav_contacts)?.isVisible = AppSettings.getInstance(this!!).contactsPartnerID.count()>0
        return super.onPrepareOptionsMenu(menu)
    }

    /**
     * The home button opens the drawer in sandwich mode and goes up a folder otherwise; while
     * loading it does nothing but still counts as handled.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == android.R.id.home) {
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

    /**
     * Dispatch is on resultCode because the activities launched here share request code 1. Cloud
     * mode is read once up front, before any branch can change the active listener.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val cloudMode: Boolean = mCloudListAdapterListener == mDeviceListAdapterListener

        when (resultCode) {
            // Drops cached home data, then reloads: an account change rebuilds the drawer and logs
            // in again, otherwise cloud mode logs in again and local mode only refreshes the list.
            1, 27 -> {
                TuyaManager(this).resetHomeBean()

                runOnUiThread {
                    if (data!=null) {
                        if (data.hasExtra("change_account_intent_name")) {
                            initNavigationMenu()
                            naviganitonMenuAdapter?.selectChild(AppSettings.getInstance(this).currentAccount)

                            // loginAccount makes blocking network calls with execute, so it always
                            // runs inside doAsync.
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

            // Reopens the add-device screen in LAN mode with the MAC returned by the LAN search.
            6 -> {
                // LAN
                val intent = Intent(this, if (cloudMode) AddCloudDeviceActivity::class.java else AddDeviceActivity::class.java)
                intent?.putExtra("lan_mode_intent_name", true)
                intent?.putExtra("mac_intent_name", data?.getStringExtra("mac_intent_name"))

                intent?.putExtra("current_folder_name", devicesFragment?.currentItem as Serializable?)
                startActivityForResult(intent!!, 1)
            }
            // The QR flow restarts through startQRActivity so the camera permission is checked
            // again.
            5 -> {
                // QR
                startQRActivity()
            }
            // Forwards the login, password and MAC read from a QR code into the add-device screen
            // in QR mode.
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

            // Switches to the account from the result, then logs in with a prepared
            // AddCloudDeviceActivity intent; initCloudDir launches it once the account's tree is
            // on screen.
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

                        loginAccount(AppSettings.getInstance(this@MainActivity).currentAccount, null, intent)
                    }
                }
            }


            // Shows the inline login page under the cloud name.
            16 -> {
                runOnUiThread {
                    naviganitonMenuAdapter?.selectChild(AppSettings.getInstance(this).cloudName)
                    addAccountFragment()
                }
            }

            // Rebuilds the drawer for the current account list and logs in again off the UI
            // thread.
            26, 9 -> {
                initNavigationMenu()
                naviganitonMenuAdapter?.selectChild(AppSettings.getInstance(this).currentAccount)
                doAsync(){
                    loginAccount(AppSettings.getInstance(this@MainActivity).currentAccount)
                }
            }
        }

        // The superclass sees every result after local handling, so fragments still get their
        // callbacks.
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * An open drawer is closed first. backFolder returns true when there is nothing to step back
     * to; then a visible devices fragment lets the system back run, while any other screen returns
     * to the devices screen.
     */
    override fun onBackPressed() {

        if (findViewById<DrawerLayout>(R.id.drawer).isDrawerOpen(GravityCompat.START)) {
            findViewById<DrawerLayout>(R.id.drawer).closeDrawer(GravityCompat.START)
            return
        }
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

    /**
     * A current cloud account leads to loginAccount; otherwise the local tree loads. The
     * notification folder is cleared first, so it is honoured at most once per launch.
     */
    fun initDevices(rootCloudFolder: Long? = null) {
        notificationFolderID = null

        val appSettings = AppSettings.getInstance(this)

        if (appSettings.cloudEnabled && appSettings.currentAccount.count()>0) {
            loginAccount(appSettings.currentAccount, rootCloudFolder)
        } else {
            mDeviceListAdapterListener = mLocalListAdapterListener

            // While isImportred is false the old database import is attempted; an exception is
            // logged and loading continues with whatever the tree holds.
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

    /**
     * Picks the home icon and sandwich mode. A settings screen with nested fragments or a non-root
     * devices folder gets the back arrow and a drawer locked closed; otherwise the menu icon is
     * shown, with the news variant when unread news exist. Example: 3 unread at the devices root
     * gives menu_news, badge "3" and an unlocked drawer.
     */
    fun checkIconState() {
        var newsNumber: Int = 0
        var icon: Int
        if (settingsFragment != null && settingsFragment!!.isVisible) {
            val fragments = settingsFragment?.fragments
            if (fragments != null && !fragments.empty()) {
                icon = R.drawable.toolbar_back_icon
                sandwichMode = false
            } else {
                newsNumber = NewsManager.getInstance(this).getUnreadNewsCount()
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
            newsNumber = NewsManager.getInstance(this).getUnreadNewsCount()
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
            // Locking the drawer closed outside sandwich mode keeps edge swipes from opening it
            // while the home button means back.
            findViewById<DrawerLayout>(R.id.drawer).setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
        } else {
            findViewById<DrawerLayout>(R.id.drawer).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        }
    }

    /**
     * Builds a new DevicesFragment for the folder, swaps it in, restores the floating button to
     * the add menu, then updates the icon, listener and title in that order.
     */
    fun chooseFolder(item: TreeItem, anim: Boolean) {
        devicesFragment = DevicesFragment()
        devicesFragment?.initDevices(this, item)
        supportFragmentManager.beginTransaction()
            .apply {
                if (anim) {
                    setCustomAnimations(animationStartToEnd, animationStartToEndExit)
                }
                // commitAllowingStateLoss lets the swap happen even after the activity's state has
                // been saved, for example from async callbacks, at the cost of the change not
                // surviving a restore.
                replace(com.zenlero.pro.R.id.content_block, devicesFragment!!)
                commitAllowingStateLoss()
            }
        findViewById<DrawerLayout>(R.id.drawer).closeDrawer(Gravity.START)
        findViewById<FloatingActionButton>(R.id.fab).show()
        // The click handler is set again here because manageAccount points the same button at
        // addAccount.
        findViewById<FloatingActionButton>(R.id.fab)
            .setOnClickListener {
                checkEnabledStateOfMenuItems()
                bottomMenuAdapter.setList(fabMenuList)
                bottomMenuCurrentItem?.visibility = View.GONE
                bottomSheetDialog.show()
            }
        checkIconState()
        // The fragment inherits whichever mode listener is active when the folder opens.
        devicesFragment?.setDeviceListAdapterListener(mDeviceListAdapterListener)
        supportActionBar?.apply {
            // At the root the title is the current account, or the my-devices label when none is
            // set; deeper folders show their own name.
            title = run {
                val settings = AppSettings.getInstance(this@MainActivity)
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
     * Returns true when there is nothing left to go back to, which onBackPressed and the home
     * button rely on.
     */
    fun backFolder(): Boolean {
        AppSettings.getInstance(this).apply {
            if (settingsFragment != null && settingsFragment!!.isVisible) {
                // A visible settings screen handles its own stack; a null result counts as nothing
                // left.
                return settingsFragment?.back() ?: true
            }
            return if (cloudEnabled && currentAccount.isNotEmpty()) {
                backFolderCloud()
            } else {
                backFolderLocal()
            }
        }
    }

    /**
     * Returns whether the shown folder was the root before navigating. At the root the parent is
     * null, so nothing changes and true comes back; one level down the root is shown and false
     * returned.
     */
    fun backFolderLocal(): Boolean {
        if (devicesFragment != null && devicesFragment!!.isVisible) {
            val fragment = DevicesFragment()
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
        return true
    }

    /**
     * Opens the device named by a pending notification once a tree is loaded. Only direct children
     * of devicesTree are searched, and each pending id is cleared after one attempt, found or not.
     */
    fun initTreeState() {
        if (notificationDeviceHWID != null) {
            val mac = macLongToStr(notificationDeviceHWID!!)
            // The stored hardware id is a long, so it is formatted with macLongToStr to compare
            // with addressMAC strings.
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

    /**
     * Makes a blocking request with execute, so callers must be off the UI thread. An IOException,
     * an HTTP failure or a non-zero error_code ends on the error page; success builds the tree and
     * shows it.
     */
    fun chooseFolderCloud(cloudID: Long, anim: Boolean = true) {
        val accountName = AppSettings.getInstance(this).currentAccount
        val rootCloudFolderID = AppSettings.getInstance(this).getRootId(accountName)
        // True only when the saved root id for the account equals the requested folder; the merge
        // receives it as its root flag.
        val isRootFolder = rootCloudFolderID != null && rootCloudFolderID == cloudID
        CloudApiManager.getInstance(this).apply {
            Log.e("SPEED_TEST", "Before getUserDeviceListDirContent")
            val response = try {
                zenleroAPI.getUserDeviceListDirContent(GetDeviceListDirContentRequest(cloudID)).execute()
            } catch (e: IOException) {
                runOnUiThread { showErrorFragment(-1, accountName) }
                return
            }
            if (response.isSuccessful) {
                val result: GetUserDeviceListDirContentResponse? = response.body()
                // error_code 0 means success; a null body reports -1.
                if (result != null && result.error_code == 0) {
                    devicesTree = buildLocalTree(result)
                    if (AppSettings.getInstance(this@MainActivity).tuyaEnabled) {
                        TuyaManager(this@MainActivity).apply {
                            onFinished = object : TuyaManager.OnFinishedListener {
                                override fun finished(success: Boolean) {
                                    runOnUiThread {
                                        stopLoadingAnimation()
                                        chooseFolder(devicesTree!!, anim)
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
                    runOnUiThread { showErrorFragment(result?.error_code ?: -1, accountName) }
                }
            } else {
                runOnUiThread { showErrorFragment(-1, accountName) }
            }
        }
    }

    /**
     * Opens the parent folder of the current cloud folder.
     * Returns whether the visible devices fragment was at the root.
     */
    fun backFolderCloud(): Boolean {
        // The request is queued asynchronously, so the return value reports the root state of the
        // fragment that was visible before the response arrives.
        devicesFragment?.let {
            if(it.isVisible) {
                val instance = AppSettings.getInstance(this)
                val newDevFragment = DevicesFragment()
                val ret = this.devicesFragment?.isRoot()!!

                val curAcc = instance.accounts.firstOrNull { it.login == instance.currentAccount }
                val rootID = curAcc?.rootID
                // The parent id falls back to the account's rootID and then to -1; a value of zero
                // or less sends no request.
                val parentCloudId = this.devicesFragment?.currentItem?.parentCloudID ?: rootID ?: -1L

                if(parentCloudId > 0) {
                    val context = this
                    val call = CloudApiManager.getInstance(context).zenleroAPI
                        .getUserDeviceListDirContent(GetDeviceListDirContentRequest(parentCloudId))
                    val email = AppSettings.getInstance(context).currentAccount
                    call.enqueue(object : Callback<GetUserDeviceListDirContentResponse> {
                        override fun onResponse(
                            call: Call<GetUserDeviceListDirContentResponse>,
                            responseUser: Response<GetUserDeviceListDirContentResponse>
                        ) {
                            val tuyaManager = TuyaManager(this@MainActivity)
                            val validatedResponseUser = responseUser.body()
                            runOnUiThread {
                                if (validatedResponseUser != null && validatedResponseUser.error_code == 0) {
                                    val local = buildLocalTree(validatedResponseUser)
                                    if (AppSettings.getInstance(context).tuyaEnabled) {
                                        tuyaManager.onFinished = object : TuyaManager.OnFinishedListener {
                                            override fun finished(success: Boolean) {
                                                runOnUiThread {
                                                    newDevFragment.initDevices(context, local)
                                                    devicesFragment = newDevFragment
                                                    val transaction = supportFragmentManager.beginTransaction()
                                                    transaction.setCustomAnimations(
                                                        animationEndToStart,
                                                        animationEndToStartExit
                                                    )
                                                    transaction.replace(com.zenlero.pro.R.id.content_block, devicesFragment!!)
                                                    transaction.commitAllowingStateLoss()
                                                    checkIconState()
                                                    devicesFragment?.setDeviceListAdapterListener(mDeviceListAdapterListener)
                                                    supportActionBar?.let {
                                                        it.title =
                                                            if (devicesFragment?.isRoot() == true) instance.currentAccount else local.name
                                                    }
                                                }
                                            }
                                        }
                                        // The last argument tells the merge whether the parent
                                        // folder is the account root.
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

                        // Network failures show the generic error page with code -1.
                        override fun onFailure(call: Call<GetUserDeviceListDirContentResponse>, t: Throwable) {
                            runOnUiThread {
                                val errorCode = -1
                                showErrorFragment(errorCode, email)
                            }
                        }
                    })
                }
                return ret
            }
        }
        return true
    }

    /**
     * Shows the number of news on the news menu item.
     */
    private fun setNewsNumber(newsNumber: Int) {
        // Counts from 1 to 9 are shown as digits and 10 or more as "9+", so 12 shows "9+"; zero
        // clears the badge.
        if (newsNumber > 0) {
            val str = if (newsNumber < 10) newsNumber.toString() else "9" + "+"
            naviganitonMenuAdapter.setNotification(getString(R.string.common_menu_news), true, str)
        } else {
            naviganitonMenuAdapter.setNotification(getString(R.string.common_menu_news), false, "")
        }
    }

    /**
     * Starts the QR activity once the camera permission is granted.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // 1002 is the request code startQRActivity passes; a denial or empty result does nothing.
        if (requestCode == 1002 && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            val intent = Intent(this, AddDeviceQRActivity::class.java)
            startActivityForResult(intent, 1)
        }
    }

    /**
     * With camera permission the QR screen opens at once; otherwise permission is requested and
     * onRequestPermissionsResult opens it on grant.
     */
    fun startQRActivity() {
            if (hasPermission(arrayOf("android.permission.CAMERA"), this)) {

                val intent = Intent(this, AddDeviceQRActivity::class.java)
                startActivityForResult(intent, 1)

            } else {
                requestPermissions(arrayOf("android.permission.CAMERA"), this, 1002)
            }
        }

    /**
     * Launched with request code 1; its result returns through onActivityResult.
     */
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
            devicesFragment = DevicesFragment()
            transaction.replace(com.zenlero.pro.R.id.content_block, devicesFragment!!)
            transaction.commitAllowingStateLoss()
            findViewById<DrawerLayout>(R.id.drawer).closeDrawer(GravityCompat.START)
            // The floating button is hidden because the placeholder fragment has no folder to add
            // to; loginAccount uses this while loading.
            findViewById<FloatingActionButton>(R.id.fab).hide()
            checkIconState()
        }
    }

    /**
     * Re-attaches the existing devices fragment and restores the floating button menu; it does
     * nothing when no devices fragment has been created.
     */
    fun setDevicesFragment(anim: Boolean = true) {
        runOnUiThread {
            if (devicesFragment == null) {
                return@runOnUiThread
            }
            val transaction = supportFragmentManager.beginTransaction()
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
            // The title is the current account only when cloud is on and an account is set,
            // otherwise the my-devices label.
            supportActionBar?.let { it ->
                val instance = AppSettings.getInstance(this)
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

    /**
     * Does nothing until the fragment exists; sandwichMode is set directly here instead of through
     * checkIconState.
     */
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

    /**
     * Opening news calls saveLastDate and resets the home icon to the no-news variant.
     */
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
            NewsManager.getInstance(this).saveLastDate()
            supportActionBar?.let {
                it.setTitle(R.string.common_menu_news)
                it.setHomeAsUpIndicator(R.drawable.menu_no_news)
            }
        }
    }

    fun setSettingsFragment() {
        runOnUiThread {
            // run makes this refer to the fragment, so this@run is the fragment being placed; a
            // null settingsFragment skips the whole block.
            settingsFragment?.run {
                sandwichMode = true
                supportFragmentManager?.beginTransaction()?.apply {
                    setCustomAnimations(
                        animationStartToEnd,
                        animationStartToEndExit
                    )
                    replace(com.zenlero.pro.R.id.content_block, this@run)
                    commitAllowingStateLoss()
                }
                findViewById<DrawerLayout>(R.id.drawer).closeDrawer(Gravity.START)
                findViewById<FloatingActionButton>(R.id.fab).hide()
                supportActionBar?.setTitle(R.string.common_menu_settings)
            }
        }
    }

    /**
     * Shows the login page inline, stopping any loading overlay first and hiding the floating
     * button.
     */
    fun addAccountFragment() {
        runOnUiThread {
            stopLoadingAnimation()
            findViewById<FloatingActionButton>(R.id.fab).hide()
            val f = LoginFragment()
            supportFragmentManager?.beginTransaction()?.apply {
                setCustomAnimations(
                    animationStartToEnd,
                    animationStartToEndExit
                )
                replace(com.zenlero.pro.R.id.content_block, f)
                commitAllowingStateLoss()
            }
            supportActionBar?.title = AppSettings.getInstance(this).cloudName
        }
    }

    /**
     * Opens LoginActivity to add an account; the outcome arrives through onActivityResult.
     */
    fun addAccount() {
        runOnUiThread {
            findViewById<DrawerLayout>(R.id.drawer).closeDrawer(Gravity.START)
            startActivityForResult(Intent(this, LoginActivity::class.java), 1)
        }
    }

    /**
     * Same as addAccount but passes the email, so LoginActivity receives the account to edit.
     */
    fun editAccount(email: String) {
        runOnUiThread {
            findViewById<DrawerLayout>(R.id.drawer).closeDrawer(Gravity.START)
            val intent = Intent(this, LoginActivity::class.java).apply {
                putExtra("user_email_intent_name", email)
            }
            startActivityForResult(intent, 1)
        }
    }

    /**
     * The floating button becomes an add-account button here; chooseFolder and setDevicesFragment
     * switch it back to the device menu.
     */
    fun manageAccount() {
        runOnUiThread {
            stopLoadingAnimation()
            findViewById<FloatingActionButton>(R.id.fab).show()
            findViewById<FloatingActionButton>(R.id.fab).setOnClickListener {
                addAccount()
            }
            val f = AccountManageFragment()
            supportFragmentManager?.beginTransaction()?.apply {
                setCustomAnimations(
                    animationStartToEnd,
                    animationStartToEndExit
                )
                replace(com.zenlero.pro.R.id.content_block, f)
                commitAllowingStateLoss()
            }
            supportActionBar?.title =
                getString(R.string.common_menu_my_accounts)
        }
    }

    /**
     * In settings the swipe steps back and opens the drawer once back reports nothing left; on
     * other non-device screens it opens the drawer directly.
     */
    override fun onSwipedRight() {
        if (settingsFragment?.isVisible == true) {
            if (settingsFragment?.back() == true) {
                openDrawer()
            }
        } else if (devicesFragment?.isVisible == true) {
            // At the root folder the swipe opens the drawer, deeper it goes one folder up
            if (devicesFragment?.isRoot() == true) {
                openDrawer()
            } else {
                backFolder()
            }
        } else {
            openDrawer()
        }
    }

    /**
     * On a TV device focus moves into the navigation view so the D-pad can reach the entries.
     */
    fun openDrawer() {
        findViewById<DrawerLayout>(R.id.drawer).openDrawer(Gravity.START)
        if (isTVDevice(this)) {
            findViewById<NavigationView>(R.id.navigationView).requestFocus()
        }
    }

    /**
     * D-pad right closes the drawer; the key still goes to the superclass.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (event?.keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            findViewById<DrawerLayout>(R.id.drawer).closeDrawer(Gravity.START)
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Rebuilds the drawer from current settings. Ids: 6 cloud login when there are no accounts, 5
     * account manager, 10000 each account, 0 local devices, 1 settings, 2 news, 3 contacts.
     * Example: cloud and local on with two accounts gives seven entries.
     */
    fun initNavigationMenu() {
        navigationMenuList = arrayListOf()
        AppSettings.getInstance(this).let { it ->
            if (it.cloudEnabled) {
                if (it.accounts.isEmpty()) {
                    navigationMenuList.add(
                        NaviganitonMenuAdapter.NavigationMenuItem(
                            it.cloudName,
                            R.drawable.clouddevices, 6
                        )
                    )
                } else {
                    navigationMenuList.add(
                        NaviganitonMenuAdapter.NavigationMenuItem(
                            getString(R.string.common_menu_my_accounts),
                            R.drawable.clouddevicesedit, 5
                        )
                    )
                }
                // All account entries share id 10000; the one whose login equals currentAccount is
                // marked selected.
                it.accounts.forEach { account ->
                    navigationMenuList.add(
                        NaviganitonMenuAdapter.NavigationMenuItem(
                            account.login,
                            R.drawable.clouddevices,
                            10000,
                            selected = it.currentAccount == account.login,
                            error = account.error
                        )
                    )
                }
            }
            if (it.localDeviceEnabled) {
                // Selected while no account is current; setLocalDevices clears currentAccount to
                // reach this state.
                navigationMenuList.add(
                    NaviganitonMenuAdapter.NavigationMenuItem(
                        getString(R.string.common_menu_my_devices),
                        R.drawable.localdevices, 0, selected = it.currentAccount == ""
                    )
                )
            }
            navigationMenuList.add(
                NaviganitonMenuAdapter.NavigationMenuItem(
                    getString(R.string.common_menu_settings),
                    R.drawable.settings,
                    1
                )
            )
            navigationMenuList.add(
                NaviganitonMenuAdapter.NavigationMenuItem(
                    getString(R.string.common_menu_news),
                    R.drawable.news, 2, visible = it.newsEnabled
                )
            )
            // The contacts entry is shown only when contacts HTML has been stored.
            navigationMenuList.add(
                NaviganitonMenuAdapter.NavigationMenuItem(
                    getString(R.string.common_menu_contacts),
                    R.drawable.contacts, 3, visible = it.currentContactsHTML.isNotEmpty()
                )
            )
            // A new adapter replaces the old one on the list view, so earlier selections and
            // badges are not carried over.
            naviganitonMenuAdapter =
                NaviganitonMenuAdapter(
                    this,
                    navigationMenuList
                )
            naviganitonMenuAdapter.apply {
                setOnMenuClickedListener(mOnNavigationMenuClickedListener)
            }
            findViewById<RecyclerView>(R.id.navigation_list)?.apply {
                setHasFixedSize(false)
                layoutManager = LinearLayoutManager(this@MainActivity)
                adapter = naviganitonMenuAdapter
            }
        }
    }

    /**
     * Flags the account as failed in the drawer and in saved settings, then shows the page that
     * matches the error code; any other code gets the connection-error page with the text from
     * getCloudError. The intent is handed to the fragment.
     */
    fun showErrorFragment(error: Int, email: String, intent: Intent? = null) {
        runOnUiThread {
            stopLoadingAnimation()
            naviganitonMenuAdapter.setError(email, true)
            AppSettings.getInstance(this).let {
                it.accounts.forEach { acc ->
                    if (acc.login == email) acc.error = true
                }
                it.save()
            }
            // 205 is a wrong login or password, 202 an account that is not activated yet
            val f: Fragment = when (error) {
                205 -> {
                    CloudErrorFragment().apply {
                        errorImageID = R.drawable.errorlogpass
                        errorText =
                            this@MainActivity.getString(getCloudError(error))
                        this.email = email
                        login = true
                        this.intent = intent
                    }
                }
                202 -> {
                    AccountNotActivatedFragment().apply {
                        this.email = email
                        this.intent = intent
                    }
                }
                else -> {
                    CloudErrorFragment().apply {
                        errorImageID = R.drawable.errorconnection
                        errorText =
                            this@MainActivity.getString(getCloudError(error))
                        this.email = email
                        this.intent = intent
                    }
                }
            }
            supportFragmentManager?.beginTransaction()?.apply {
                setCustomAnimations(
                    animationStartToEnd,
                    animationStartToEndExit
                )
                replace(com.zenlero.pro.R.id.content_block, f)
                commitAllowingStateLoss()
            }
            supportActionBar?.title = email
        }
    }

    /**
     * Switches to local mode by clearing the current and signed accounts, saving, and reloading
     * the local tree.
     */
    fun setLocalDevices() {
        mDeviceListAdapterListener =
            mLocalListAdapterListener
        AppSettings.getInstance(this).let {
            it.currentAccount = ""
            it.signedAccount = ""
            it.save()
        }
        initDevices()
    }

    /**
     * On error_code 0 the account's root id, role and error flag are updated and saved as signed
     * in, then the right folder is loaded; any other code, or a null response, shows the error
     * page.
     */
    fun procceedLoginResponse(
        loginResponse: SecurityLoginResponse?,
        account: AccountSettingsItem,
        rootFolder: Long? = null,
        intent: Intent? = null
    ) {
        AppSettings.getInstance(this).let {
            if (loginResponse?.error_code == 0) {
                account.let { acc ->
                    acc.rootID = loginResponse.root_group_id
                    acc.error = false
                    acc.role = loginResponse.user_role
                    it.signedAccount = acc.login
                    it.save()
                    runOnUiThread {
                        if (devicesFragment?.isVisible == true) {
                            setDevicesFragment()
                        }

                        // A zero timestamp means no recorded contact, giving a plain title;
                        // otherwise the login is followed by a relative time, such as "5 minutes
                        // ago" in parentheses, at minute resolution switching to dates after a
                        // week.
                        if (it.lastServiceCommunication != 0L) {
                            supportActionBar?.title =
                                "${account.login} (${
                                    DateUtils.getRelativeDateTimeString(
                                        this,
                                        it.lastServiceCommunication,
                                        java.lang.Long.valueOf(DateUtils.MINUTE_IN_MILLIS),
                                        DateUtils.WEEK_IN_MILLIS,
                                        DateUtils.FORMAT_NUMERIC_DATE
                                    )
                                })"
                        } else {
                            supportActionBar?.title = account.login
                        }
                    }
                    // Opened from a notification: look up the folder that holds the device
                    if (notificationTuyaDeviceID != null) {
                        TuyaManager(this).findFolderByDevice(
                            notificationTuyaDeviceID ?: ""
                        ) { folderAndAccount ->
                            doAsync(
                                task = TaskLoginResponse(folderAndAccount, this, acc, intent)
                            )
                        }
                    } else {
                        // An explicit folder is opened directly; otherwise initCloudDir starts
                        // from the account's root.
                        if (rootFolder != null) {
                            chooseFolderCloud(rootFolder, false)
                        } else {
                            initCloudDir(acc, acc.login, intent)
                        }
                    }
                }
            } else {
                showErrorFragment(loginResponse?.error_code ?: -1, account.login, intent)
            }
        }
    }

    // Clears the error flag of the account in the navigation menu and in the saved settings
    private fun setAccountErrorFlag(activity:MainActivity, account: AccountSettingsItem, settings:AppSettings){
        // The drawer entry and the saved account are updated together so the error mark stays
        // consistent after a restart.
        activity.naviganitonMenuAdapter.setError(account.login, false)
        val items = settings.accounts
        for (item in items) {
            if (item.login == account.login)
                item.error = false
        }
        settings.save()
    }

    /**
     * Blocking, so callers run it off the UI thread. It switches to cloud mode, shows the loading
     * overlay, signs in unless this account already holds the session, then loads the notification
     * folder, an explicit folder or the account root.
     */
    fun loginAccount(email:String, rootFolder:Long? = null, intent: Intent? = null) {

        val activity = this
        val manager = TuyaManager(this)
        manager.resetHomeBean()

        this.runOnUiThread {
            supportActionBar?.title = email
            removeFragment()
        }

        startLoadingAnimation()
        this.runOnUiThread(fun() {
            val button = findViewById<FloatingActionButton>(R.id.fab)
            button.hide()
        })
        mDeviceListAdapterListener = mCloudListAdapterListener
        val appSettings = AppSettings.getInstance(this)
        // An email with no saved account stops the overlay and returns.
        val account =
            appSettings.accounts.firstOrNull({s ->s.login  == email}) ?: return stopLoadingAnimation()

        appSettings.currentAccount = account.login

        try {
            val cloudAPI = CloudApiManager.getInstance(activity)
            // A matching signedAccount means the session is already open, so no login request is
            // sent. Otherwise the signed account and cookies are cleared before the request, so a
            // failed login leaves no stale session behind.
            if (appSettings.signedAccount != account.login) {
                appSettings.signedAccount = ""
                appSettings.save()
                cloudAPI.clearCookies()

                val loginResponseResponse =
                    cloudAPI.zenleroAPI.login(
                        SecurityLoginRequest(
                            account.login,
                            account.password,
                            false,
                            appSettings.cloudApiKey
                        )
                    )
                        .execute()
                if (loginResponseResponse.isSuccessful) {
                    val loginResponse = loginResponseResponse.body()
                    // With tuyaEnabled the TuyaManager login runs first and
                    // LoginAccountTuyaListener continues the flow; otherwise procceedLoginResponse
                    // runs in the background.
                    if (AppSettings.getInstance(this@MainActivity).tuyaEnabled){
                        val manager = TuyaManager(this@MainActivity)
                        manager.onFinished = LoginAccountTuyaListener(this, loginResponse, account, rootFolder, intent)
                        manager.login(account.login)
                    } else {
                        doAsync() {procceedLoginResponse(loginResponse, account, rootFolder, intent)}
                    }
                }else{
                    showErrorFragment(-1,email,intent)
                }
            }else{
                if (notificationTuyaDeviceID != null){
                    with(TuyaManager(this@MainActivity)){
                        findFolderByDevice(notificationTuyaDeviceID?:"") { folderAndAccount ->
                            this@MainActivity.doAsync(task = LoginFolderTask(folderAndAccount, this@MainActivity, account, email, intent))
                        }
                    }
                } else if (rootFolder != null){
                    chooseFolderCloud(rootFolder, false)
                }else {
                    initCloudDir(account, email, intent)
                }
            }
        } catch (e: Exception) {
            // Any exception in the login chain, including network errors from execute, shows the
            // generic error page.
            showErrorFragment(-1,email,intent)
        }
    }

    /**
     * Refresh entry point: only a current cloud account refreshes; in every other case the refresh
     * spinner just stops.
     */
    fun updateDir() {
        val appSettings = AppSettings.getInstance(this)
        if (appSettings.cloudEnabled){
            if (appSettings.currentAccount.length>0) updateCloudDir()
            else devicesFragment?.stopRefresh()
        }else{
            devicesFragment?.stopRefresh()
        }
    }

    fun updateCloudDir(){
        val activity = this
        val appSettings = AppSettings.getInstance(this)
        // Worked out before the background task, comparing the saved root id with the shown
        // folder's cloud id.
        val sameRoot = appSettings.getRootId() == devicesFragment?.currentItem?.cloudID
        val email = appSettings.currentAccount
        doAsync {
            try {
                val cloudAPI = CloudApiManager.getInstance(activity)
                val getDeviceListDirContentResponse =
                    cloudAPI.zenleroAPI.getUserDeviceListDirContent(
                        GetDeviceListDirContentRequest(devicesFragment?.currentItem?.cloudID ?: 0L)
                    ).execute()
                if (getDeviceListDirContentResponse.isSuccessful) {
                    val response = getDeviceListDirContentResponse.body()
                    if (response!=null && response.error_code == 0) {
                        devicesTree = buildLocalTree(response)
                        if (AppSettings.getInstance(activity).tuyaEnabled) {
                            val tuya = TuyaManager(activity)
                            // DevicesRefreshListener fills the fragment after the merge ends.
                            tuya.onFinished = DevicesRefreshListener(activity)
                            // When Tuya is on, the fragment is filled by DevicesRefreshListener
                            // after the merge, not here.
                            tuya.mergeTreeWithTuya(
                                devicesTree!!,
                                response.cameras_group_id,
                                sameRoot,
                                true
                            )
                        }else {
                            devicesFragment?.initDevices(activity,devicesTree!!)
                        }
                    } else {
                        activity.runOnUiThread {
                            activity.showErrorFragment(response?.error_code ?: -1,email)
                            devicesFragment?.cleanList()
                        }
                    }
                } else {
                    activity.runOnUiThread {
                        activity.showErrorFragment(-1,email)
                        devicesFragment?.cleanList()
                    }
                }
            } catch (e: java.lang.Exception) {
                Log.e(TAG, e.toString())
                activity.runOnUiThread {
                    activity.showErrorFragment(-1,email)
                    devicesFragment?.cleanList()
                }
            }finally {
                // The refresh spinner is stopped on every outcome, posted to the UI thread.
                activity.runOnUiThread {
                    devicesFragment?.stopRefresh()
                }
            }
        }
    }

    /**
     * Loads the account's root folder in the background and shows it; a pending intent is launched
     * afterwards with the displayed folder attached, and errors show the error page.
     */
    fun initCloudDir(account: AccountSettingsItem,email: String, intent:Intent? = null){
        val activity = this
        doAsync {
            try {
                val cloudAPI = CloudApiManager.getInstance(activity)
                val getDeviceListDirContentResponse =
                    cloudAPI.zenleroAPI.getUserDeviceListDirContent(
                        GetDeviceListDirContentRequest(account.rootID)
                    ).execute()
                if (getDeviceListDirContentResponse.isSuccessful) {
                    val response = getDeviceListDirContentResponse.body()
                    if (response!=null && response.error_code == 0) {
                        devicesTree = buildLocalTree(response)
                        if (AppSettings.getInstance(activity).tuyaEnabled) {
                            val tuya = TuyaManager(activity)
                            tuya.onFinished = InitCloudDirTuyaListener(activity, intent)
                            // The third argument marks this as the account root;
                            // InitCloudDirTuyaListener continues with the intent.
                            tuya.mergeTreeWithTuya(devicesTree!!, response.cameras_group_id, true)
                        }else {
                            activity.runOnUiThread {
                                stopLoadingAnimation()
                                devicesFragment = DevicesFragment()
                                devicesFragment?.initDevices(activity,devicesTree!!)
                                setDevicesFragment()
                                if (intent != null) {
                                    intent.putExtra("current_folder_name",
                                        devicesFragment?.currentItem as Serializable?
                                    )
                                    startActivityForResult(intent, 1)
                                }
                            }
                        }
                    } else {
                        // Called straight from the background task, which works because
                        // showErrorFragment posts itself to the UI thread.
                        showErrorFragment(response?.error_code ?: -1,email)
                    }
                } else {
                    activity.runOnUiThread {
                        activity.showErrorFragment(-1,email)
                        devicesFragment?.cleanList()
                    }
                }
            } catch (e: java.lang.Exception) {
                Log.e(TAG, e.toString())
                activity.runOnUiThread {
                    activity.showErrorFragment(-1,email)
                    devicesFragment?.cleanList()
                }
            }finally {
                activity.runOnUiThread {
                    devicesFragment?.stopRefresh()
                }
            }
        }
    }

    /**
     * Can be called from any thread; the view work is posted to the UI thread.
     */
    fun startLoadingAnimation(){
        this.runOnUiThread {
                this.startLoadingAnimationOnUi()
        }
    }

    // Shows the loading overlay; must run on the UI thread
    private fun startLoadingAnimationOnUi() {
        hideKeyboard(this)

        // The overlay fades from transparent to opaque over 5000 ms, and the empty click listener
        // makes it swallow taps meant for views beneath.
        findViewById<FrameLayout>(R.id.loading_frame).alpha = 0.0f
        findViewById<FrameLayout>(R.id.loading_frame).setOnClickListener {}
        findViewById<FrameLayout>(R.id.loading_frame).visibility = View.VISIBLE
        findViewById<FrameLayout>(R.id.loading_frame).animate()
            .alpha(1f)
            .setDuration(5000)
            .setListener(null)

        val imageView = findViewById<ImageView>(R.id.loading_image)
        imageView.startLoadingAnimation()
        this.sandwichEnabled = false
    }

    /**
     * Hides the overlay at once with no fade and re-enables the home button.
     */
    fun stopLoadingAnimation() {
        runOnUiThread {
            this.sandwichEnabled = true
            findViewById<FrameLayout>(R.id.loading_frame).visibility = View.GONE
            val imageView = findViewById<ImageView>(R.id.loading_image)
            imageView.stopLoadingAnimation()
        }
    }

    /**
     * A demo account disables every floating and item menu entry; any other account enables all of
     * them.
     */
    fun checkEnabledStateOfMenuItems() {
        val appSettings = AppSettings.getInstance(this)
        val isDemoAccount = appSettings.isDemoAccount()
        for (menuItem in fabMenuList) {
            menuItem.enabled = !isDemoAccount
        }
        for (menuItem in itemMenuList) {
            menuItem.enabled = !isDemoAccount
        }
    }

    /**
     * Records when the suggestion was made, probes the device's address through the cloud and, on
     * success, offers to switch it to a MAC connection. The video opens after every outcome: an
     * error, an empty body, a failed probe or the dialog closing.
     */
    private fun suggestMacConnection(item: DeviceItem) {
        val appSettings = AppSettings.getInstance(this)

        this.runOnUiThread {
            appSettings.lastMacConnectionSuggest = Calendar.getInstance().timeInMillis
            appSettings.save()
            this.startLoadingAnimation()
        }

        val openVideoActivity = { device: DeviceItem ->
            this.runOnUiThread {
                val intent = Intent(this, VideoStreamActivity::class.java)
                intent.putExtra("device", device)
                intent.putExtra("current_folder_name", this.devicesFragment?.currentItem)
                this.startActivityForResult(intent, 1)
            }
        }

        // The first lambda handles exceptions thrown by the probe, still opening the video.
        doAsync({ _: Throwable ->
            this@MainActivity.stopLoadingAnimation()
            openVideoActivity(item)
        }) {
            val resp = CloudApiManager.getInstance(this@MainActivity)
                .zenleroAPI
                .probeDeviceMacAddress(ProbeDeviceMacAddressRequest(item.addressID))
                .execute()

            if (resp.isSuccessful) {
                val result = resp.body()
                result?.let {
                    val res = CloudError.getByValue(result.error_code)
                    if (res == CloudError.SUCCESS) {
                        this@MainActivity.runOnUiThread {
                            // Show the suggest dialog
                            var dialog = Dialog(this@MainActivity)
                            val promptView = layoutInflater.inflate(R.layout.suggest_mac_connection, null)
                            promptView.findViewById<View>(com.zenlero.pro.R.id.positive_btn).setOnClickListener {
                                // Accepting rewrites the item to a MAC connection using the
                                // hardware id from the probe, clears the address id and saves the
                                // device list before closing.
                                item.connectionType = ConnectionType.MAC.type
                                item.addressID = ""
                                item.addressMAC = macLongToStr(result.device_hwid)

                                appSettings.saveDevices()
                                dialog.dismiss()
                            }
                            promptView.findViewById<View>(R.id.negative_btn).setOnClickListener {
                                dialog.dismiss()
                            }
                            dialog.setContentView(promptView)
                            // Runs however the dialog closes, so both buttons and outside taps all
                            // end with the video opening.
                            dialog.setOnDismissListener {
                                currentDialog = null
                                this@MainActivity.runOnUiThread {
                                    this@MainActivity.stopLoadingAnimation()
                                    openVideoActivity(item)
                                }
                            }
                            setDialogWidth(this@MainActivity, dialog)
                            dialog.show()
                            this@MainActivity.currentDialog = dialog
                        }
                    } else {
                        this@MainActivity.runOnUiThread {
                            this@MainActivity.stopLoadingAnimation()
                            openVideoActivity(item)
                        }
                    }
                } ?: this@MainActivity.runOnUiThread {
                    this@MainActivity.stopLoadingAnimation()
                    openVideoActivity(item)
                }
            } else {
                this@MainActivity.runOnUiThread {
                    this@MainActivity.stopLoadingAnimation()
                    openVideoActivity(item)
                }
            }
        }
    }

    /**
     * A non-daemon Timer fires once after delayMsec (500 ms by default), posts the tap to the UI
     * thread and cancels itself so its thread ends.
     */
    fun forceTapOnItem(treeItem: TreeItem, delayMsec: Long = 500) {
        val timer = Timer("forceTapOnItemDelayed", false)
        timer.schedule(object : TimerTask() {
            override fun run() {
                this@MainActivity.runOnUiThread(ForceTapOnItemRunnable(this@MainActivity, treeItem))
                timer.cancel()
            }
        }, delayMsec)
    }

    /**
     * Shows a one-button hint dialog 350 wide; when dismissed with the checkbox ticked,
     * showTuyaPushDisablingHint is saved as false.
     */
    @SuppressLint("InflateParams")
    fun showUserCameraSelectionHint() {
        runOnUiThread {
            hideKeyboard(this)

            val dialog = Dialog(this)
            val promptView = this.layoutInflater.inflate(R.layout.tuya_push_disabling_dialog, null)
            val doNotShowAgain = promptView.findViewById<AppCompatCheckBox>(R.id.dont_show_again)
            promptView.findViewById<View>(com.zenlero.pro.R.id.positive_btn).setOnClickListener {
                dialog.dismiss()
            }
            dialog.setOnDismissListener {
                if (doNotShowAgain.isChecked) {
                    val appSettings = AppSettings.getInstance(this)
                    appSettings.showTuyaPushDisablingHint = false
                    appSettings.save()
                }
                this.currentDialog = null
            }

            dialog.setContentView(promptView)
            setDialogWidth(this, dialog, 350f)
            this.currentDialog = dialog
            dialog.show()
        }
    }
}
