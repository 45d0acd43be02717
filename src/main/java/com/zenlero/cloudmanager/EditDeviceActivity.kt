/*
 * Edits one stored device entry and hands the outcome back to the calling screen through result
 * codes. onCreate takes the device from the intent, swaps it for the matching node in the shared
 * device tree, keeps a backup copy and fills the form with initField. Save checks the form, writes
 * the fields straight into that tree node and tests the connection with DeviceConnector. On
 * success, or when the user chooses to go ahead after an error, editDevice moves the device to the
 * chosen folder, saves the tree and finishes. The popup menu shows a QR code for the device or
 * starts adding a MAC device to a cloud account.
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
import com.google.android.material.textfield.TextInputLayout
import com.zenlero.cloudmanager.devices.DeviceConnectionTypeRecognizer
import com.zenlero.cloudmanager.devices.DeviceConnector
import com.zenlero.cloudmanager.devices.SdkType
import com.zenlero.cloudmanager.devicetree.ConnectionType
import com.zenlero.cloudmanager.devicetree.DeviceItem
import com.zenlero.cloudmanager.devicetree.ListBoxItem
import com.zenlero.cloudmanager.devicetree.TreeItem
import com.zenlero.cloudmanager.utils.AppSettings
import com.zenlero.cloudmanager.utils.hideKeyboard
import com.zenlero.cloudmanager.utils.QRCodeCreator
import com.zenlero.cloudmanager.utils.setDialogWidth
import com.zenlero.cloudmanager.utils.startLoadingAnimation
import com.zenlero.cloudmanager.utils.stopLoadingAnimation

class EditDeviceActivity : SwipeRightActivity()
{
    private val TAG = EditDeviceActivity::class.qualifiedName

    /**
     * Result returned by editDevice; onActivityResult and addToCloud build their own local intents
     * of the same name instead.
     */
    private var resultIntent = Intent()

    /**
     * After onCreate this is the node held in the shared device tree, so every field assignment
     * changes the tree itself, and saveDevices persists those changes.
     */
    private lateinit var currentDev: DeviceItem
    /**
     * Snapshot taken before any edit; the home button copies it back into currentDev to undo
     * changes already made in place.
     */
    private var backupDev: DeviceItem = DeviceItem()

    /**
     * Dialog now on screen, if any; each dialog's dismiss listener sets this back to null.
     */
    private var currentDialog: Dialog? = null

    /**
     * Stays null until a folder comes back from ChooseParentActivity; editDevice moves the device
     * only when this is set and differs from the current parent.
     */
    private var currentFolder: TreeItem? = null
    private var namesMap: Map<String, ListBoxItem>? = null

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_edit_device)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        if (supportActionBar != null)
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        if (intent != null)
        {
            // The key keeps this exact spelling because editDevice returns the device under the
            // same key.
            currentDev = intent.getSerializableExtra("curent_device_intent_name") as DeviceItem

            // The extra is a deserialized object rather than the tree's node, so the matching node
            // is looked up; without a DeviceItem match the screen closes before any view is
            // filled.
            var tree = AppSettings.getInstance(this).deviceTree
            var treeDev = tree?.findChild(currentDev)
            if (treeDev !is DeviceItem)
            {
                finish()
                return
            }
            currentDev = treeDev as DeviceItem
            // The backup is taken from the tree node, after the swap, so that undoing restores the
            // stored state.
            backupDev.copyFrom(currentDev)
        }

        setNoError()
        initField()
        stopLoadingAnimation()

        findViewById<Button>(R.id.edit_button).setOnClickListener {
            setNoError()
            startLoadingAnimation()

            var hasErrors = false

            // An empty login is flagged here with the error icon and again by checkEmptyField
            // below; either path leaves hasErrors true.
            val loginText = findViewById<AppCompatEditText>(R.id.login_text).text.toString()

            if (!hasErrors)
                hasErrors = loginText.isEmpty()

            if (loginText.isEmpty()) {
                findViewById<TextInputLayout>(R.id.login_block).error =
                    getString(R.string.user_credentials_errors_current_password_is_incorrect)
                findViewById<AppCompatEditText>(R.id.login_text).setCompoundDrawablesWithIntrinsicBounds(
                    null, null,
                    ContextCompat.getDrawable(this, R.drawable.error_icon), null
                )
            }

            // Save stays disabled during the connection attempt; it is enabled again on a
            // validation failure, by either button of the error dialog, and when the channels
            // dialog closes.
            findViewById<Button>(R.id.edit_button).isEnabled = false

            // The check is called before the OR, so every empty field gets its error shown; with
            // hasErrors first, the OR would short-circuit and skip marking the later fields.
            hasErrors = checkEmptyField(
                findViewById<AppCompatEditText>(R.id.address_text),
                findViewById<TextInputLayout>(R.id.address_block)
            ) || hasErrors
            hasErrors = checkEmptyField(
                findViewById<AppCompatEditText>(R.id.login_text),
                findViewById<TextInputLayout>(R.id.login_block)
            ) || hasErrors
            hasErrors = checkEmptyField(
                findViewById<AppCompatEditText>(R.id.device_name_text),
                findViewById<TextInputLayout>(R.id.device_name_block)
            ) || hasErrors

            if (hasErrors)
            {
                findViewById<Button>(R.id.edit_button).isEnabled = true
                stopLoadingAnimation()
                return@setOnClickListener
            }

            val addressText = findViewById<AppCompatEditText>(R.id.address_text).text
                ?.trim()?.toString()?.replace("\\s+".toRegex(), "") ?: ""
            val rec = DeviceConnectionTypeRecognizer()
            // The recognizer is handed currentDev together with the cleaned address text.
            rec.recognize(addressText, currentDev)
            currentDev.name = findViewById<AppCompatEditText>(R.id.device_name_text).text.toString()
            currentDev.password = findViewById<AppCompatEditText>(R.id.password_text).text.toString()
            currentDev.login = findViewById<AppCompatEditText>(R.id.login_text).text.toString()
            // Zero channels is kept for every type except WIFIKIT, whose count is set from
            // askUserWifiKitChannels before saving.
            currentDev.channels = 0

            DeviceConnector(currentDev, this, findViewById(R.id.surface_wifikit),
                object : DeviceConnector.ConnectionListener
                {
                    override fun onConnected(sdkType: SdkType)
                    {
                        // Both callbacks switch to the UI thread before touching views.
                        runOnUiThread {
                            // A WIFIKIT connection needs the channel count chosen first; any other
                            // SDK type saves at once.
                            if (sdkType == SdkType.WIFIKIT)
                            {
                                askUserWifiKitChannels()
                            }
                            else
                            {
                                editDevice()
                            }
                        }
                    }

                    override fun onError(connectionError: DeviceConnector.ConnectionError)
                    {
                        // Wrong credentials and an offline MAC get their own messages; every other
                        // error falls back to the generic connection message.
                        var resId = R.string.connection_errors_connection_error
                        when (connectionError)
                        {
                            DeviceConnector.ConnectionError.WRONG_CREDENTIALS -> resId =
                                R.string.connection_errors_bad_credentials
                            DeviceConnector.ConnectionError.MAC_OFFLINE -> resId =
                                R.string.connection_errors_offline
                            else -> {}
                        }
                        runOnUiThread {
                            askUser(getString(resId))
                        }
                    }
                }).connect()
        }

        // On ACTION_UP the touch is consumed and the folder chooser opens, starting from the
        // folder picked last or else the device's current parent; its pick comes back with result
        // code 3.
        findViewById<AppCompatEditText>(R.id.parent_text).setOnTouchListener(View.OnTouchListener { _, event ->
            if (event.getAction() == MotionEvent.ACTION_UP) {
                val myIntent = Intent(this, ChooseParentActivity::class.java)
                myIntent.putExtra("current_folder_name",
                    currentFolder ?: currentDev.parent)
                startActivityForResult(myIntent, 1)
                return@OnTouchListener true
            }
            return@OnTouchListener false
        })

        // Enter or D-pad center opens the same chooser for keyboard users; returning false lets
        // the key event continue.
        findViewById<AppCompatEditText>(R.id.parent_text).setOnKeyListener(View.OnKeyListener { _, _, event ->
            if (event?.action == KeyEvent.ACTION_DOWN && (event?.keyCode == KeyEvent.KEYCODE_ENTER || event?.keyCode == KeyEvent.KEYCODE_DPAD_CENTER)) {
                val myIntent = Intent(this, ChooseParentActivity::class.java)
                myIntent.putExtra("current_folder_name",
                    currentFolder ?: currentDev.parent)
                startActivityForResult(myIntent, 1)
            }
            return@OnKeyListener false
        })
    }

    override fun onConfigurationChanged(newConfig: Configuration)
    {
        super.onConfigurationChanged(newConfig)
        // An open dialog is dismissed instead of being kept across the change, and Save is enabled
        // again so the user can retry.
        currentDialog?.dismiss()
        findViewById<Button>(R.id.edit_button).isEnabled = true
    }

    override fun onSwipedRight() {

    }

    /**
     * Called from the connection success path, the error dialog's go-ahead button and the channels
     * dialog.
     */
    internal fun editDevice()
    {
        //set parent
        if (currentFolder != null && currentDev.parent != currentFolder)
        {
            // The device leaves the old folder's children before its parent changes, otherwise it
            // would be listed in both folders; both lists are sorted again after the move.
            currentDev.parent?.children?.remove(currentDev)
            currentDev.parent?.sort()
            currentDev.parent = currentFolder
            currentDev.parent?.children?.add(currentDev)
            currentDev.parent?.sort()
        }

        // saveDevices writes out the whole tree, which already holds the in-place edits to
        // currentDev.
        AppSettings.getInstance(this@EditDeviceActivity).saveDevices()
        resultIntent.putExtra("curent_device_intent_name", currentDev)
        setResult(RESULT_FIRST_USER, resultIntent)
        finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // Discard the edits and go back
                setResult(RESULT_FIRST_USER)
                // Undo the fields the Save flow may already have written into the tree node.
                currentDev.copyFrom(backupDev)
                finish()
                true
            }
            R.id.more_settings -> {
                // The popup is anchored to the toolbar item's own view.
                val v = findViewById<View>(R.id.more_settings)
                showPopupMenu(v)
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // RESULT_FIRST_USER from a child screen is passed on to this screen's caller; code 3
        // carries a chosen folder and code 15 a chosen account.
        if (resultCode == RESULT_FIRST_USER)
        {
            setResult(RESULT_FIRST_USER)
        }
        else if (resultCode == 3)
        {
            // The returned folder is a deserialized object, so the live tree node is looked up so
            // that editDevice adds the device to the real children list.
            currentFolder = data?.getSerializableExtra("current_folder_name") as TreeItem?
            currentFolder = AppSettings.getInstance(this).deviceTree?.findChild(currentFolder!!)
            runOnUiThread {
                val textParent = findViewById<AppCompatEditText>(R.id.parent_text)
                textParent.setText(currentFolder?.fullName())
            }
        }
        else if (resultCode == 15)
        {
            // The chosen account email is forwarded with the device's MAC, login and password, in
            // the same layout addToCloud uses for a single account.
            if (data != null)
            {
                val resultIntent = Intent()
                resultIntent.putExtra(
                    "user_email_intent_name",
                    data.getStringExtra("user_email_intent_name")
                )
                resultIntent.putExtra(
                    "mac_intent_name",
                    currentDev.addressMAC
                )
                resultIntent.putExtra("login_intent_name", currentDev.login)
                resultIntent.putExtra("password_intent_name", currentDev.password)
                setResult(15, resultIntent)

                finish()
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Shows a connection error and lets the user save anyway; the isDestroyed check skips the
     * dialog when the connector answers after the screen has closed.
     */
    fun askUser(error: String)
    {
        runOnUiThread {
            if (isDestroyed)
                return@runOnUiThread

            stopLoadingAnimation()
            val dialog = Dialog(this)

            val messageDialogView =
                layoutInflater.inflate(R.layout.edit_anyway_dialog, null)
            messageDialogView.findViewById<TextView>(R.id.error_title).text = error
            messageDialogView.findViewById<View>(com.zenlero.pro.R.id.positive_btn)
                .setOnClickListener {
                    dialog.dismiss()
                    findViewById<Button>(R.id.edit_button).apply { isEnabled = true }

                    // The SDK type is read from the device, since the connector's value is not
                    // available here; WIFIKIT still asks for channels before saving.
                    if (currentDev.sdkType == SdkType.WIFIKIT.type)
                    {
                        askUserWifiKitChannels()
                    }
                    else
                        editDevice()
                }
            messageDialogView.findViewById<View>(R.id.negative_btn)
                .setOnClickListener {
                    dialog.dismiss()
                    findViewById<Button>(R.id.edit_button).apply { isEnabled = true }
                }
            dialog.setOnDismissListener {
                currentDialog = null
            }

            dialog.setContentView(messageDialogView)
            setDialogWidth(this, dialog)
            currentDialog = dialog
            dialog.show()
        }
    }

    /**
     * Fills the form from currentDev, writing the address in the same form that the Save path
     * strips and recognizes again.
     */
    fun initField()
    {
        val textParent = findViewById<AppCompatEditText>(R.id.parent_text)
        textParent.setText(currentDev.parent?.fullName())

        findViewById<AppCompatEditText>(R.id.device_name_text).setText(currentDev.name)
        findViewById<AppCompatEditText>(R.id.login_text).setText(currentDev.login)
        findViewById<AppCompatEditText>(R.id.password_text).setText(currentDev.password)

        val ct = currentDev.connectionType
        if (ct == ConnectionType.IP.type)
        {
            if (currentDev.mediaPort.toUInt() != 0u)
            {
                findViewById<AppCompatEditText>(R.id.address_text).setText("${currentDev.addressIP}:${currentDev.mediaPort}")
            }
            else
                findViewById<AppCompatEditText>(R.id.address_text).setText(currentDev.addressIP)
        }
        else if (ct == ConnectionType.MAC.type)
            findViewById<AppCompatEditText>(R.id.address_text).setText(currentDev.addressMAC)
        else if (ct == ConnectionType.ID.type)
            findViewById<AppCompatEditText>(R.id.address_text).setText(currentDev.addressID)
        else
            findViewById<AppCompatEditText>(R.id.address_text).setText("")
    }

    /**
     * Removes every error and error icon before a new validation run; the password field never
     * receives an icon, so only its error text is cleared.
     */
    fun setNoError()
    {
        stopLoadingAnimation()

        findViewById<TextInputLayout>(R.id.parent_block).error = null
        findViewById<TextInputLayout>(R.id.device_name_block).error = null
        findViewById<AppCompatEditText>(R.id.device_name_text).setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
        findViewById<TextInputLayout>(R.id.address_block).error = null
        findViewById<AppCompatEditText>(R.id.address_text).setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
        findViewById<TextInputLayout>(R.id.login_block).error = null
        findViewById<AppCompatEditText>(R.id.login_text).setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
        findViewById<TextInputLayout>(R.id.password_block).error = null
    }

    /**
     * Hides the keyboard, moves focus to Save and fades the overlay in over 5000 ms; the ImageView
     * argument selects the imported utility instead of this method.
     */
    fun startLoadingAnimation()
    {
        hideKeyboard(this)

        findViewById<Button>(R.id.edit_button).apply { requestFocus() }
        findViewById<FrameLayout>(R.id.loading_frame).alpha = 0f
        // swallow clicks while the loading overlay is shown
        findViewById<FrameLayout>(R.id.loading_frame).setOnClickListener { null }
        findViewById<FrameLayout>(R.id.loading_frame).setVisibility(View.VISIBLE)
        findViewById<FrameLayout>(R.id.loading_frame).animate().alpha(1f)
            .setDuration(5000).setListener(null)

        findViewById<ImageView>(R.id.loading_image).apply { startLoadingAnimation(this) }
    }

    fun stopLoadingAnimation()
    {
        // The overlay is hidden at once, with no fade out.
        findViewById<FrameLayout>(R.id.loading_frame).setVisibility(View.GONE)
        findViewById<ImageView>(R.id.loading_image).apply { stopLoadingAnimation(this) }
    }

    /**
     * Returns true and marks the field when it is empty; text of only spaces passes here, even
     * though the address is later stripped to an empty string.
     */
    fun checkEmptyField(text: AppCompatEditText, block: TextInputLayout): Boolean {
        if (text.text.isNullOrEmpty()) {
            block.error = getString(R.string.devices_add_device_errors_empty_field)
            text.setCompoundDrawablesWithIntrinsicBounds(
                null, null,
                ContextCompat.getDrawable(this, R.drawable.error_icon), null
            )
            return true
        }
        return false
    }

    /**
     * Asks a WIFIKIT user for the channel count, then saves through editDevice.
     */
    fun askUserWifiKitChannels()
    {
        runOnUiThread {
            stopLoadingAnimation()
            val dialog = Dialog(this)

            val messageDialogView =
                layoutInflater.inflate(R.layout.wifikit_choose_device_type_dialog, null)
            val group: RadioGroup = messageDialogView.findViewById(R.id.radio_button)
            messageDialogView.findViewById<View>(com.zenlero.pro.R.id.positive_btn)
                .setOnClickListener {
                    // With nothing selected, or opt1 selected, the count is 4; opt2 gives 8.
                    var channels = 4
                    when (group.checkedRadioButtonId)
                    {
                        R.id.opt1 -> channels = 4
                        R.id.opt2 -> channels = 8
                    }
                    currentDev.channels = channels
                    editDevice()
                    dialog.dismiss()
                }
            // This listener, not the positive button, re-enables Save, so closing the dialog any
            // way allows a retry.
            dialog.setOnDismissListener {
                findViewById<Button>(R.id.edit_button).apply { isEnabled = true }
                currentDialog = null
            }

            dialog.setContentView(messageDialogView)
            setDialogWidth(this, dialog, 320f)
            dialog.show()
            currentDialog = dialog
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.device_settings_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Shows a dialog with a QR code holding the device's login, password and address.
     */
    fun shareDevice()
    {
        runOnUiThread {
            val dialog = Dialog(this)

            val messageDialogView =
                layoutInflater.inflate(R.layout.share_device_qr_dialog, null)
            val image: ImageView = messageDialogView.findViewById(R.id.qr_code_image)
            messageDialogView.findViewById<View>(com.zenlero.pro.R.id.positive_btn)
                .setOnClickListener {
                    dialog.dismiss()
                }
            dialog.setOnDismissListener {
                currentDialog = null
            }

            dialog.setContentView(messageDialogView)
            setDialogWidth(this, dialog, 320f)
            val window = dialog.window
            if (window != null)
            {
                val layoutParams = WindowManager.LayoutParams()
                layoutParams.copyFrom(window.attributes)
                var size = Point()
                // The display width sets both sides of the QR bitmap, so the code is square.
                window.windowManager.defaultDisplay.getSize(size)

                // For connection types other than IP, MAC and ID the address stays empty and the
                // text ends with ";".
                var addr = ""
                val ct = currentDev.connectionType
                if (ct == ConnectionType.IP.type)
                {
                    if (currentDev.mediaPort.toUInt() != 0u)
                    {
                        addr = "${currentDev.addressIP}:${currentDev.mediaPort}"
                    }
                    else
                        addr = currentDev.addressIP
                }
                else if (ct == ConnectionType.MAC.type)
                    addr = currentDev.addressMAC
                else if (ct == ConnectionType.ID.type)
                    addr = currentDev.addressID

                // A device with login "admin", password "1234" and MAC address "AB12" gives
                // "admin;1234;AB12".
                var qrtext = "${currentDev.login};${currentDev.password};$addr"
                val bitmap = QRCodeCreator().createBitmap(this, qrtext, size.x, size.x)
                // When no bitmap is created, the dialog still opens with an empty image.
                if (bitmap != null)
                    image.setImageBitmap(bitmap)
            }

            dialog.show()
            currentDialog = dialog
        }
    }

    private fun showPopupMenu(v: View) {
        val menu = PopupMenu(this, v)
        menu.inflate(R.menu.device_settings_popup_menu)

        val popupMenuForEdit = menu.menu.findItem(R.id.add_to_cloud);
        // Adding to a cloud account is offered only for MAC devices, because the result passes the
        // MAC address.
        popupMenuForEdit.setVisible(currentDev.connectionType == ConnectionType.MAC.type);

        menu.setOnMenuItemClickListener {
            when (it.itemId)
            {
                R.id.add_to_cloud ->
                {
                    addToCloud()
                    true
                }
                R.id.share_device ->
                {
                    shareDevice()
                    true
                }
                else -> false
            }
        }
        menu.setOnDismissListener {

        }

        menu.show()
    }

    /**
     * With no accounts it returns code 16; with one account it returns code 15 carrying that
     * account's login; with several it opens ChooseAccountActivity, whose code 15 result
     * onActivityResult forwards.
     */
    fun addToCloud()
    {
        val settings = AppSettings.getInstance(this)
        val count = settings.accounts.size
        if (count == 0)
        {       // no accounts yet
            setResult(16)
            finish()
        }
        else if (count == 1)
        {
            val resultIntent = Intent()
            resultIntent.putExtra("user_email_intent_name",
                settings.accounts[0].login)
            resultIntent.putExtra("mac_intent_name",
                currentDev.addressMAC)
            resultIntent.putExtra("login_intent_name", currentDev.login)
            resultIntent.putExtra("password_intent_name", currentDev.password)
            setResult(15, resultIntent)

            finish()
        }
        else // need account choice
        {
            val myIntent = Intent(this, ChooseAccountActivity::class.java)
            startActivityForResult(myIntent, 1)
        }
    }
}
