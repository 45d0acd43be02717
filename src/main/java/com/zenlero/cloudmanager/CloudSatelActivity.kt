/*
 * Runs the screen for one alarm-panel device. It shows five pager pages, and every page is bound
 * to the hardware ID parsed from the device's MAC address. On creation it asks the settings
 * endpoint for a stored PIN and starts a polling loop. Each device-state response is pushed to all
 * fragments through the adapter's sync, and only then is a one-shot Timer armed for the next
 * request. Fragments call back into the activity through lambdas for error display, forced
 * refresh, PIN lookup and a shared bottom sheet that asks for an arm or isolation type. Closing or
 * destroying the screen cancels the pending timer task.
 */
package com.zenlero.cloudmanager

import android.app.Dialog
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.zenlero.cloudapi.CloudApiManager
import com.zenlero.cloudapi.json.DeviceHwidRequest
import com.zenlero.cloudapi.json.GetDeviceStateResponse
import com.zenlero.cloudapi.json.GetExternalDevicesSettingsResponse
import com.zenlero.cloudapi.json.SatelConfig
import com.zenlero.cloudapi.json.SatelExternalDevice
import com.zenlero.cloudapi.utils.CloudError
import com.zenlero.cloudapi.utils.showCloudError
import com.zenlero.cloudmanager.adapters.BottomMenuAdapter
import com.zenlero.cloudmanager.devicetree.CloudDeviceItem
import com.zenlero.cloudmanager.satelfragments.EventsSatelFragment
import com.zenlero.cloudmanager.satelfragments.OutputsListSatelFragment
import com.zenlero.cloudmanager.satelfragments.PartitionListSatelFragment
import com.zenlero.cloudmanager.satelfragments.RemoteControlSatelFragment
import com.zenlero.cloudmanager.satelfragments.SatelAbstractFragment
import com.zenlero.cloudmanager.satelfragments.ZoneListSatelFragment
import com.zenlero.cloudmanager.utils.hideKeyboard
import com.zenlero.cloudmanager.utils.macStrToLong
import com.zenlero.cloudmanager.utils.startLoadingAnimation
import com.zenlero.cloudmanager.utils.stopLoadingAnimation
import kotlinx.android.synthetic.main.activity_cloud_satel.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.Timer
import java.util.TimerTask

/**
 * A right swipe finishes the screen only while closableBySwipe is true, which the pager keeps
 * updated.
 */
class CloudSatelActivity : SwipeRightActivity() {

    /**
     * Assigned only from the "device" intent extra in onCreate, so the screen needs that extra.
     * Its addressMAC supplies the hwid for every request, its name the toolbar title and its
     * password the fallback PIN.
     */
    private lateinit var currentDev: CloudDeviceItem

    /**
     * One dialog serves both the arm-type and the isolation-type menus. It is created in
     * initBottomMenu, which must run before askUserArmType or askUserIsolationType.
     */
    private lateinit var bottomSheetDialog: BottomSheetDialog

    private var viewPagerFragmentAdapter: ViewPagerFragmentAdapter? = null

    private val TAG = CloudSatelActivity::class.qualifiedName

    /**
     * This is a gap after each handled response, not a fixed rate. If a reply takes 500 ms,
     * requests start about 2500 ms apart.
     */
    private val GET_DEVICE_STATE_REQUEST_PERIOD_MSEC = 2000L

    /**
     * typeID is the value passed to armTypeChosenCallback: menu ID 13 gives FULL (1), and so on up
     * to 16, which gives STAY_NO_DELAY (4).
     */
    enum class SatelArmType(val typeID: Int) {
        FULL(1),
        FULL_BYPASS(2),
        STAY(3),
        STAY_NO_DELAY(4)
    }

    /**
     * Built in onCreate before initBottomMenu, which hands it to the adapter as the starting list.
     */
    lateinit var armTypeMenuList: ArrayList<BottomMenuAdapter.MenuItem>

    /**
     * Replaced each time a fragment asks for an arm type, so only the most recent requester gets
     * the choice. The no-op default makes a click before any request do nothing.
     */
    var armTypeChosenCallback: (typeId: Int) -> Unit = {}

    /**
     * Menu ID 17 maps to ISOLATED (1) and 18 to INHIBITED (2).
     */
    enum class SatelIsolationType(val typeID: Int) {
        ISOLATED(1),
        INHIBITED(2)
    }

    var isolationTypeChosenCallback: (typeId: Int) -> Unit = {}

    /**
     * Holds only the latest scheduled task. Its cancel also stops the Timer that owns it, which
     * ends the polling chain.
     */
    private var satelConfigTimerTask: TimerTask? = null

    /**
     * True only while the pager rests on page 0 with no pixel offset.
     */
    private var closableBySwipe: Boolean = true

    lateinit var zoneIsolationTypeMenuList: ArrayList<BottomMenuAdapter.MenuItem>

    private var bottomMenu: RecyclerView? = null

    private lateinit var bottomMenuAdapter: BottomMenuAdapter

    private var currentDialog: Dialog? = null


    /**
     * Empty until initPinCode finds a PIN stored on the device. While it is empty, requestPinCode
     * falls back to the device password or the prompt.
     */
    private var pinCode : String = ""


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_cloud_satel)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Labels and icons are matched by index: row i of the menu gets label i and icon i.
        val satelArmTypes = arrayOf(getString(R.string.devices_settings_external_devices_satel_arm_arm_mode_1),
            getString(R.string.devices_settings_external_devices_satel_arm_arm_mode_2),
            getString(R.string.devices_settings_external_devices_satel_arm_arm_mode_3),
            getString(R.string.devices_settings_external_devices_satel_arm_arm_mode_4))
        val armTypeIconIDs = arrayOf(
            R.drawable.satel_lock_red,
            R.drawable.satel_lock_yellow,
            R.drawable.satel_lock_gray,
            R.drawable.satel_lock_blue)

        // Menu item IDs 13..18 are handled in mOnArmTypeMenuClickedListener
        armTypeMenuList = arrayListOf(
            BottomMenuAdapter.MenuItem(satelArmTypes[0], armTypeIconIDs[0], 13),
            BottomMenuAdapter.MenuItem(satelArmTypes[1], armTypeIconIDs[1], 14),
            BottomMenuAdapter.MenuItem(satelArmTypes[2], armTypeIconIDs[2], 15),
            BottomMenuAdapter.MenuItem(satelArmTypes[3], armTypeIconIDs[3], 16)
        )
        val satelZoneIsolationTypes = arrayOf(getString(R.string.devices_settings_external_devices_satel_zone_bypass),
            getString(R.string.devices_settings_external_devices_satel_zone_inhibit))
        val zoneIsolationIcons = arrayOf(
            R.drawable.satel_zone_isolated,
            R.drawable.satel_zone_inhibited
        )
        zoneIsolationTypeMenuList = arrayListOf(
            BottomMenuAdapter.MenuItem(satelZoneIsolationTypes[0], zoneIsolationIcons[0], 17),
            BottomMenuAdapter.MenuItem(satelZoneIsolationTypes[1], zoneIsolationIcons[1], 18)
        )

        // The cast assumes the extra holds a CloudDeviceItem. A missing or different extra fails
        // here or at the first currentDev read.
        if (intent != null) {
            currentDev = intent.getSerializableExtra("device") as CloudDeviceItem
        }

        // The same landscape check is repeated in onStart and onConfigurationChanged, so the
        // fullscreen flag follows rotation and is restored whenever the activity returns.
        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
        } else {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
        }

        supportActionBar?.title = currentDev.name

        // Must run after armTypeMenuList is built, because the adapter starts from that list.
        initBottomMenu()

        initPagerFragments()

        // The pager stays hidden until the first successful state response makes it visible. It
        // stays hidden while requests keep failing.
        viewpager.visibility = View.GONE
        // Maps nav items to page indexes. onPageSelected holds the reverse mapping, and the two
        // must change together. Returning true lets the tapped item show as selected.
        navigation.setOnNavigationItemSelectedListener {

            when (it.itemId) {
                R.id.nav_remote_control -> {
                    viewpager.setCurrentItem(0, true)
                }
                R.id.nav_partititon -> {
                    viewpager.setCurrentItem(1, true)
                }
                R.id.nav_log -> {
                    viewpager.setCurrentItem(2, true)
                }
                R.id.nav_sensor -> {
                    viewpager.setCurrentItem(3, true)
                }
                R.id.nav_doors -> {
                    viewpager.setCurrentItem(4, true)
                }
            }

            true
        }

        // Shows the loading overlay. The settings response, its failure or any state response can
        // hide it, whichever arrives first.
        initPinCode()

        // Starts the polling chain. From here on each finished request arms the next one.
        updateDataTimer()
    }

    /**
     * The order of this list is the page order (remote control, partitions, events, zones,
     * outputs). Both the nav listener and onPageSelected depend on it.
     */
    private fun initPagerFragments() {
        viewPagerFragmentAdapter = ViewPagerFragmentAdapter(this)
        // createFragment returns these exact instances, so the hooks set here stay attached to the
        // fragments that are displayed.
        viewPagerFragmentAdapter?.arrayList = arrayListOf(
            RemoteControlSatelFragment().apply {
                hwid = macStrToLong(currentDev.addressMAC)
                // Fragments may pass every result code here. Success codes are dropped, so only
                // failures open a dialog.
                onCloudAPIError = { error: Int ->
                    if (error != CloudError.SUCCESS.errorCode) {
                        showCloudError(this@CloudSatelActivity, error)
                    }
                }
                // Sends one extra state request with a no-op finish. It arms no timer, so the
                // regular chain keeps its own rhythm.
                forceUpdateData = { updateData {} }
                // Opens the shared sheet and stores this fragment's result lambda, so a tap on IDs
                // 13–16 reaches this fragment.
                onRequestArmTypeBottomSheet = { askUserArmTypeResult ->
                    askUserArmType()
                    armTypeChosenCallback = askUserArmTypeResult
                }
                getPinCode = { request -> requestPinCode(request) }
            },
            PartitionListSatelFragment().apply {
                hwid = macStrToLong(currentDev.addressMAC)
                onCloudAPIError = { error: Int ->
                    if (error != CloudError.SUCCESS.errorCode) {
                        showCloudError(this@CloudSatelActivity, error)
                    }
                }
                forceUpdateData = { updateData {} }
                onRequestArmTypeBottomSheet = { askUserArmTypeResult ->
                    askUserArmType()
                    armTypeChosenCallback = askUserArmTypeResult
                }

                getPinCode = { request -> requestPinCode(request) }
            },
            EventsSatelFragment().apply {
                hwid = macStrToLong(currentDev.addressMAC)
                onCloudAPIError = { error: Int ->
                    if (error != CloudError.SUCCESS.errorCode) {
                        showCloudError(this@CloudSatelActivity, error)
                    }
                }
            },
            ZoneListSatelFragment().apply {
                hwid = macStrToLong(currentDev.addressMAC)
                onCloudAPIError = { error: Int ->
                    if (error != CloudError.SUCCESS.errorCode) {
                        showCloudError(this@CloudSatelActivity, error)
                    }
                }
                forceUpdateData = { updateData {} }
                // The lambda is stored as isolationTypeChosenCallback, so taps on IDs 17 and 18
                // reach the zone list.
                onRequestIsolationTypeBottomSheet = { askUserArmTypeResult ->
                    askUserIsolationType()
                    isolationTypeChosenCallback = askUserArmTypeResult
                }
                getPinCode = { request -> requestPinCode(request) }
            },
            OutputsListSatelFragment().apply {
                hwid = macStrToLong(currentDev.addressMAC)
                onCloudAPIError = { error: Int ->
                    if (error != CloudError.SUCCESS.errorCode) {
                        showCloudError(this@CloudSatelActivity, error)
                    }
                }
                forceUpdateData = { updateData {} }
                getPinCode = { request -> requestPinCode(request) }

            }
        )
        viewpager.adapter = viewPagerFragmentAdapter

        // Keeps the bottom navigation in step with swipes and tracks whether a swipe may close the
        // screen.
        viewpager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)

                val id = when (position) {
                    0 -> R.id.nav_remote_control
                    1 -> R.id.nav_partititon
                    2 -> R.id.nav_log
                    3 -> R.id.nav_sensor
                    4 -> R.id.nav_doors
                    else -> R.id.nav_remote_control
                }

                // When the user swipes, the matching nav item is checked and the newly shown
                // fragment gets setupActivity. The position always indexes the list, because the
                // page count is the list size.
                navigation.menu.findItem(id).isChecked = true
                viewPagerFragmentAdapter?.arrayList?.get(position)?.setupActivity(this@CloudSatelActivity)
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // Recomputed on every scroll frame. Dragging off page 0 makes the pixel offset
                // non-zero, so the flag is false until the pager settles back on page 0.
                closableBySwipe = position == 0 && positionOffsetPixels == 0
                super.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

        })
    }

    /**
     * Inflates the sheet once. The same RecyclerView and adapter show both menus, and setList
     * swaps the rows.
     */
    fun initBottomMenu() {
        val modalBottomSheet = layoutInflater.inflate(R.layout.satel_arm_type_bottom_menu, null)
        bottomMenu = modalBottomSheet.findViewById(R.id.bottom_menu)

        bottomSheetDialog = BottomSheetDialog(this)

        // Back and D-pad left hide the sheet. The key is then also passed to the dialog's
        // onKeyDown, whose return value becomes the listener's result. A null event is consumed.
        bottomSheetDialog.setOnKeyListener { _, keyCode, event ->
            if (event != null) {
                Log.e(TAG, "CODE ${event.keyCode}")
                when (event.keyCode) {
                    KeyEvent.KEYCODE_DPAD_LEFT -> bottomSheetDialog.hide()
                    KeyEvent.KEYCODE_BACK -> bottomSheetDialog.hide()
                }

                bottomSheetDialog.onKeyDown(keyCode, event)
            } else {
                true
            }
        }
        bottomSheetDialog.setContentView(modalBottomSheet)

        // Each time it is shown, the sheet opens fully expanded. skipCollapsed and isHideable make
        // a downward drag dismiss it instead of leaving it half open. design_bottom_sheet is the
        // Material container holding the content.
        bottomSheetDialog.setOnShowListener { dialog ->
            val d = dialog as BottomSheetDialog
            val bottomSheet = d.findViewById<FrameLayout>(R.id.design_bottom_sheet)
            val behavior = BottomSheetBehavior.from(bottomSheet!!)
            behavior.state = BottomSheetBehavior.STATE_EXPANDED
            BottomSheetBehavior.from(bottomSheet).skipCollapsed = true
            BottomSheetBehavior.from(bottomSheet).isHideable = true

        }

        bottomMenuAdapter =
            BottomMenuAdapter(
                this,
                armTypeMenuList,
                false
            )
        bottomMenuAdapter.doNotChangeIconColor = true
        bottomMenuAdapter.setOnMenuClickedListener(mOnArmTypeMenuClickedListener)
        bottomMenu?.adapter = bottomMenuAdapter

        if (bottomMenu != null) {
            bottomMenu!!.setHasFixedSize(false)
            bottomMenu!!.layoutManager = LinearLayoutManager(this)
            bottomMenu!!.adapter = bottomMenuAdapter
        }
    }

    // IDs match the menu items built in onCreate
    private var mOnArmTypeMenuClickedListener = object : BottomMenuAdapter.OnMenuClickedListener {
        // One listener serves both menus because their IDs don't overlap. For example, tapping the
        // third arm row (ID 15) calls armTypeChosenCallback(3). An unknown ID only hides the
        // sheet.
        override fun onMenuClicked(uniqueID: Int) {
            when (uniqueID) {
                13 -> {
                    armTypeChosenCallback(SatelArmType.FULL.typeID)
                }
                14 -> {
                    armTypeChosenCallback(SatelArmType.FULL_BYPASS.typeID)
                }
                15 -> {
                    armTypeChosenCallback(SatelArmType.STAY.typeID)
                }
                16 -> {
                    armTypeChosenCallback(SatelArmType.STAY_NO_DELAY.typeID)
                }
                17 -> {
                    isolationTypeChosenCallback(SatelIsolationType.ISOLATED.typeID)
                }
                18 -> {
                    isolationTypeChosenCallback(SatelIsolationType.INHIBITED.typeID)
                }
            }

            // The sheet hides after every tap, whichever menu was showing.
            bottomSheetDialog.hide()
        }
    }

    override fun onStart() {
        super.onStart()
        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
        } else {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
        }
    }

    /**
     * While closableBySwipe is false, for example on any page but the first, the swipe is ignored
     * here.
     */
    override fun onSwipedRight() {
        if (closableBySwipe) {
            closeActivity()
        }
    }

    /**
     * Called only for configuration changes the activity handles itself. Here it reapplies the
     * fullscreen rule for the new orientation.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
        } else {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                closeActivity()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Goes through closeActivity instead of super, so the timer is cancelled before finish.
     */
    override fun onBackPressed() {
        closeActivity()
    }

    /**
     * Cancelling first stops a pending task from starting another request after finish.
     */
    fun closeActivity() {
        satelConfigTimerTask?.cancel()
        finish()
    }

    override fun onDestroy() {
        // Also covers endings that bypass closeActivity, such as the system destroying the
        // activity.
        satelConfigTimerTask?.cancel()
        super.onDestroy()
    }

    /**
     * The overlay fades in from alpha 0 over 5000 ms. Its empty click listener consumes taps, so
     * controls underneath can't be used while loading. The call with loading_image resolves to the
     * imported utility overload, not to this method.
     */
    fun startLoadingAnimation() {
        hideKeyboard()
        loading_frame.alpha = 0f
        loading_frame.setOnClickListener{}
        loading_frame.visibility = View.VISIBLE
        loading_frame.animate()
            .alpha(1f)
            .setDuration(5000)
            .setListener(null)
        startLoadingAnimation(loading_image)

    }

    /**
     * Hides the overlay at once, without a fade.
     */
    fun stopLoadingAnimation() {
        loading_frame.visibility = View.GONE
        stopLoadingAnimation(loading_image)
    }

    /**
     * Serves pre-built fragments rather than creating new ones, so the fragments in arrayList are
     * the ones on screen.
     */
    inner class ViewPagerFragmentAdapter(fragmentActivity: FragmentActivity) : FragmentStateAdapter(fragmentActivity) {
        var arrayList: ArrayList<SatelAbstractFragment> = ArrayList()

        override fun getItemCount(): Int {
            return arrayList.size
        }

        override fun createFragment(position: Int): SatelAbstractFragment {
            return arrayList[position]
        }

        /**
         * Pushes the config to every fragment, including pages not currently visible.
         */
        fun sync(satelConfig: SatelConfig) {
            arrayList.forEach {
                it.satelConfigUpdated(satelConfig)
            }
        }
    }

    /**
     * Sends one request and, once its callback finishes, schedules this method again after the
     * period. Each round uses a fresh Timer, which cancels itself in run before recursing, so each
     * round leaves one pending task.
     */
    fun updateDataTimer() {
        updateData {
            // A request still running when the screen closed ends the chain here.
            if (isFinishing || isDestroyed) return@updateData
            val timer = Timer("SatelConfigTimerTask", false)
            val ttask: TimerTask = object : TimerTask() {
                override fun run() {
                    timer.cancel()
                    updateDataTimer()
                }

                // Stopping the Timer as well lets closeActivity and onDestroy end both the pending
                // task and its thread.
                override fun cancel(): Boolean {
                    timer.cancel()
                    return super.cancel()
                }
            }
            timer.schedule(ttask, GET_DEVICE_STATE_REQUEST_PERIOD_MSEC)
            // Stored so that closing the screen can cancel it.
            satelConfigTimerTask = ttask
        }
    }

    /**
     * finished runs right after a successful sync. On any error it runs only when showCloudError
     * invokes its callback, and not at all once the activity is finishing, so polling depends on
     * that callback.
     */
    fun updateData(finished: () -> Unit = {}) {
        CloudApiManager.getInstance(this)
            .zenleroAPI
            .getDeviceState(DeviceHwidRequest(macStrToLong(currentDev.addressMAC)))
            .enqueue(object : Callback<GetDeviceStateResponse> {
                override fun onResponse(call: Call<GetDeviceStateResponse>, response: Response<GetDeviceStateResponse>) {
                    // A state response, even a failed one, hides the overlay. onFailure leaves it
                    // as it is.
                    stopLoadingAnimation()
                    if (response.isSuccessful) {
                        val body: GetDeviceStateResponse? = response.body()
                        if (body != null) {
                            if (body.error_code == CloudError.SUCCESS.errorCode) {

                                Log.e(TAG, body.satelConfig.partitionsCounter.toString())

                                viewpager.visibility = View.VISIBLE
                                // The config is synced before finished, so every fragment has the
                                // new state before the next timer is armed.
                                viewPagerFragmentAdapter?.sync(body.satelConfig)

                                finished()
                            } else {
                                showError(body.error_code) {
                                    finished()
                                }
                            }
                        } else {
                            showError(CloudError.UNKNOWN.errorCode) {
                                finished()
                            }
                        }
                    } else {
                        showError(CloudError.UNKNOWN.errorCode) {
                            finished()
                        }
                    }
                }

                override fun onFailure(call: Call<GetDeviceStateResponse>, t: Throwable) {
                    // A network or parsing failure with no HTTP response is reported as the
                    // UNKNOWN error.
                    showError(CloudError.UNKNOWN.errorCode) {
                        finished()
                    }
                }
            })
    }

    fun askUserArmType() {
        // The list is swapped before showing, so the sheet never shows the other menu's rows.
        bottomMenuAdapter.setList(armTypeMenuList)
        bottomSheetDialog.show()
    }

    fun askUserIsolationType() {
        bottomMenuAdapter.setList(zoneIsolationTypeMenuList)
        bottomSheetDialog.show()
    }

    fun showError(error: Int, callback: () -> Unit = {}) {
        // A request still running when the screen closed shows no dialog on it.
        if (isFinishing) return
        showCloudError(this, error) {
            callback()
        }
    }

    /**
     * A PIN is kept only when the config is a SatelExternalDevice with storeDevicePinCode set.
     * Otherwise pinCode stays empty. Errors are shown and not retried.
     */
    fun initPinCode() {
        startLoadingAnimation()
        CloudApiManager.getInstance(this).zenleroAPI
            .getExternalDevicesSettings(DeviceHwidRequest(macStrToLong(currentDev.addressMAC)))
            .enqueue(object : Callback<GetExternalDevicesSettingsResponse> {
                override fun onResponse(
                    call: Call<GetExternalDevicesSettingsResponse>,
                    response: Response<GetExternalDevicesSettingsResponse>
                ) {
                    stopLoadingAnimation()
                    val body = response.body()
                    if (body != null) {
                        if (body.error_code != CloudError.SUCCESS.errorCode) {
                            showCloudError(this@CloudSatelActivity, body.error_code)
                        } else {
                            // The type check comes before the cast, so other device configs don't
                            // throw.
                            if (body.data.deviceConfig.configurationSettings is SatelExternalDevice) {
                                val device = body.data.deviceConfig.configurationSettings as SatelExternalDevice
                                if (device.storeDevicePinCode) {
                                    pinCode = device.devicePinCode
                                }
                            } else {
                                // не тот девайс
                                showCloudError(
                                    this@CloudSatelActivity,
                                    CloudError.UNKNOWN.errorCode
                                )
                            }
                        }
                    } else {
                        showCloudError(this@CloudSatelActivity, CloudError.UNKNOWN.errorCode)
                    }
                }

                override fun onFailure(call: Call<GetExternalDevicesSettingsResponse>, t: Throwable) {
                    stopLoadingAnimation()
                    showCloudError(this@CloudSatelActivity, CloudError.UNKNOWN.errorCode)
                }
            })
    }

    /**
     * Only the latest prompt's callback is kept. Starting a second prompt before the first returns
     * drops the first caller.
     */
    private var lastPinCodeReadyCallback : (String) -> Unit = {}

    /**
     * A PIN stored on the device is used first, then a non-empty password saved on the device item.
     * Only when both are empty does the PIN prompt open.
     */
    fun requestPinCode(pinCodeReady: (String) -> Unit) {
        if (pinCode.isNotEmpty()) {
            pinCodeReady(pinCode)
        } else if (currentDev.password.isEmpty()) {
            askUserPinCode(pinCodeReady)
        } else {
            pinCodeReady(currentDev.password)
        }
    }

    /**
     * runOnUiThread lets callers on any thread start the prompt activity.
     */
    private fun askUserPinCode(pinCodeReady: (String) -> Unit) {
        runOnUiThread {
            lastPinCodeReadyCallback = pinCodeReady
            startActivityForResult(Intent(this, AskUserPincodeActivity::class.java), 1)
        }
    }

    /**
     * Only result code 36 with the PIN extra reaches the stored callback, which gets an empty
     * string if the extra's value is null. The entered PIN is not saved in pinCode, so the next
     * request prompts again unless another source is set.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == 36) {
            if (data != null && data.hasExtra("pincode_intent_name")) {
                lastPinCodeReadyCallback(data.getStringExtra("pincode_intent_name") ?: "")
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }
}
