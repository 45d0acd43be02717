/*
 * Lets the user browse a cloud tree of folders and devices and pick whole devices or single
 * channels, then returns the picks as JSON. onCreate reads the intent extras and builds the tap
 * listener, then calls chooseFolder with the signed account's root ID. chooseFolder fetches that
 * directory on a background thread and passes the built tree to chooseItem, which shows a new
 * DeviceAndFolderFragment and gives it devsList. Taps change devsList, and showDeviceCount then
 * updates the counter and saveEnabled. Back navigation goes up through backFolder or asks before
 * leaving, and proccess ends the activity with result code 17.
 */
package com.zenlero.cloudmanager

import android.app.Dialog
import android.content.res.Configuration
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.zenlero.cloudapi.CloudApiManager
import com.zenlero.cloudapi.json.GetDeviceListDirContentRequest
import com.zenlero.cloudapi.json.GetUserDeviceListDirContentResponse
import com.zenlero.cloudapi.utils.showCloudError
import com.zenlero.cloudmanager.devicetree.CloudDevChannels
import com.zenlero.cloudmanager.devicetree.DevChannels
import com.zenlero.cloudmanager.devicetree.DeviceAndFolderListAdapterListener
import com.zenlero.cloudmanager.devicetree.DeviceItem
import com.zenlero.cloudmanager.devicetree.FolderItem
import com.zenlero.cloudmanager.devicetree.TreeItem
import com.zenlero.cloudmanager.devicetree.buildLocalTree
import com.zenlero.cloudmanager.devicetree.skipRecursiveFieldsStrategy
import com.zenlero.cloudmanager.utils.AppSettings
import com.zenlero.cloudmanager.utils.animationEndToStart
import com.zenlero.cloudmanager.utils.animationEndToStartExit
import com.zenlero.cloudmanager.utils.animationStartToEnd
import com.zenlero.cloudmanager.utils.animationStartToEndExit
import com.zenlero.cloudmanager.utils.hideKeyboard
import com.zenlero.cloudmanager.utils.setDialogWidth

import org.jetbrains.anko.doAsync

import java.io.IOException

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

public class ChooseMultiplyCloudCamerasActivity: SwipeRightActivity() {

    private val TAG = ChooseMultiplyCloudCamerasActivity::class.qualifiedName

    /**
     * Item whose contents are on screen. The home button and right swipe read its parent to choose
     * between going up a level and asking to exit.
     */
    private var currentFolder: TreeItem? = null
    private var excludeFolder: TreeItem? = null
    private var deviceAndFolderFragment: DeviceAndFolderFragment? = null
    /**
     * Picks which of the save and next buttons is shown. Both run proccess, so only the button
     * differs.
     */
    var showNextButton = false
    private var currentDialog: Dialog? = null
    /**
     * Selected device/channel pairs. A device with one channel is stored with channel 0. Removal
     * builds a new DevChannels, so it finds an entry only through that class's equals.
     */
    internal var devsList: MutableList<DevChannels> = mutableListOf()
    /**
     * Parsed from a JSON extra such as "[3,7]" and handed to every fragment this activity creates.
     * It stays empty when the extra is missing or empty.
     */
    private var filteredUDIDList = arrayListOf<Int>()

    /**
     * Gates the save and next clicks and decides whether askUserForExit shows a confirmation.
     * showDeviceCount sets it to true only when something is selected.
     */
    var saveEnabled: Boolean = true
        set(value) {
            field = value
            val textColor = if (value)
                ContextCompat.getColor(this, R.color.general_text_color_2)
            else
                ContextCompat.getColor(this,
                        R.color.general_text_color_2_disabled)
            // The setter looks up views, so it must not run before setContentView in onCreate.
            findViewById<TextView>(R.id.save_text).setTextColor(textColor)
            findViewById<TextView>(R.id.next_text).setTextColor(textColor)
            findViewById<ImageView>(R.id.next_arrow_img).setColorFilter(textColor)
        }

    private lateinit var deviceAndFolderListAdapterListener: DeviceAndFolderListAdapterListener

    var showRecordingHint = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_choose_multiply_cloud_cameras)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        if (intent != null) {
            title = intent.getStringExtra("title_intent_name")

            showNextButton = intent.getBooleanExtra("show_next_button_intent_name", false)

            showRecordingHint = intent.getBooleanExtra("show_hint_recording_cameras_intent_name", false)

            val filteredUDIDListParam = intent.getStringExtra("filtered_udid_list_intent_name")
            // A missing or empty extra keeps the empty list created with the field.
            if (filteredUDIDListParam != null && filteredUDIDListParam.isNotEmpty()) {
                val type = object : TypeToken<ArrayList<Int>>() {

                }.type
                filteredUDIDList = Gson().fromJson<ArrayList<Int>>(filteredUDIDListParam, type)
            }
        }

        val appSettings = AppSettings.getInstance(this)
        // Finds the account whose login matches signedAccount. If none matches, cloudID falls back
        // to 0 and that value is still requested.
        val account = appSettings.accounts.firstOrNull {
            it.login == appSettings.signedAccount
        }        
        val cloudID = account?.rootID ?: 0L

        deviceAndFolderListAdapterListener = object : DeviceAndFolderListAdapterListener {
            // Folder taps load that folder from the server. For a multi-channel device, channel <
            // 0 means the device row itself was tapped, so it is opened as a level listing its
            // channels; otherwise that channel is toggled. A device with channels <= 0 changes
            // nothing, but the count is refreshed anyway.
            override fun onTap(item: TreeItem, selected: Boolean, channel: Int) {
                when (item) {
                    is FolderItem -> {
                        this@ChooseMultiplyCloudCamerasActivity.chooseFolder(item.cloudID)
                    }
                    is DeviceItem -> {
                        when {
                            item.channels == 1 -> {
                                if (selected)
                                    devsList.add(DevChannels(item, 0))
                                else
                                    devsList.remove(DevChannels(item, 0))
                            }                                

                            item.channels > 1 -> {
                                if (channel < 0)
                                    chooseItem(item)
                                else
                                    if (selected)
                                        devsList.add(DevChannels(item, channel))
                                    else devsList.remove(DevChannels(item, channel))
                            }                                
                        }
                    }
                }
                showDeviceCount()
            }

            // Long presses are ignored on this screen.
            override fun onLongTouch(item: TreeItem) {
            }

            override fun onLongTouchEnd(item: TreeItem) {
            }

        }

        // Loads asynchronously, so the fragment appears only after the request finishes. Until
        // then currentFolder and deviceAndFolderFragment stay null.
        chooseFolder(cloudID)        

        // devsList starts empty, so this greys out save and next at start.
        showDeviceCount()

        if (showNextButton) {
            findViewById<LinearLayout>(R.id.save_button).visibility = View.GONE
            findViewById<LinearLayout>(R.id.next_btn).visibility = View.VISIBLE
        } else {
            findViewById<LinearLayout>(R.id.save_button).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.next_btn).visibility = View.GONE
        }

        findViewById<LinearLayout>(R.id.save_button).setOnClickListener {
            if (saveEnabled)
                proccess()
        }

        findViewById<LinearLayout>(R.id.next_btn).setOnClickListener {
            if (saveEnabled)
                proccess()
        }

        // Empties the selection and refreshes the fragment so its marks clear. Recounting then
        // disables save and next again.
        findViewById<LinearLayout>(R.id.clear_button).setOnClickListener {
            devsList.clear()
            deviceAndFolderFragment?.refresh()
            showDeviceCount()
        }

        if (showRecordingHint)
            showUserCameraSelectionHint()
    }

    /**
     * Converts each DevChannels to CloudDevChannels and serializes them with the
     * skipRecursiveFieldsStrategy exclusion. The JSON goes on the activity's own intent, which is
     * returned with result code 17.
     */
    fun proccess() {
        val outList = devsList.map {
            CloudDevChannels(it)
        }
        val gson = GsonBuilder().addSerializationExclusionStrategy(skipRecursiveFieldsStrategy).create()
        val payload = gson.toJson(outList)
        intent.putExtra("cloud_multiply_selection_result_intent_name", payload)
        setResult(17, intent)
        finish()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Drops any open dialog on rotation or other changes. Its dismiss listener then clears
        // currentDialog.
        currentDialog?.dismiss()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Goes up only when the shown item has parentCloudID > 0. At the root, or before
            // anything has loaded, it asks to exit instead.
            android.R.id.home -> {
                currentFolder?.let {
                    val parentCloudID = it.parentCloudID
                    if (parentCloudID > 0)
                        backFolder()
                    else askUserForExit()
                } ?: run {
                    askUserForExit()
                }

                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    /**
     * Builds a new fragment on every call instead of reusing the old one. The path label follows
     * the new currentFolder.
     */
    fun chooseItem(item: TreeItem) {
        currentFolder = item

        findViewById<TextView>(R.id.current_path).text = currentFolder?.fullName()

        val newFragment = DeviceAndFolderFragment()
        newFragment.initDevices(this, item, devsList, filteredUDIDList)
        newFragment.setFolderListAdapterListener(deviceAndFolderListAdapterListener)
        deviceAndFolderFragment = newFragment

        deviceAndFolderFragment?.let { deviceAndFolderFragment ->
            excludeFolder?.let { item -> deviceAndFolderFragment.excludeItem(item) }
        }

        supportFragmentManager.beginTransaction().apply {
            setCustomAnimations(animationStartToEnd, animationStartToEndExit)
            replace(com.zenlero.pro.R.id.content_block, deviceAndFolderFragment!!)
            // Allowing state loss keeps the commit from throwing when this runs from a network
            // callback after the activity's state was saved.
            commitAllowingStateLoss()
        }
    }

    /**
     * Runs a blocking Retrofit execute on a doAsync thread, and every result is shown through
     * runOnUiThread. An IOException or a non-2xx response shows error -1. A body with a non-zero
     * error_code shows that code, or -1 if the body is null.
     */
    fun chooseFolder(cloudID: Long) {
        doAsync {
            val appSettings = AppSettings.getInstance(this@ChooseMultiplyCloudCamerasActivity)
            val account = appSettings.currentAccount

            val cloudApiManager = CloudApiManager.getInstance(this@ChooseMultiplyCloudCamerasActivity)
            val response = try {
                cloudApiManager.zenleroAPI.getUserDeviceListDirContent(GetDeviceListDirContentRequest(cloudID)).execute()
            } catch (e: IOException) {
                runOnUiThread {
                    showCloudError(this@ChooseMultiplyCloudCamerasActivity, -1)
                }
                return@doAsync
            }

            if (response.isSuccessful) {
                val responseUser = response.body()

                if (responseUser != null && responseUser.error_code == 0) {

                    // The tree is built off the UI thread, and only the fragment swap runs on it.
                    val device = buildLocalTree(responseUser)
                    runOnUiThread {
                        chooseItem(device)
                    }

                } else {
                    runOnUiThread {
                        showCloudError(this@ChooseMultiplyCloudCamerasActivity, responseUser?.error_code ?: -1)
                    }
                }

            } else {

                runOnUiThread {
                    showCloudError(this@ChooseMultiplyCloudCamerasActivity, -1)
                }
            }
        }
    }

    /**
     * Moves one level up. The work starts on a doAsync thread only while the fragment is visible,
     * and the request itself is enqueued so Retrofit calls back asynchronously.
     */
    fun backFolder() {
        doAsync {
            if (deviceAndFolderFragment?.isVisible == true) {
                val appSettings = AppSettings.getInstance(this@ChooseMultiplyCloudCamerasActivity)
                deviceAndFolderFragment?.isRoot()!!

                // The parent ID comes from the fragment's current item. If there is none, it falls
                // back to the root of the account matching currentAccount, and then to -1. Only
                // IDs > 0 are requested, so otherwise nothing happens.
                val parentCloudID = deviceAndFolderFragment?.getCurrentItem()?.parentCloudID
                        ?: appSettings.accounts.firstOrNull {
                                    it.login == appSettings.currentAccount }?.rootID ?: -1L


                val cloudApiManager = CloudApiManager.getInstance(this@ChooseMultiplyCloudCamerasActivity)

                if (parentCloudID > 0) {
                    cloudApiManager.zenleroAPI.getUserDeviceListDirContent(GetDeviceListDirContentRequest(parentCloudID)).enqueue(
                            object : Callback<GetUserDeviceListDirContentResponse> {


                                override fun onFailure(call: Call<GetUserDeviceListDirContentResponse>, t: Throwable) {
                                    runOnUiThread {
                                        showCloudError(this@ChooseMultiplyCloudCamerasActivity, -1)
                                    }
                                }

                                // Everything here runs on the UI thread. A 2xx response with a
                                // null body, or a body with a non-zero error_code, falls to
                                // showCloudError.
                                override fun onResponse(call: Call<GetUserDeviceListDirContentResponse>, responseUser: Response<GetUserDeviceListDirContentResponse>) {
                                    runOnUiThread {
                                        val responseUserContent = responseUser.body()

                                        if (responseUserContent != null && responseUserContent.error_code == 0) {
                                            val device = buildLocalTree(responseUserContent)
                                            val newFragment = DeviceAndFolderFragment()

                                            device?.let { rootItem ->
                                                newFragment.initDevices(this@ChooseMultiplyCloudCamerasActivity, rootItem, devsList, filteredUDIDList)

                                                newFragment.setFolderListAdapterListener(deviceAndFolderListAdapterListener)

                                                deviceAndFolderFragment = newFragment

                                                deviceAndFolderFragment?.let { devFragment ->
                                                    excludeFolder?.let { devFragment.excludeItem(it) }
                                                }

                                                supportFragmentManager.beginTransaction().apply {

                                                    // Uses the end-to-start animations, reversing the
                                                    // ones chooseItem uses, so going up looks like
                                                    // moving back.
                                                    setCustomAnimations(animationEndToStart,
                                                            animationEndToStartExit)
                                                    replace(com.zenlero.pro.R.id.content_block, deviceAndFolderFragment!!)
                                                    commitAllowingStateLoss()
                                                }

                                                // Unlike chooseItem, currentFolder and the path
                                                // label are updated only after the transaction is
                                                // queued.
                                                currentFolder = device

                                                findViewById<TextView>(R.id.current_path).text = currentFolder?.fullName()

                                            }
                                        } else {
                                            showCloudError(this@ChooseMultiplyCloudCamerasActivity,
                                                    responseUserContent?.error_code ?: -1)
                                        }
                                    }
                                }

                            }
                    )
                }
            }
        }
    }

    /**
     * Checks the parent object of the fragment's current item, while the home button checks
     * parentCloudID. The two back paths can therefore decide differently for the same item.
     */
    override fun onBackPressed() {
        deviceAndFolderFragment?.getCurrentItem()?.let { currentItem ->

            currentItem.parent?.let {

                backFolder()

                deviceAndFolderFragment?.isRoot()
            } ?: run {
                askUserForExit()
            }
        } ?: run {
            askUserForExit()
        }
    }

    /**
     * The only place that sets saveEnabled, so every change to devsList is followed by a call
     * here.
     */
    fun showDeviceCount() {
        findViewById<TextView>(R.id.cameras_number).text = devsList.size.toString()
        saveEnabled = devsList.isNotEmpty()
    }

    override fun onStart() {
        // Moves focus to the save button and hides the keyboard before the base onStart runs.
        findViewById<LinearLayout>(R.id.save_button).requestFocus()
        hideKeyboard(this)
        super.onStart()
    }

    /**
     * With nothing selected, it finishes at once without calling setResult. With a selection, it
     * asks first.
     */
    fun askUserForExit() {
        val res = saveEnabled

        if (!res) {
            finish()
            return
        }

        runOnUiThread {

            hideKeyboard(this)

            val diag = Dialog(this)

            val yes_no_layout = layoutInflater.inflate(R.layout.yes_no_dialog, null)

            yes_no_layout.findViewById<TextView>(R.id.message).setText(R.string.wizards_common_interrupt_request)

            // Confirming returns result code 12 without the selection extra, then finishes.
            yes_no_layout.findViewById<View>(com.zenlero.pro.R.id.positive_btn).setOnClickListener {
                setResult(12)
                finish()

                diag.dismiss()
            }

            yes_no_layout.findViewById<View>(R.id.negative_btn).setOnClickListener {
                diag.dismiss()
            }

            diag.setOnDismissListener {
                currentDialog = null
            }

            diag.setContentView(yes_no_layout)

            setDialogWidth(this, diag)

            // Stored so onConfigurationChanged can dismiss it. The dismiss listener clears the
            // field again.
            currentDialog = diag

            diag.show()
        }
    }

    /**
     * Like onBackPressed, this goes up only when the item has a parent object. It reads
     * currentFolder rather than the fragment's current item.
     */
    override fun onSwipedRight() {
        currentFolder?.parent?.let {
            backFolder()

            deviceAndFolderFragment?.isRoot()

        } ?: run {
            askUserForExit()
        }
    }    
    
    /**
     * Shown from onCreate when the recording-hint extra is true.
     */
    fun showUserCameraSelectionHint() {
        runOnUiThread {

            hideKeyboard(this)

            val diag = Dialog(this)

            val cameras_hint_layout = layoutInflater
                    .inflate(R.layout.subscribtion_choose_cameras_hint_dialog, null)

            val radioBtn = cameras_hint_layout.findViewById<AppCompatCheckBox>(R.id.dont_show_again)

            cameras_hint_layout.findViewById<View>(com.zenlero.pro.R.id.positive_btn).setOnClickListener {
                diag.dismiss()
            }

            diag.setOnDismissListener {
                // Checked on every dismissal, not just the positive button. A checked box turns
                // the hint setting off and saves it.
                if (radioBtn.isChecked) {
                    AppSettings.getInstance(this).apply {
                        showChooseCamerasForRecordingHint = false
                        save()
                    }
                }
                currentDialog = null
            }

            diag.setContentView(cameras_hint_layout)

            // Uses 350f as the width argument here, while the exit dialog uses setDialogWidth's
            // default.
            setDialogWidth(this, diag, 350f)
            currentDialog = diag

            diag.show()
        }
    }

}
