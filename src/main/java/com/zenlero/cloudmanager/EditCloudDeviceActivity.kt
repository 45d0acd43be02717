/*
 * Edits a device stored in the user's cloud account. onCreate takes the device from the intent,
 * replaces it with the entry the app's device tree finds for it, saves a copy in backupDev and
 * fills the form. The edit button validates the fields and re-parses the address. Devices with a
 * stream go straight to editDevice. Other devices are first test-connected through
 * DeviceConnector, and a failed test lets the user save anyway. WIFIKIT devices get a
 * channel-count dialog before saving. editDevice sends an UpdateUserDeviceRequest, returns the
 * device and finishes on success, and restores currentDev from backupDev on failure. The parent
 * folder comes back from a chooser activity with result code 3.
 */
package com.zenlero.cloudmanager

import android.app.Dialog
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Point
import android.os.Bundle
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.PopupMenu
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.app.jagles.view.JAGLDisplay
import com.google.android.material.textfield.TextInputLayout
import com.zenlero.cloudapi.CloudApiManager
import com.zenlero.cloudapi.json.ErrorResponse
import com.zenlero.cloudapi.json.UpdateUserDeviceRequest
import com.zenlero.cloudapi.utils.showCloudError
import com.zenlero.cloudmanager.devices.DeviceConnectionTypeRecognizer
import com.zenlero.cloudmanager.devices.DeviceConnector
import com.zenlero.cloudmanager.devices.SdkType
import com.zenlero.cloudmanager.devicetree.CloudDeviceItem
import com.zenlero.cloudmanager.devicetree.ConnectionType
import com.zenlero.cloudmanager.devicetree.TreeItem
import com.zenlero.cloudmanager.utils.AppSettings
import com.zenlero.cloudmanager.utils.hideKeyboard
import com.zenlero.cloudmanager.utils.macStrToLong
import com.zenlero.cloudmanager.utils.setDialogWidth
import com.zenlero.cloudmanager.utils.startLoadingAnimation
import com.zenlero.cloudmanager.utils.stopLoadingAnimation
import com.zenlero.cloudmanager.utils.QRCodeCreator
import java.io.Serializable
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * currentDev is the object returned by the tree lookup and is edited in place. backupDev holds its
 * values for rollback. currentFolder holds a newly chosen parent.
 */
class EditCloudDeviceActivity : SwipeRightActivity() {
    private val TAG = EditCloudDeviceActivity::class.qualifiedName

    /**
     * Holds the last dialog shown by askUser, askUserWifiKitChannels or shareDevice. Each dismiss
     * listener resets it to null, and onConfigurationChanged dismisses whatever is still open.
     */
    private var currentDialog: Dialog? = null
    /**
     * Assigned only inside the intent block of onCreate; every later method reads it without
     * checking.
     */
    private lateinit var currentDev: CloudDeviceItem
    /**
     * Filled from currentDev in onCreate and copied back on a failed request or on Up navigation,
     * so values written into currentDev before a failed save do not remain.
     */
    private val backupDev = CloudDeviceItem()
    /**
     * Null until the chooser returns result code 3. While null, the device's existing parent is
     * used both as the chooser's starting folder and as the parent id sent to the cloud.
     */
    private var currentFolder: TreeItem? = null

    /**
     * Carries the edited device back to the caller, but only after a successful save.
     */
    private val resultIntent = Intent()

    /**
     * True when the device already had a non-empty stream. For such devices the login and password
     * blocks are hidden, credential checks and the connection test are skipped, and the address
     * field holds the stream.
     */
    private var isVirtual = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_cloud_device)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Both casts are non-null casts, so the extra and the tree lookup result must both be
        // CloudDeviceItem objects.
        intent?.let { intent ->
            val name = intent.getSerializableExtra("curent_device_intent_name")
            currentDev = name as CloudDeviceItem
            currentDev =
                AppSettings.getInstance(this).deviceTree?.findChild(currentDev) as CloudDeviceItem

            // A stream marks the device as virtual; it has no login or password to edit.
            if (currentDev.stream.isNotEmpty()) {
                findViewById<TextInputLayout>(R.id.login_block).visibility = View.GONE
                findViewById<TextInputLayout>(R.id.password_block).visibility = View.GONE

                isVirtual = true
            }

            // The backup is taken after the tree lookup, so it mirrors the tree entry rather than
            // the intent copy.
            backupDev.copyFrom(currentDev)
        }

        // Errors are cleared before the form is filled, then the loading overlay is hidden.
        setNoError()
        initField()
        stopLoadingAnimation()

        // Validate, then save. Virtual devices save directly; other devices connect first, and the
        // connection result decides between saving, the WIFIKIT channel dialog and the save-anyway
        // dialog.
        findViewById<Button>(R.id.edit_button).setOnClickListener {
            setNoError()
            startLoadingAnimation()
            // Becomes true if any check fails. Each check is written as checkEmptyField(...) ||
            // noNeedConn so that the call runs first and every empty field gets marked, not just
            // the first one.
            var noNeedConn = false
            if (!isVirtual) {
                // When the login is empty, checkEmptyField below runs on the same block and
                // replaces this error text with the empty-field message.
                if (findViewById<AppCompatEditText>(R.id.login_text).text.toString().isEmpty()) {
                    findViewById<TextInputLayout>(R.id.login_block).error =
                        getString(R.string.user_credentials_errors_current_password_is_incorrect)
                    findViewById<AppCompatEditText>(R.id.login_text).setCompoundDrawablesWithIntrinsicBounds(
                        null, null, ContextCompat.getDrawable(this, R.drawable.error_icon), null
                    )
                    noNeedConn = true
                }
            }
            // Disabled before validation so the button cannot be pressed twice; every failure path
            // below turns it back on.
            findViewById<Button>(R.id.edit_button).isEnabled = false
            noNeedConn =
                checkEmptyField(findViewById(R.id.address_text), findViewById(R.id.address_block)) || noNeedConn

            if (!isVirtual) {
                noNeedConn =
                    checkEmptyField(findViewById(R.id.login_text), findViewById(R.id.login_block)) || noNeedConn
            }

            noNeedConn =
                checkEmptyField(findViewById(R.id.device_name_text), findViewById(R.id.device_name_block)) || noNeedConn

            if (noNeedConn) {
                findViewById<Button>(R.id.edit_button).isEnabled = true
                stopLoadingAnimation()
                return@setOnClickListener
            }

            val address = findViewById<AppCompatEditText>(R.id.address_text).text?.trim()
                ?.toString()?.replace("\\s+".toRegex(), "") ?: ""
            // Cleared first, so a non-empty stream after recognize means the recognizer set it
            // from this address.
            currentDev.stream = ""
            DeviceConnectionTypeRecognizer().recognize(address, currentDev)

            // For a virtual device, the only acceptance test is whether the address was recognised
            // as a stream.
            if (isVirtual) {
                if (currentDev.stream.isNotEmpty()) {
                    editDevice()
                } else {
                    stopLoadingAnimation()
                    findViewById<Button>(R.id.edit_button).isEnabled = true
                    findViewById<TextInputLayout>(R.id.address_block).error =
                        getString(R.string.devices_add_device_errors_incorrect_connection_string)
                }
            } else {
                // Written into currentDev before connecting, so DeviceConnector and editDevice use
                // the new values; backupDev undoes them if the save fails.
                currentDev.name = findViewById<AppCompatEditText>(R.id.device_name_text).text.toString()
                currentDev.password = findViewById<AppCompatEditText>(R.id.password_text).text.toString()
                currentDev.login = findViewById<AppCompatEditText>(R.id.login_text).text.toString()

                // Reset to 0. In this file, only the WIFIKIT dialog assigns it again (4 or 8).
                currentDev.channels = 0

                DeviceConnector(currentDev, this,
                    findViewById<JAGLDisplay>(R.id.surface_wifikit),
                    object : DeviceConnector.ConnectionListener {
                        // Listener callbacks are moved onto the UI thread before touching views or
                        // showing dialogs.
                        override fun onConnected(sdkType: SdkType) {
                            runOnUiThread {
                                if (sdkType == SdkType.WIFIKIT) {
                                    askUserWifiKitChannels()
                                } else {
                                    editDevice()
                                }
                            }
                        }

                        // Bad credentials and an offline MAC get their own messages; any other
                        // error gets the generic connection message. askUser then offers to save
                        // anyway.
                        override fun onError(connectionError: DeviceConnector.ConnectionError) {
                            val message = when (connectionError) {
                                DeviceConnector.ConnectionError.WRONG_CREDENTIALS -> R.string.connection_errors_bad_credentials
                                DeviceConnector.ConnectionError.MAC_OFFLINE -> R.string.connection_errors_offline
                                else -> R.string.connection_errors_connection_error
                            }

                            runOnUiThread {
                                askUser(getString(message))
                            }

                        }
                    }).connect()
            }
        }

        // Only ACTION_UP opens the cloud folder chooser and returns true. Every other event
        // returns false and goes on to the view. Request code 1 is sent, but onActivityResult does
        // not check it.
        findViewById<AppCompatEditText>(R.id.parent_text)
            .setOnTouchListener { v, event ->
                var handled = false
                // ignore every event, except ACTION_UP
                if (event.action == MotionEvent.ACTION_UP) {
                    val intent = Intent(this, ChooseCloudParentActivity::class.java)
                    intent.putExtra(
                        "current_folder_name",
                        (currentFolder ?: currentDev.parent) as Serializable?
                    )
                    startActivityForResult(intent, 1)
                    handled = true
                }
                handled
            }

        // Keyboard path for the same field. Releasing Enter or D-pad centre opens
        // ChooseParentActivity, not the cloud chooser used by touch. Returning false lets the key
        // event continue.
        findViewById<AppCompatEditText>(R.id.parent_text)
            .setOnKeyListener(View.OnKeyListener { _, _, event ->
                if (event?.action != KeyEvent.ACTION_UP) return@OnKeyListener false
                val keyCode = event?.keyCode
                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_CENTER -> {
                    }
                    KeyEvent.KEYCODE_ENTER -> {
                    }
                    else -> return@OnKeyListener false
                }
                val intent = Intent(this, ChooseParentActivity::class.java)
                intent.putExtra(
                    "current_folder_name",
                    (currentFolder ?: currentDev.parent) as Serializable?
                )
                startActivityForResult(intent, 1)
                false
            })
    }

    /**
     * An open dialog is dropped on a configuration change and the edit button is made usable
     * again.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        currentDialog?.dismiss()
        findViewById<Button>(R.id.edit_button).isEnabled = true
    }

    /**
     * Sends the device to the cloud. The MAC string is converted to a long. The parent id is
     * currentFolder's, else the existing parent's, else 0. Called directly for virtual devices,
     * from onConnected for non-WIFIKIT devices, from askUser's positive button and from the
     * WIFIKIT channel dialog.
     */
    fun editDevice() {
        CloudApiManager.getInstance(this).zenleroAPI
            .updateUserDevice(
                UpdateUserDeviceRequest(
                    macStrToLong(currentDev.addressMAC),
                    currentDev.login,
                    currentDev.password,
                    currentDev.name,
                    currentDev.sdkType,
                    currentDev.deviceType,
                    currentDev.channels,
                    currentFolder?.cloudID ?: currentDev.parent?.cloudID ?: 0L,
                    currentDev.stream
                )
            )
            .enqueue(object : Callback<ErrorResponse?> {
                override fun onResponse(
                    call: Call<ErrorResponse?>,
                    response: Response<ErrorResponse?>
                ) {
                    // A missing body counts as error 408, and only error_code 0 means success. For
                    // example, a response without a body shows showCloudError(..., 408) and rolls
                    // back.
                    val errorCode = response.body()?.error_code ?: 408
                    if (errorCode == 0) {
                        runOnUiThread {
                            stopLoadingAnimation()
                            findViewById<Button>(R.id.edit_button).isEnabled = true
                            // The edited device is returned under the same key it arrived with,
                            // using result code 1.
                            resultIntent.putExtra("curent_device_intent_name", currentDev)
                            setResult(1, resultIntent)
                            hideKeyboard(this@EditCloudDeviceActivity)
                            finish()
                        }
                    } else {
                        runOnUiThread {
                            showCloudError(this@EditCloudDeviceActivity, errorCode)
                            // Rollback restores every field overwritten by the edit button,
                            // including the cleared stream and the new name, login and password.
                            currentDev.copyFrom(backupDev)
                            stopLoadingAnimation()
                            findViewById<Button>(R.id.edit_button).isEnabled = true
                        }
                    }
                }

                // Network or conversion failures are reported as error -1 and rolled back the same
                // way as error responses.
                override fun onFailure(call: Call<ErrorResponse?>, t: Throwable) {
                    runOnUiThread {
                        showCloudError(this@EditCloudDeviceActivity, -1)
                        currentDev.copyFrom(backupDev)
                        stopLoadingAnimation()
                        findViewById<Button>(R.id.edit_button).isEnabled = true
                    }
                }
            })
    }

    /**
     * Up discards the edits by restoring the backup, yet still sets result code 1.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        var res = true
        when (item.itemId) {
            android.R.id.home -> {
                setResult(1)
                currentDev.copyFrom(backupDev)
                finish()
            }

            // Anchors the popup on the toolbar item's view.
            R.id.more_settings -> {
                val v: View = findViewById(R.id.more_settings)
                showPopupMenu(v)
            }
            else -> res = super.onOptionsItemSelected(item)
        }

        return res
    }

    /**
     * Result code 1 from a child is passed on as this activity's result. Code 3 carries the chosen
     * folder, which is looked up in the device tree. requestCode is not checked.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (resultCode) {
            1 -> setResult(1)

            3 -> {
                currentFolder =
                    AppSettings.getInstance(this).deviceTree?.findChild(
                        data?.getSerializableExtra("current_folder_name") as TreeItem
                    )
                runOnUiThread {
                    findViewById<AppCompatEditText>(R.id.parent_text).setText(
                        currentFolder?.fullName()
                    )
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Overridden with an empty body, so a right swipe does nothing on this screen.
     */
    override fun onSwipedRight() {}

    /**
     * Shown after a failed connection test. The positive button leads to the WIFIKIT channel
     * dialog or saves directly; the negative button only closes the dialog and re-enables the edit
     * button. The isDestroyed check skips the dialog when the callback arrives after the activity
     * has been destroyed.
     */
    fun askUser(error: String) {
        runOnUiThread {
            if (isDestroyed) return@runOnUiThread
            stopLoadingAnimation()

            val editAnywayDialog = Dialog(this)
            val dialogView: View = layoutInflater.inflate(R.layout.edit_anyway_dialog, null)
            dialogView.findViewById<TextView>(R.id.error_title).text = error

            dialogView.findViewById<View>(com.zenlero.pro.R.id.positive_btn).setOnClickListener {
                editAnywayDialog.dismiss()
                if (currentDev.sdkType == SdkType.WIFIKIT.type) {
                    askUserWifiKitChannels()
                } else {
                    startLoadingAnimation()
                    findViewById<Button>(R.id.edit_button).isEnabled = false
                    editDevice()
                }
            }

            dialogView.findViewById<View>(R.id.negative_btn).setOnClickListener {
                editAnywayDialog.dismiss()
                findViewById<Button>(R.id.edit_button).isEnabled = true
            }
            editAnywayDialog.setOnDismissListener {
                currentDialog = null
            }
            editAnywayDialog.setContentView(dialogView)
            setDialogWidth(this@EditCloudDeviceActivity, editAnywayDialog)

            currentDialog = editAnywayDialog

            editAnywayDialog.show()
        }
    }

    fun initField() {
        findViewById<AppCompatEditText>(R.id.parent_text).setText(currentDev.parent?.fullName())

        findViewById<AppCompatEditText>(R.id.device_name_text).setText(currentDev.name)
        findViewById<AppCompatEditText>(R.id.login_text).setText(currentDev.login)
        findViewById<AppCompatEditText>(R.id.password_text).setText(currentDev.password)
        // Only virtual devices are handled here; their address field shows the stream.
        if (isVirtual) {
            findViewById<AppCompatEditText>(R.id.address_text).setText(currentDev.stream)
            findViewById<AppCompatEditText>(R.id.address_text).isEnabled = true
        } else {
            when (currentDev.connectionType) {
                ConnectionType.IP.type -> {
                    if (currentDev.mediaPort != 0) {
                        findViewById<AppCompatEditText>(R.id.address_text).setText("${currentDev.addressIP}:${currentDev.mediaPort}")
                    } else {
                        findViewById<AppCompatEditText>(R.id.address_text).setText("${currentDev.addressIP}")
                    }
                }

                ConnectionType.MAC.type -> findViewById<AppCompatEditText>(R.id.address_text).setText("${currentDev.addressMAC}")

                ConnectionType.ID.type -> findViewById<AppCompatEditText>(R.id.address_text).setText(
                    "${currentDev.addressID}"
                )

                else -> findViewById<AppCompatEditText>(R.id.address_text).setText("")
            }
        }
    }

    /**
     * Clears the error text on all five blocks and the error icons on the three text fields that
     * can receive one. It also hides the loading overlay.
     */
    fun setNoError() {
        stopLoadingAnimation()
        findViewById<TextInputLayout>(R.id.parent_block).error = null

        findViewById<TextInputLayout>(R.id.device_name_block).error = null
        findViewById<AppCompatEditText>(R.id.device_name_text).setCompoundDrawablesWithIntrinsicBounds(
            null, null, null, null
        )

        findViewById<TextInputLayout>(R.id.address_block).error = null
        findViewById<AppCompatEditText>(R.id.address_text).setCompoundDrawablesWithIntrinsicBounds(
            null, null, null, null
        )

        findViewById<TextInputLayout>(R.id.login_block).error = null
        findViewById<AppCompatEditText>(R.id.login_text).setCompoundDrawablesWithIntrinsicBounds(
            null, null, null, null
        )

        findViewById<TextInputLayout>(R.id.password_block).error = null
    }

    /**
     * The overlay fades in over 5000 ms. Its empty click listener makes it consume taps, so the
     * form cannot be used while a request or connection is running. The call at the end is the
     * ImageView overload from utils, not this method.
     */
    fun startLoadingAnimation() {
        hideKeyboard(this)
        findViewById<Button>(R.id.edit_button).requestFocus()
        findViewById<FrameLayout>(R.id.loading_frame).alpha = 0.0f
        findViewById<FrameLayout>(R.id.loading_frame).setOnClickListener { }
        findViewById<FrameLayout>(R.id.loading_frame).visibility = View.VISIBLE
        findViewById<FrameLayout>(R.id.loading_frame).animate()
            .alpha(1.0f)
            .setDuration(5000)
            .setListener(null)

        startLoadingAnimation(findViewById<ImageView>(R.id.loading_image))
    }

    /**
     * Hides the overlay at once, with no fade-out.
     */
    fun stopLoadingAnimation() {
        findViewById<FrameLayout>(R.id.loading_frame).visibility = View.GONE
        stopLoadingAnimation(findViewById<ImageView>(R.id.loading_image))
    }

    /**
     * Returns true and marks the field when it has no characters. Text made only of spaces is not
     * empty here.
     */
    fun checkEmptyField(text: AppCompatEditText, block: TextInputLayout): Boolean {
        val fieldText = text.text
        if (fieldText == null || fieldText.isEmpty()) {
            block.error = getString(R.string.devices_add_device_errors_empty_field)
            text.setCompoundDrawablesWithIntrinsicBounds(
                null, null, ContextCompat.getDrawable(this, R.drawable.error_icon), null
            )
            return true
        }
        return false
    }

    /**
     * Asks how many channels a WIFIKIT device has before saving. opt1 gives 4, opt2 gives 8, and
     * no selection falls back to 4. The dismiss listener runs on every dismissal; it re-enables
     * the edit button and clears currentDialog.
     */
    fun askUserWifiKitChannels() {
        runOnUiThread {
            if (isDestroyed) return@runOnUiThread
            stopLoadingAnimation()

            val chooseType = Dialog(this)
            val dialogView: View = layoutInflater.inflate(R.layout.wifikit_choose_device_type_dialog, null)
            var radioGroup: RadioGroup = dialogView.findViewById(R.id.radio_button)
            dialogView.findViewById<View>(com.zenlero.pro.R.id.positive_btn).setOnClickListener {
                val channels: Int
                channels = when (radioGroup.checkedRadioButtonId) {
                    R.id.opt1 -> 4
                    R.id.opt2 -> 8
                    else -> 4
                }

                currentDev.channels = channels
                startLoadingAnimation()
                findViewById<Button>(R.id.edit_button).isEnabled = false
                editDevice()
                chooseType.dismiss()
            }
            chooseType.setOnDismissListener {
                findViewById<Button>(R.id.edit_button).isEnabled = true
                currentDialog = null
            }
            chooseType.setContentView(dialogView)
            setDialogWidth(this@EditCloudDeviceActivity, chooseType, 320f)
            chooseType.show()
            currentDialog = chooseType
        }
    }

    /**
     * Adds the menu that holds the more_settings item handled in onOptionsItemSelected.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.device_settings_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    fun shareDevice() {
        runOnUiThread {
            val qrDialog = Dialog(this)
            val dialogView: View = layoutInflater.inflate(R.layout.share_device_qr_dialog, null)
            val qrView: ImageView = dialogView.findViewById(R.id.qr_code_image)
            dialogView.findViewById<View>(com.zenlero.pro.R.id.positive_btn).setOnClickListener {
                qrDialog.dismiss()
            }
            qrDialog.setOnDismissListener {
                currentDialog = null
            }
            qrDialog.setContentView(dialogView)
            setDialogWidth(this@EditCloudDeviceActivity, qrDialog, 320f)
            qrDialog.window?.run {
                val layoutParams = WindowManager.LayoutParams()
                layoutParams.copyFrom(attributes)
                val darkPoint = Point()
                windowManager.defaultDisplay.getSize(darkPoint)
                val address = when (currentDev.connectionType) {
                    ConnectionType.IP.type -> {
                        if (currentDev.mediaPort != 0) {
                            "${currentDev.addressIP}:${currentDev.mediaPort}"
                        } else {
                            "${currentDev.addressIP}"
                        }
                    }
                    ConnectionType.MAC.type -> {
                        currentDev.addressMAC
                    }
                    ConnectionType.ID.type -> {
                        currentDev.addressID
                    }
                    else -> { "" }
                }
                val qrCodeData = "${currentDev.login};${currentDev.password};${address}"
                val qrCode = QRCodeCreator().createBitmap(this@EditCloudDeviceActivity, qrCodeData, darkPoint.x, darkPoint.x)
                if ((qrCode != null)) qrView.setImageBitmap(qrCode)
            }
            qrDialog.show()
            currentDialog = qrDialog
        }
    }

    /**
     * Hides add_to_cloud every time. share_device is hidden for the VIRTUAL, HH, DAHUA and IMOU
     * SDK types. Only the share item reports the click as handled.
     */
    private fun showPopupMenu(v: View) {
        val popup = PopupMenu(this, v)
        popup.inflate(R.menu.device_settings_popup_menu)
        val needDisable = arrayOf(
            SdkType.VIRTUAL.type,
            SdkType.HH.type,
            SdkType.DAHUA.type,
            SdkType.IMOU.type
        ).contains(currentDev.sdkType)
        popup.menu.findItem(R.id.add_to_cloud).isVisible = false
        popup.menu.findItem(R.id.share_device)?.isVisible = !needDisable

        popup.setOnMenuItemClickListener { item ->
            when(item.itemId) {
                R.id.share_device -> {
                    shareDevice()
                    true
                }
                R.id.add_to_cloud -> {
                    false
                }

                else -> false
            }
        }
        popup.setOnDismissListener {  }
        popup.show()
    }
}
