/*
 * Runs a step-by-step wizard that adds a device. It shows one fragment at a time in a single
 * container and ends by saving the device locally or registering it in the cloud. fragments is
 * always the six shared opening steps plus a device-specific list picked in setDeviceType, and
 * currentIndex marks the step on screen; next, prev, nextFragment and the error methods move
 * through that pair. Public methods let steps fill dev, run timers, report errors and trigger
 * addDevice. The next button is gated by nextEnabled, which stays off until permissions are
 * granted and the location settings check passes.
 */
package com.zenlero.cloudmanager

import android.Manifest
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.zenlero.cloudapi.CloudApiManager
import com.zenlero.cloudapi.json.AddUserDeviceRequest
import com.zenlero.cloudapi.json.ErrorResponse
import com.zenlero.cloudapi.utils.showCloudError
import com.zenlero.cloudmanager.devices.SdkType
import com.zenlero.cloudmanager.devicetree.ConnectionType
import com.zenlero.cloudmanager.devicetree.DeviceItem
import com.zenlero.cloudmanager.devicetree.DeviceType
import com.zenlero.cloudmanager.devicetree.FolderItem
import com.zenlero.cloudmanager.devicetree.TreeItem
import com.zenlero.cloudmanager.easywififragments.EasyWifiAbstractFragment
import com.zenlero.cloudmanager.easywififragments.EasyWifiAlreadyBoundErrorStep0
import com.zenlero.cloudmanager.easywififragments.EasyWifiBatteryCameraConfiguratingStep5
import com.zenlero.cloudmanager.easywififragments.EasyWifiBatteryCameraQRCodeStep4
import com.zenlero.cloudmanager.easywififragments.EasyWifiBatteryCameraResetStep3
import com.zenlero.cloudmanager.easywififragments.EasyWifiBootAndReadyStep5
import com.zenlero.cloudmanager.easywififragments.EasyWifiBootDeviceStep3
import com.zenlero.cloudmanager.easywififragments.EasyWifiChangePasswordStep8
import com.zenlero.cloudmanager.easywififragments.EasyWifiChooseDeviceStep2_2
import com.zenlero.cloudmanager.easywififragments.EasyWifiChoosePlugTypeStep2_3
import com.zenlero.cloudmanager.easywififragments.EasyWifiChooseRelayTypeStep2_3
import com.zenlero.cloudmanager.easywififragments.EasyWifiChooseSensorTypeStep2_3
import com.zenlero.cloudmanager.easywififragments.EasyWifiChooseWiFiAPStep2
import com.zenlero.cloudmanager.easywififragments.EasyWifiConnectAPStep4
import com.zenlero.cloudmanager.easywififragments.EasyWifiDoorbellConfiguratingStep5
import com.zenlero.cloudmanager.easywififragments.EasyWifiDoorbellQRCodeStep4
import com.zenlero.cloudmanager.easywififragments.EasyWifiDoorbellResetStep3
import com.zenlero.cloudmanager.easywififragments.EasyWifiElectricityWarning
import com.zenlero.cloudmanager.easywififragments.EasyWifiErrorStep0
import com.zenlero.cloudmanager.easywififragments.EasyWifiFirmwareUpdateStep7
import com.zenlero.cloudmanager.easywififragments.EasyWifiHelloStep1
import com.zenlero.cloudmanager.easywififragments.EasyWifiNameAndParentStep9
import com.zenlero.cloudmanager.easywififragments.EasyWifiReedSwitchConnectStep3
import com.zenlero.cloudmanager.easywififragments.EasyWifiRelay12VResetStep3
import com.zenlero.cloudmanager.easywififragments.EasyWifiRelay220VResetStep3
import com.zenlero.cloudmanager.easywififragments.EasyWifiRequestSentStep0
import com.zenlero.cloudmanager.easywififragments.EasyWifiResetDeviceStep4
import com.zenlero.cloudmanager.easywififragments.EasyWifiSetAPModeStep3
import com.zenlero.cloudmanager.easywififragments.EasyWifiSetupIntercomStep5
import com.zenlero.cloudmanager.easywififragments.EasyWifiSetupRelayStep5
import com.zenlero.cloudmanager.easywififragments.EasyWifiSetupSmartHubStep5
import com.zenlero.cloudmanager.easywififragments.EasyWifiSmartHubConnectStep3
import com.zenlero.cloudmanager.easywififragments.EasyWifiSmartHubResetStep4
import com.zenlero.cloudmanager.easywififragments.EasyWifiSmartLockConfiguratingStep5
import com.zenlero.cloudmanager.easywififragments.EasyWifiSmartLockResetStep3
import com.zenlero.cloudmanager.easywififragments.EasyWifiSmartMeterResetStep3
import com.zenlero.cloudmanager.easywififragments.EasyWifiSmartPlugResetStep3
import com.zenlero.cloudmanager.easywififragments.EasyWifiSmartPlugUkResetStep3
import com.zenlero.cloudmanager.easywififragments.EasyWifiStartConfigStep6
import com.zenlero.cloudmanager.easywififragments.EasyWifiStepFinal
import com.zenlero.cloudmanager.easywififragments.MenuTimer
import com.zenlero.cloudmanager.utils.AppSettings
import com.zenlero.cloudmanager.utils.TuyaManager
import com.zenlero.cloudmanager.utils.animationEndToStart
import com.zenlero.cloudmanager.utils.animationEndToStartExit
import com.zenlero.cloudmanager.utils.animationStartToEnd
import com.zenlero.cloudmanager.utils.animationStartToEndExit
import com.zenlero.cloudmanager.utils.hasPermission
import com.zenlero.cloudmanager.utils.hideKeyboard
import com.zenlero.cloudmanager.utils.macStrToLong
import com.zenlero.cloudmanager.utils.requestPermissions
import com.zenlero.cloudmanager.utils.setDialogWidth
import com.zenlero.cloudmanager.utils.startLoadingAnimation
import com.zenlero.cloudmanager.utils.stopLoadingAnimation

import java.util.Calendar

import org.jetbrains.anko.doAsync

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class EasyWifiAddDeviceActivity : SwipeRightActivity() {

    /**
     * Log tag, used only by the location-settings success log.
     */
    private val TAG = EasyWifiAddDeviceActivity::class.qualifiedName
    /**
     * Dialog currently on screen, if any. It is set when the exit prompt opens and cleared by that
     * prompt's dismiss listener, so onConfigurationChanged can close it.
     */
    private var currentDialog: Dialog? = null
    private val DEFAULT_LOGIN = "admin"
    /**
     * Candidate passwords handed out in order by getNextDefaultPassword; onCreate takes the first
     * one for dev.password.
     */
    private val DEFAULT_PASSWORDS = arrayOf("", "admin")
    /**
     * Position of the next candidate in DEFAULT_PASSWORDS. It keeps growing past the array end,
     * after which getNextDefaultPassword returns null until resetPasswordCounter sets it back to
     * 0.
     */
    private var currentPasswordIndex = 0

    /**
     * When non-empty in cloud mode, addDevice takes the TuyaManager path instead of the REST
     * request.
     */
    var tuyaDevId: String = ""
    var tuyaActivatorToken: String = ""
    /**
     * Device being built up by the wizard. onCreate seeds the login, password, SDK type, one
     * channel, camera type and MAC connection type, and setDeviceType later overwrites deviceType.
     */
    var dev: DeviceItem = DeviceItem()
    /**
     * Chooses in addDevice between cloud registration and saving into the local device tree. It is
     * read from the launching intent and forced to true by setNewAccountResult.
     */
    var isCloud = false
    /**
     * While true, the next button calls retry instead of next. Both error methods set it and retry
     * clears it.
     */
    var isOnErrorPageNow = false
    /**
     * Folder the device is meant for. onCreate swaps the passed copy for the matching node of the
     * stored tree, or uses the tree root when none is passed.
     */
    var currentFolder: TreeItem? = null
    /**
     * Result intent handed to every setResult call here; setNewAccountResult adds the account
     * email to it.
     */
    var finishIntent: Intent = Intent()
    /**
     * Steps shared by every device type, so they occupy indices 0 to 5 of fragments. Index 0 is
     * the error page that setError reuses, index 1 is where the wizard opens, and the
     * type-specific steps start at index 6.
     */
    val initFragments: ArrayList<EasyWifiAbstractFragment> = arrayListOf(
        EasyWifiErrorStep0(),
        EasyWifiHelloStep1(),
        EasyWifiChooseDeviceStep2_2(),
        EasyWifiChooseRelayTypeStep2_3(),
        EasyWifiChoosePlugTypeStep2_3(),
        EasyWifiChooseSensorTypeStep2_3()
    )
    /**
     * Each list below is appended to initFragments by setDeviceType. The trailing step comments
     * give wizard step numbers, not list positions.
     */
    val batteryCameraFragments: ArrayList<EasyWifiAbstractFragment> = arrayListOf(
        EasyWifiChooseWiFiAPStep2(),
        EasyWifiBatteryCameraResetStep3(), //Step3
        EasyWifiBatteryCameraQRCodeStep4(), //Step4
        EasyWifiBatteryCameraConfiguratingStep5(), //Step5
        EasyWifiNameAndParentStep9(),
        EasyWifiStepFinal()
    )
    val doorbellFragments: ArrayList<EasyWifiAbstractFragment> = arrayListOf(
        EasyWifiChooseWiFiAPStep2(),
        EasyWifiDoorbellResetStep3(), //Step3
        EasyWifiDoorbellQRCodeStep4(), //Step4
        EasyWifiDoorbellConfiguratingStep5(), //Step5
        EasyWifiNameAndParentStep9(),
        EasyWifiStepFinal()
    )
    val intercomFragments: ArrayList<EasyWifiAbstractFragment> = arrayListOf(
        EasyWifiChooseWiFiAPStep2(),
        EasyWifiSetAPModeStep3(), //Step3
        EasyWifiConnectAPStep4(), //Step4
        EasyWifiSetupIntercomStep5(), //Step5
        EasyWifiNameAndParentStep9(),
        EasyWifiStepFinal()
    )
    /**
     * The 12 V relay, 220 V switch, UK plug and power meter flows all begin with
     * EasyWifiElectricityWarning, ahead of the network choice.
     */
    val relay12vFragments: ArrayList<EasyWifiAbstractFragment> = arrayListOf(
        EasyWifiElectricityWarning(),
        EasyWifiChooseWiFiAPStep2(),
        EasyWifiRelay12VResetStep3(), //Step3
        EasyWifiSetupRelayStep5(), //Step5
        EasyWifiNameAndParentStep9(),
        EasyWifiStepFinal()
    )
    val reedSwitchFragments: ArrayList<EasyWifiAbstractFragment> = arrayListOf(
        EasyWifiChooseWiFiAPStep2(),
        EasyWifiReedSwitchConnectStep3(), //Step3
        EasyWifiSetupRelayStep5(), //Step5
        EasyWifiNameAndParentStep9(),
        EasyWifiStepFinal()
    )
    val radiatorControlFragments: ArrayList<EasyWifiAbstractFragment> = arrayListOf(
        EasyWifiChooseWiFiAPStep2(),
        EasyWifiReedSwitchConnectStep3(), //Step3
        EasyWifiSetupRelayStep5(), //Step5
        EasyWifiNameAndParentStep9(),
        EasyWifiStepFinal()
    )
    val switch220vFragments: ArrayList<EasyWifiAbstractFragment> = arrayListOf(
        EasyWifiElectricityWarning(),
        EasyWifiChooseWiFiAPStep2(),
        EasyWifiRelay220VResetStep3(), //Step3
        EasyWifiSetupRelayStep5(), //Step5
        EasyWifiNameAndParentStep9(),
        EasyWifiStepFinal()
    )
    val smartPlugEuFragments: ArrayList<EasyWifiAbstractFragment> = arrayListOf(
        EasyWifiChooseWiFiAPStep2(),
        EasyWifiSmartPlugResetStep3(), //Step3
        EasyWifiSetupRelayStep5(), //Step5
        EasyWifiNameAndParentStep9(),
        EasyWifiStepFinal()
    )
    val smartPlugUkFragments: ArrayList<EasyWifiAbstractFragment> = arrayListOf(
        EasyWifiElectricityWarning(),
        EasyWifiChooseWiFiAPStep2(),
        EasyWifiSmartPlugUkResetStep3(), //Step3
        EasyWifiSetupRelayStep5(), //Step5
        EasyWifiNameAndParentStep9(),
        EasyWifiStepFinal()
    )
    val smartMeterFragments: ArrayList<EasyWifiAbstractFragment> = arrayListOf(
        EasyWifiElectricityWarning(),
        EasyWifiChooseWiFiAPStep2(),
        EasyWifiSmartMeterResetStep3(), //Step3
        EasyWifiSetupRelayStep5(), //Step5
        EasyWifiNameAndParentStep9(),
        EasyWifiStepFinal()
    )
    val smartlockFragments: ArrayList<EasyWifiAbstractFragment> = arrayListOf(
        EasyWifiChooseWiFiAPStep2(),
        EasyWifiSmartLockResetStep3(), //Step3
        EasyWifiSmartLockConfiguratingStep5(), //Step5
        EasyWifiNameAndParentStep9(),
        EasyWifiStepFinal()
    )
    /**
     * The smart hub flow has no EasyWifiChooseWiFiAPStep2 entry and starts directly with its
     * connect step.
     */
    val smartHubFragments: ArrayList<EasyWifiAbstractFragment> = arrayListOf(
        EasyWifiSmartHubConnectStep3(), //Step3
        EasyWifiSmartHubResetStep4(), //Step4
        EasyWifiSetupSmartHubStep5(), //Step5
        EasyWifiNameAndParentStep9(),
        EasyWifiStepFinal()
    )
    /**
     * Longest flow, nine steps, with firmware update and password change before naming.
     */
    val cameraFragments: ArrayList<EasyWifiAbstractFragment> = arrayListOf(
        EasyWifiChooseWiFiAPStep2(),
        EasyWifiBootDeviceStep3(), //Step3
        EasyWifiResetDeviceStep4(), //Step4
        EasyWifiBootAndReadyStep5(), //Step5
        EasyWifiStartConfigStep6(),
        EasyWifiFirmwareUpdateStep7(),
        EasyWifiChangePasswordStep8(),
        EasyWifiNameAndParentStep9(),
        EasyWifiStepFinal()
    )

    /**
     * Active sequence; it starts as the camera flow, matching currentDeviceType. The + builds a
     * new list, but the elements are the same instances held in the source lists. Example: camera
     * gives 6 + 9 = 15 steps, indices 0 to 14.
     */
    var fragments: List<EasyWifiAbstractFragment> = initFragments+cameraFragments
    var currentDeviceType: EasyWifiDeviceType = EasyWifiDeviceType.WIFI_CAMERA
    /**
     * Index into fragments of the step on screen; starting at 1 skips the error page at 0.
     */
    var currentIndex = 1
    var currentSSID = ""
    var currentSSIDPassword = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(com.zenlero.cloudmanager.R.layout.easywifi_add_device_activity)
        // Keeps the display on for the whole wizard, including timed steps and waits.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setSupportActionBar(findViewById<Toolbar>(com.zenlero.cloudmanager.R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        dev.login = DEFAULT_LOGIN
        // Consumes the first entry of DEFAULT_PASSWORDS, so the following getNextDefaultPassword
        // call returns the second.
        dev.password = getNextDefaultPassword() ?: ""
        dev.sdkType = SdkType.FUN.type
        dev.channels = 1
        dev.deviceType = DeviceType.IPCAM.type
        dev.connectionType = ConnectionType.MAC.type
        if (intent != null) {
            isCloud = intent.getBooleanExtra("is_cloud_tree_intent_name", false)
            // getSerializableExtra yields a copy, so the folder is replaced by the matching node
            // found in the tree from AppSettings.
            currentFolder = intent.getSerializableExtra("current_folder_name") as TreeItem?
            if (currentFolder != null) {
                val tree = AppSettings.getInstance(this).deviceTree
                currentFolder = tree?.findChild(currentFolder!!)
            } else currentFolder = AppSettings.getInstance(this).deviceTree
        }
        // Taps do nothing while nextEnabled is false. On an error page the button retries instead
        // of advancing.
        findViewById<LinearLayout>(com.zenlero.cloudmanager.R.id.next_btn).setOnClickListener {
            if (nextEnabled) {
                if (isOnErrorPageNow) retry()
                else next()
            }
        }
        // Shows the opening step at index 1 without animation. commitAllowingStateLoss avoids an
        // exception if the state was already saved.
        val ft = supportFragmentManager.beginTransaction()
        ft.replace(com.zenlero.pro.R.id.content_block, fragments[currentIndex])
        ft.commitAllowingStateLoss()
        // From Android 12 (the S version code) BLUETOOTH_SCAN is requested in place of the older
        // BLUETOOTH and BLUETOOTH_ADMIN pair.
        val permissionsArray: Array<String> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.BLUETOOTH_SCAN)
        } else {
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN
            )
        }
        // Location settings are checked now only if everything is already granted. Otherwise
        // onRequestPermissionsResult runs the check after the user answers.
        if (!hasPermission(permissionsArray, this)) {
            requestPermissions(permissionsArray, this)
        } else {
            askUserLocationService()
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Closes an open exit prompt on a configuration change; its dismiss listener then clears
        // currentDialog.
        if (currentDialog != null) {
            currentDialog?.dismiss()
        }
    }

    /**
     * Final registration of dev, with the path chosen by isCloud and tuyaDevId. Each path first
     * disables next and shows the loading overlay, and on every outcome hides the overlay and
     * re-enables next on the UI thread. Only success sets the result and advances one step. A step
     * must follow the current one, because success calls nextFragment, which has no bounds check.
     */
    fun addDevice() {
        val activity: EasyWifiAddDeviceActivity = this
        nextEnabled = false
        startLoadingAnimation()
        // Runs the branch on a background thread, which is why every UI change below is wrapped in
        // runOnUiThread.
        doAsync {
            if (isCloud) {
                if (tuyaDevId.isNotEmpty()) {
                    val tuya = TuyaManager(activity)
                    // Two chained calls. The first listener handles addToRoom; on success it
                    // installs a second listener before renameDevice runs, so that call's result
                    // decides the outcome. A failure at either stage shows error code -1.
                    tuya.onFinished = object : TuyaManager.OnFinishedListener {
                        override fun finished(success: Boolean) {
                            if (success) {
                                tuya.onFinished = object: TuyaManager.OnFinishedListener {
                                    override fun finished(success: Boolean) {
                                        if (success) {
                                            activity.runOnUiThread {
                                                tuya.registerFCM()
                                                setResult(1, finishIntent)
                                                nextFragment()
                                                stopLoadingAnimation()
                                                nextEnabled = true
                                            }
                                        } else {
                                            activity.runOnUiThread {
                                                showCloudError(activity, -1)
                                                stopLoadingAnimation()
                                                nextEnabled = true
                                            }
                                        }
                                    }
                                }
                                tuya.renameDevice(tuyaDevId, dev.name)
                            } else {
                                activity.runOnUiThread {
                                    showCloudError(activity, -1)
                                    stopLoadingAnimation()
                                    nextEnabled = true
                                }
                            }
                        }
                    }
                    // Uses the parent folder's cloud ID, or 0 when dev has no parent.
                    tuya.addToRoom(dev.parent?.cloudID ?: 0L, tuyaDevId)
                } else {
                    // Plain cloud path. It sends the MAC converted to a number, the credentials,
                    // name, type, SDK type, target group and the phone's current time zone ID (for
                    // example "Europe/Berlin").
                    val call = CloudApiManager.getInstance(activity).zenleroAPI.addUserDevice(
                        request = AddUserDeviceRequest(
                            device_hwid = macStrToLong(dev.addressMAC),
                            device_channels = dev.channels,
                            device_login = dev.login,
                            device_password = dev.password,
                            device_name = dev.name,
                            device_type = dev.deviceType,
                            device_udid = dev.sdkType,
                            cameras_group_id = dev.parent?.cloudID ?: 0L,
                            device_tzname = Calendar.getInstance().getTimeZone().getID()
                        )
                    )
                    // enqueue returns at once and runs these callbacks later; each posts its UI
                    // work back to the UI thread.
                    call.enqueue(object : Callback<ErrorResponse> {
                        override fun onResponse(
                            call: Call<ErrorResponse>,
                            response: Response<ErrorResponse>
                        ) {
                            // A response without a body counts as error 408, so an empty reply
                            // reaches showCloudError with that code. Only 0 means success.
                            val errorCode: Int = response.body()?.error_code ?: 408
                            if (errorCode == 0) {
                                activity.runOnUiThread {
                                    setResult(1, finishIntent)
                                    nextFragment()
                                    stopLoadingAnimation()
                                    nextEnabled = true
                                }
                            } else {
                                activity.runOnUiThread {
                                    showCloudError(activity, errorCode)
                                    stopLoadingAnimation()
                                    nextEnabled = true
                                }
                            }
                        }

                        // A network failure or a reply that cannot be converted is shown as error
                        // -1.
                        override fun onFailure(call: Call<ErrorResponse>, t: Throwable) {
                            activity.runOnUiThread {
                                showCloudError(activity, -1)
                                stopLoadingAnimation()
                                nextEnabled = true
                            }
                        }
                    })
                }
            } else {
                // Local path: appends dev to its parent's children, re-sorts them and persists the
                // devices. With no parent nothing is added, yet the wizard still advances.
                activity.runOnUiThread {
                    dev.parent?.children?.add(dev)
                    dev.parent?.sort()
                    AppSettings.getInstance(activity).saveDevices()
                    setResult(1, finishIntent)
                    nextFragment()
                    stopLoadingAnimation()
                    nextEnabled = true
                }
            }
        }
    }

    /**
     * Advances one step, or closes the activity when already on the last step. Example: with 15
     * camera steps and currentIndex 14, size equals 14 + 1, so the activity finishes.
     */
    fun next() {
        if (fragments.size == currentIndex + 1) {
            hideKeyboard(this)
            finish()
        } else {
            var needToSwipe = true
            if (currentIndex + 1 >= 0 && fragments.size > currentIndex + 1) {
                // A visible step may veto moving on
                if (fragments[currentIndex].isVisible) {
                    // onNext returning false keeps the wizard on this step. A step that is not
                    // visible is not asked and the wizard advances.
                    needToSwipe = fragments[currentIndex].onNext()
                }
                if (needToSwipe) nextFragment()
            }
        }
    }

    /**
     * Moves forward with the start-to-end animation without consulting the current step. Callers
     * must ensure currentIndex + 1 is a valid index.
     */
    fun nextFragment() {
        currentIndex++
        val ft = supportFragmentManager.beginTransaction()
        val nextFragment = fragments[currentIndex]
        ft.setCustomAnimations(animationStartToEnd, animationStartToEndExit)
        ft.replace(com.zenlero.pro.R.id.content_block, nextFragment)
        ft.commitAllowingStateLoss()
    }

    /**
     * Moves back one step with the reverse animation pair while currentIndex is above 0; at 0 it
     * does nothing.
     */
    fun prev() {
        if (currentIndex - 1 >= 0 && fragments.size > (currentIndex - 1)) {
            currentIndex--
            val ft = supportFragmentManager.beginTransaction()
            val prevFragment = fragments[currentIndex]
            ft.setCustomAnimations(animationEndToStart, animationEndToStartExit)
            ft.replace(com.zenlero.pro.R.id.content_block, prevFragment)
            ft.commitAllowingStateLoss()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.getItemId()) {
            // The toolbar up arrow asks for confirmation instead of closing directly.
            android.R.id.home -> {
                askUserForExit()
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Shows a yes/no prompt; yes finishes the activity with whatever result was set earlier. The
     * runOnUiThread wrapper lets it be called from any thread.
     */
    fun askUserForExit() {
        runOnUiThread {
            hideKeyboard(this)
            val activity: EasyWifiAddDeviceActivity = this
            val yesNoDialog = Dialog(activity)
            val view = layoutInflater.inflate(R.layout.yes_no_dialog, null)
            view.findViewById<TextView>(R.id.message).setText(R.string.wizards_common_interrupt_request)
            view.findViewById<View>(com.zenlero.pro.R.id.positive_btn).setOnClickListener {
                activity.finish()
                yesNoDialog.dismiss()
            }
            view.findViewById<View>(R.id.negative_btn).setOnClickListener {
                yesNoDialog.dismiss()
            }
            // Clears currentDialog however the dialog closes, including the dismissal from
            // onConfigurationChanged.
            yesNoDialog.setOnDismissListener {
                currentDialog = null
            }
            yesNoDialog.setContentView(view)
            setDialogWidth(activity, yesNoDialog)
            currentDialog = yesNoDialog
            yesNoDialog.show()
        }
    }

    /**
     * Back press never leaves directly; it shows the same confirmation.
     */
    override fun onBackPressed() {
        askUserForExit()
    }

    fun closeActivity() {
        hideKeyboard(this)
        this.finish()
    }

    /**
     * The request code is not checked, so this handles both the initial batch and the
     * BLUETOOTH_CONNECT request with code 2. Any denial in either one closes the wizard, and full
     * approval re-runs the location check. An empty grantResults array counts as approval.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        for (grantResult in grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                finish()
                return
            }
        }
        askUserLocationService()
    }

    /**
     * Keeps next disabled until the location settings satisfy a high-accuracy request, then also
     * asks for BLUETOOTH_CONNECT where needed.
     */
    fun askUserLocationService() {
        nextEnabled = false
        val locationRequest = LocationRequest()
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
        val builder = LocationSettingsRequest.Builder()
        builder.setAlwaysShow(true)
        val lsRequest = builder.addLocationRequest(locationRequest).build()
        val client = LocationServices.getSettingsClient(this)
        client.checkLocationSettings(lsRequest)
            .addOnSuccessListener {
                // The success callback is the only place in this method that re-enables next.
                nextEnabled = true
                Log.e(TAG, "${it.locationSettingsStates?.isLocationPresent}")
            }
            .addOnFailureListener {
                val apiException = it as ApiException
                // RESOLUTION_REQUIRED opens the system prompt to turn location on, and its answer
                // comes back in onActivityResult with code 1003. Other failure codes leave next
                // disabled.
                if (apiException.statusCode == LocationSettingsStatusCodes.RESOLUTION_REQUIRED) {
                    val rae = apiException as ResolvableApiException
                    rae.startResolutionForResult(this, 1003)
                }
            }
            .addOnCanceledListener {
                // A cancelled check closes the wizard.
                finish()
            }
        val permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT)
        // On Android 12 and later a missing BLUETOOTH_CONNECT is requested separately with code 2;
        // -1 is PERMISSION_DENIED. Granting it re-enters this method through
        // onRequestPermissionsResult.
        if (permissionCheck == -1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ActivityCompat.requestPermissions(
                this, arrayOf(Manifest.permission.BLUETOOTH_CONNECT), 2
            )
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 1003 is the answer to the location prompt: OK enables next and anything else closes the
        // wizard. Any other request code restarts the location check.
        if (requestCode == 1003) {
            if (resultCode == Activity.RESULT_OK) {
                nextEnabled = true
            } else finish()
        } else askUserLocationService()
    }

    /**
     * Starts the countdown in the toolbar and disables next until stopTimer runs; skipable is
     * passed to the timer unchanged.
     */
    fun setTimer(sec: Int, listener: MenuTimer.OnTimerListener, skipable: Boolean = true) {
        findViewById<MenuTimer>(R.id.menu_timer).start(sec, skipable)
        findViewById<MenuTimer>(R.id.menu_timer).setOnTimerListener(listener)
        nextEnabled = false
    }

    /**
     * Detaches the listener before stopping, then re-enables next. Both error methods call this
     * first.
     */
    fun stopTimer() {
        findViewById<MenuTimer>(R.id.menu_timer).setOnTimerListener(null)
        findViewById<MenuTimer>(R.id.menu_timer).stop()
        nextEnabled = true
    }

    /**
     * Jumps to the error page at index 0 with the given text resource and turns the next button
     * into Retry without an arrow. Because currentIndex becomes 0, the next() call from retry
     * continues at index 1, the opening step, unless the error step's onNext declines. The fields
     * are set on the calling thread and the transaction runs on the UI thread.
     */
    fun setError(errorID: Int) {
        isOnErrorPageNow = true
        stopTimer()
        currentIndex = 0
        val fragment = fragments[0] as EasyWifiErrorStep0
        fragment.errorTextID = errorID
        fragment.virtualIndex = currentIndex
        runOnUiThread {
            val ft = supportFragmentManager.beginTransaction()
            ft.setCustomAnimations(animationStartToEnd, animationStartToEndExit)
            ft.replace(com.zenlero.pro.R.id.content_block, fragment)
            ft.commitAllowingStateLoss()
            findViewById<TextView>(com.zenlero.cloudmanager.R.id.next_text).setText(getString(com.zenlero.cloudmanager.R.string.common_buttons_retry))
            findViewById<ImageView>(com.zenlero.cloudmanager.R.id.next_arrow_img).visibility = View.GONE
        }
    }

    /**
     * Shows a fresh already-bound error page with the given message. Unlike setError, currentIndex
     * is kept, so the next() call from retry works from that unchanged index.
     */
    fun setAlreadyBoundError(errorMessage: String) {
        isOnErrorPageNow = true
        stopTimer()
        val fragment = EasyWifiAlreadyBoundErrorStep0()
        fragment.message = errorMessage
        runOnUiThread {
            val ft = supportFragmentManager.beginTransaction()
            ft.setCustomAnimations(animationStartToEnd, animationStartToEndExit)
            ft.replace(com.zenlero.pro.R.id.content_block, fragment)
            ft.commitAllowingStateLoss()
            findViewById<TextView>(com.zenlero.cloudmanager.R.id.next_text).setText(getString(com.zenlero.cloudmanager.R.string.common_buttons_retry))
            findViewById<ImageView>(com.zenlero.cloudmanager.R.id.next_arrow_img).visibility = View.GONE
        }
    }

    /**
     * Shows the request-sent page with the bottom controls and the Done label. Pointing
     * currentIndex at the last index makes the next press finish the activity through next().
     * Example: the smart hub flow has 6 + 5 = 11 entries, so currentIndex becomes 10.
     */
    fun setSentRequestSuccess() {
        showBottomCardView(true)
        setDone()
        currentIndex = fragments.size-1
        val fragment = EasyWifiRequestSentStep0()
        runOnUiThread {
            val ft = supportFragmentManager.beginTransaction()
            ft.setCustomAnimations(animationStartToEnd, animationStartToEndExit)
            ft.replace(com.zenlero.pro.R.id.content_block, fragment)
            ft.commitAllowingStateLoss()
        }
    }

    /**
     * Leaves the error state by restoring the Next label and arrow, then advances through next()
     * from currentIndex.
     */
    fun retry() {
        isOnErrorPageNow = false
        findViewById<TextView>(com.zenlero.cloudmanager.R.id.next_text).setText(getString(com.zenlero.cloudmanager.R.string.common_buttons_wizard_next))
        findViewById<ImageView>(com.zenlero.cloudmanager.R.id.next_arrow_img).visibility = View.VISIBLE
        next()
    }

    /**
     * Only the label and arrow change; next() still decides whether a press finishes the activity.
     */
    fun setDone() {
        findViewById<TextView>(com.zenlero.cloudmanager.R.id.next_text).setText(getString(com.zenlero.cloudmanager.R.string.common_buttons_done))
        findViewById<ImageView>(com.zenlero.cloudmanager.R.id.next_arrow_img).visibility = View.GONE
    }

    /**
     * Slides the bottom card in or out over 500 ms, acting only when the visibility differs.
     * Showing clears the listener, so the end handler of an earlier hide does not set GONE again.
     * Hiding moves the card down by its own height and sets GONE when the slide ends.
     */
    fun showBottomCardView(isShow: Boolean) {
        if (isShow && findViewById<CardView>(com.zenlero.cloudmanager.R.id.bottom_controls).visibility != View.VISIBLE) {
            val cv = findViewById<CardView>(com.zenlero.cloudmanager.R.id.bottom_controls)
            cv.visibility = View.VISIBLE
            cv.animate()
                .translationY(0f)
                .setDuration(500)
                .setListener(null)
        } else if (!isShow && findViewById<CardView>(com.zenlero.cloudmanager.R.id.bottom_controls).visibility != View.GONE) {
            val cv = findViewById<CardView>(com.zenlero.cloudmanager.R.id.bottom_controls)
            cv.animate()
                .translationY(cv.height.toFloat())
                .setDuration(500)
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        findViewById<CardView>(com.zenlero.cloudmanager.R.id.bottom_controls).visibility = View.GONE
                    }
                })
        }
    }

    /**
     * A right swipe, reported through SwipeRightActivity, opens the same exit prompt.
     */
    override fun onSwipedRight() {
        askUserForExit()
    }

    /**
     * Shows an overlay that fades in over 5 seconds. The empty click listener makes it take all
     * taps, so the steps beneath cannot be used while work runs. The image animation is started by
     * the utils helper of the same name.
     */
    fun startLoadingAnimation() {
        hideKeyboard(this)
        findViewById<FrameLayout>(com.zenlero.cloudmanager.R.id.loading_frame).alpha = 0f
        findViewById<FrameLayout>(com.zenlero.cloudmanager.R.id.loading_frame).setOnClickListener {}
        findViewById<FrameLayout>(com.zenlero.cloudmanager.R.id.loading_frame).visibility = View.VISIBLE
        findViewById<FrameLayout>(com.zenlero.cloudmanager.R.id.loading_frame).animate()
            .alpha(1.0f)
            .setDuration(5000)
            .setListener(null)
        val img = findViewById<ImageView>(com.zenlero.cloudmanager.R.id.loading_image)
        startLoadingAnimation(img)
    }

    /**
     * Hides the overlay at once without a fade and stops the image animation.
     */
    fun stopLoadingAnimation() {
        findViewById<FrameLayout>(com.zenlero.cloudmanager.R.id.loading_frame).visibility = View.GONE
        val img = findViewById<ImageView>(com.zenlero.cloudmanager.R.id.loading_image)
        stopLoadingAnimation(img)
    }

    /**
     * Rebuilds fragments for the chosen type and sets the matching dev.deviceType. Both when
     * blocks are exhaustive, so a new enum constant needs an entry in each. Both 12 V relay types
     * share one step list but map to different device types. Indices 0 to 5 keep the same step
     * objects, so currentIndex stays valid when this is called from one of them.
     */
    fun setDeviceType(cameraType: EasyWifiDeviceType) {
        currentDeviceType = cameraType
        fragments = when (cameraType) {
            EasyWifiDeviceType.WIFI_CAMERA -> initFragments + cameraFragments
            EasyWifiDeviceType.INTERCOM_AP -> initFragments + intercomFragments
            EasyWifiDeviceType.BATTERY_CAMERA_QR -> initFragments + batteryCameraFragments
            EasyWifiDeviceType.DOORBELL_QR -> initFragments + doorbellFragments
            EasyWifiDeviceType.SMARTLOCK_EZ -> initFragments + smartlockFragments
            EasyWifiDeviceType.SMARTRELAY12V_EZ,
            EasyWifiDeviceType.SMARTRELAY12V_2X2_EZ -> initFragments + relay12vFragments
            EasyWifiDeviceType.SMARTHUB -> initFragments + smartHubFragments
            EasyWifiDeviceType.SMARTPLUG_EU -> initFragments + smartPlugEuFragments
            EasyWifiDeviceType.SMARTPLUG_UK -> initFragments + smartPlugUkFragments
            EasyWifiDeviceType.SMARTSWITCH -> initFragments + switch220vFragments
            EasyWifiDeviceType.SMART_REED_SWITCH -> initFragments + reedSwitchFragments
            EasyWifiDeviceType.SMART_RADIATOR_CONTROL -> initFragments + radiatorControlFragments
            EasyWifiDeviceType.SMART_POWER_METER -> initFragments + smartMeterFragments
        }
        dev.deviceType = when (cameraType) {
            EasyWifiDeviceType.WIFI_CAMERA -> DeviceType.IPCAM.type
            EasyWifiDeviceType.INTERCOM_AP -> DeviceType.INTERCOM.type
            EasyWifiDeviceType.BATTERY_CAMERA_QR -> DeviceType.BATTERY_CAM.type
            EasyWifiDeviceType.DOORBELL_QR -> DeviceType.DOORBELL.type
            EasyWifiDeviceType.SMARTLOCK_EZ -> DeviceType.SMART_LOCK.type
            EasyWifiDeviceType.SMARTRELAY12V_EZ -> DeviceType.SMART_RELAY12V.type
            EasyWifiDeviceType.SMARTRELAY12V_2X2_EZ -> DeviceType.SMART_RELAY12V_2X2.type
            EasyWifiDeviceType.SMARTHUB -> DeviceType.ZIGBEE_SMART_HUB.type
            EasyWifiDeviceType.SMARTPLUG_EU -> DeviceType.SMARTPLUG_EU.type
            EasyWifiDeviceType.SMARTPLUG_UK -> DeviceType.SMARTPLUG_UK.type
            EasyWifiDeviceType.SMARTSWITCH -> DeviceType.SMART_SWITCH220V.type
            EasyWifiDeviceType.SMART_REED_SWITCH -> DeviceType.SMART_REED_SWITCH.type
            EasyWifiDeviceType.SMART_RADIATOR_CONTROL -> DeviceType.SMART_RADIATOR_CONTROL.type
            EasyWifiDeviceType.SMART_POWER_METER -> DeviceType.SMART_POWER_METER.type
        }
    }

    // Returns the next default password to try, or null once all have been used
    fun getNextDefaultPassword(): String? {
        // Example: at index 0 it returns the first entry and moves to 1; at index 1 it returns
        // "admin" and moves to 2. From then on it returns null while the index keeps counting.
        val pass = if (DEFAULT_PASSWORDS.size > currentPasswordIndex) DEFAULT_PASSWORDS[currentPasswordIndex] else null
        currentPasswordIndex++
        return pass
    }

    /**
     * Lets the password sequence start again from the first entry.
     */
    fun resetPasswordCounter() {
        currentPasswordIndex = 0
    }

    /**
     * Switches the wizard to cloud mode under a root folder built here with path "/" and the cloud
     * ID from AppSettings, or 0 when there is none. It also stores the email in the result intent.
     * RESULT_FIRST_USER is 1, the same code addDevice sets.
     */
    fun setNewAccountResult(email: String) {
        isCloud = true
        val folder = FolderItem()
        folder.name = "/"
        folder.cloudFullPath = "/"
        folder.cloudID = AppSettings.getInstance(this).getRootId() ?: 0L
        currentFolder = folder
        finishIntent.putExtra("change_account_intent_name", email)
        setResult(RESULT_FIRST_USER, finishIntent)
    }

    /**
     * Gate for the next button, read by its click listener. The setter also recolors the label and
     * arrow to the enabled or disabled color, so it needs those views and must only be set after
     * setContentView.
     */
    var nextEnabled: Boolean = true
        set(value) {
            field = value
            val textColor = if (field) {
                ContextCompat.getColor(this, com.zenlero.cloudmanager.R.color.general_text_color_2)
            } else {
                ContextCompat.getColor(this, com.zenlero.cloudmanager.R.color.general_text_color_2_disabled)
            }
            findViewById<TextView>(com.zenlero.cloudmanager.R.id.next_text).setTextColor(textColor)
            findViewById<ImageView>(com.zenlero.cloudmanager.R.id.next_arrow_img).setColorFilter(textColor)
        }

    /**
     * Device flows the wizard supports; setDeviceType maps each one to a step list and a
     * DeviceType.
     */
    enum class EasyWifiDeviceType() {
        WIFI_CAMERA,
        INTERCOM_AP,
        BATTERY_CAMERA_QR,
        DOORBELL_QR,
        SMARTLOCK_EZ,
        SMARTRELAY12V_EZ,
        SMARTRELAY12V_2X2_EZ,
        SMARTHUB,
        SMARTPLUG_EU,
        SMARTPLUG_UK,
        SMARTSWITCH,
        SMART_REED_SWITCH,
        SMART_RADIATOR_CONTROL,
        SMART_POWER_METER
    }

}
