package com.zenlero.cloudmanager

import android.app.Activity
import android.content.DialogInterface
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.navigation.NavigationView
import com.zenlero.cloudmanager.adapters.BottomMenuAdapter
import com.zenlero.cloudmanager.adapters.NaviganitonMenuAdapter
import com.zenlero.cloudmanager.utils.AppSettings
import com.zenlero.cloudmanager.utils.Constants
import com.zenlero.cloudmanager.utils.hideKeyboard
import org.jetbrains.anko.doAsync
import org.json.JSONObject

class MainActivity : SwipeRightActivity() {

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
        // Inflated with a null parent because the dialog, not the activity layout, hosts this
        // view.
        val bottomView =
            inflater.inflate(R.layout.main_bottom_sheet, null)
        bottomMenuCurrentItem = bottomView.findViewById(R.id.bottomMenuCurrentItem)
        bottomMenuCurrentItemName = bottomView.findViewById(R.id.bottomMenuCurrentItemName)
        bottomMenuCurrentItemIcon = bottomView.findViewById(R.id.bottomMenuCurrentItemIcon)
        bottom_menu = bottomView.findViewById(R.id.bottom_menu)
        bottomSheetDialog = BottomSheetDialog(this@MainActivity)
        // Returning false leaves the key event to the dialog's default handling.
        bottomSheetDialog.setOnKeyListener { _: DialogInterface?, keyCode: Int, event: KeyEvent? ->
            if (event?.action == KeyEvent.KEYCODE_BACK && keyCode == KeyEvent.KEYCODE_BACK) {
                setResult(Activity.RESULT_OK)
                finish()
            }
            false
        }
        bottomSheetDialog.setContentView(bottomView)
        bottomSheetDialog.setOnShowListener(DialogInterface.OnShowListener { dialogInterface ->
            val bottomSheetDialog = dialogInterface as BottomSheetDialog

            val bottomSheet = bottomSheetDialog.findViewById<FrameLayout>(R.id.design_bottom_sheet)

            // Runs on every show, so the sheet container opens in the hidden state. The lookup
            // uses the Material library's sheet container id, and the !! throws if that view is
            // missing.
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

        initNavigationMenu()
        // Keeps the sheet dialog hidden until a menu asks for it.
        bottomSheetDialog.hide()
        val drawer = findViewById<DrawerLayout>(R.id.drawer)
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
                    // Closing rotates the toggle by -180 and opening by +180, so a full open/close
                    // cycle returns the icon to its starting angle.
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
        // Returning true consumes the key, so the back press closes the drawer instead of reaching
        // the activity.
        navigation.setOnKeyListener { _: View?, keyCode: Int, event: KeyEvent? ->
            if (event?.action == KeyEvent.KEYCODE_BACK && keyCode == KeyEvent.KEYCODE_BACK) {
                hideKeyboard(this)
                findViewById<DrawerLayout>(R.id.drawer).closeDrawers()
                return@setOnKeyListener true
            }
            false
        }
        if (intent != null) {
            val prefs = AppSettings.getInstance(this)
            val tuyaDevId = intent.extras?.getString("devId")
            Log.e(TAG, "DEBUG DEBUG tuyaDevId = ${tuyaDevId} ${intent.hasExtra("json")} ${intent.getStringExtra("json")} _________ ${intent.extras}")
            var alarmAuthorEmail = ""
            // Sources are checked in a fixed order: a "devId" extra wins over "json", and only
            // then are the Tuya, cloud and FCM extras tried. Only the first match is read, so an
            // intent carrying several keeps just the first.
            if (tuyaDevId != null) {
                notificationTuyaDeviceID = tuyaDevId
            } else if (intent.hasExtra("json")) {
                val jsonstr = intent.getStringExtra("json")
                // org.json throws JSONException if the string is not valid JSON or any of the
                // three keys is missing. Nothing here catches it, so a malformed payload ends
                // onCreate with an exception.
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
                    notificationFolderID = intent.getLongExtra("cloud_folder_id_intent_name", 0L)
                    // 0 is the default when the extra is absent. The !! cannot fail because the
                    // value was just assigned, and any non-positive ID becomes null so it counts
                    // as "no folder".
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
                        // FCM fields arrive as strings. toLong() throws NumberFormatException on
                        // non-numeric text, while a null string leaves the ID null.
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


        // Fragments and settings work run off the main thread. Anything touching views is posted
        // back with runOnUiThread.
        doAsync {
            val prefs = AppSettings.getInstance(this@MainActivity)
            prefs.save()
            settingsFragment = SettingsFragment()
            newsFragment = NewsFragment()
            newsFragment?.setOnNewsReadyListener(object : NewsFragment.OnNewsReadyListener {
                override fun onNewsReady(news: List<News>) {
                    newsAdapter.addAll(news)
                    newsAdapter.notifyDataSetChanged()
                    checkAndShowNews()
                }
            })
            contactsFragment = ContactsFragment()
            runOnUiThread {
            // Local devices, or cloud with a selected account, show the device list. Cloud without
            // a selected account goes to add-account when none are stored, otherwise to account
            // management. Every other case opens settings.
            if (prefs.localDeviceEnabled || (prefs.cloudEnabled && prefs.currentAccount.isNotEmpty())) {

                if (prefs.currentAccount.isNotEmpty()) {
                    naviganitonMenuAdapter.selectChild(prefs.currentAccount)
                    title = prefs.currentAccount
                } else {
                    naviganitonMenuAdapter.selectChild(getString(R.string.common_menu_my_devices))
                    title = getString(R.string.common_menu_my_devices)

                }
                // The folder list is filled in the background, and the list is reloaded on the UI
                // thread only after filling completes.
                doAsync {
                    documentFolder.fillDeviceFolderList()
                    runOnUiThread {
                        reloadDevicesList()
                    }
                }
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
            // Runs on the background thread right after the UI block is posted. It does not wait
            // for that block, so news loading may start before the menu selection is applied.
            if (AppSettings.getInstance(this@MainActivity).newsEnabled) {
                newsFragment!!.initNews(this@MainActivity)
            }
        }
        // The bottom menu starts out showing the FAB list.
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
        findViewById<DrawerLayout>(R.id.drawer).addDrawerListener(object :
            DrawerLayout.DrawerListener {
            // Fires on every drawer state change, re-checking contacts and news each time the
            // drawer starts or stops moving.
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

    val TAG = MainActivity::class.qualifiedName
    internal lateinit var bottomSheetDialog: BottomSheetDialog
    var bottom_menu: RecyclerView? = null
    lateinit var naviganitonMenuAdapter: NaviganitonMenuAdapter
    internal lateinit var bottomMenuCurrentItem: RelativeLayout
    internal lateinit var bottomMenuCurrentItemIcon: ImageView
    internal lateinit var bottomMenuCurrentItemName: TextView
    internal lateinit var bottomMenuAdapter: BottomMenuAdapter
    internal lateinit var fabMenuList: MutableList<BottomMenuAdapter.MenuItem>
    internal lateinit var itemMenuList: MutableList<BottomMenuAdapter.MenuItem>
    private lateinit var addDeviceMethodList: MutableList<BottomMenuAdapter.MenuItem>
    /**
     * These three IDs come only from the launch intent. They stay null when the activity was not
     * opened from a notification.
     */
    private var notificationTuyaDeviceID: String? = null
    internal var notificationFolderID: Long? = null
    private var notificationDeviceHWID: Long? = null
    var newsFragment: NewsFragment? = null
    var contactsFragment: ContactsFragment? = null
    private var settingsFragment: SettingsFragment? = null
}
