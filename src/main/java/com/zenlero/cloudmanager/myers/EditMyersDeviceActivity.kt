/*
 * Lets the user edit one device: it reads the device sent by the caller, fills the name, id and
 * parent fields, and saves through TuyaManager. The device from the intent is swapped for the
 * matching node in AppSettings' device tree, so later edits act on that node. A parent picked in
 * ChooseCloudParentActivity is kept in currentFolder and takes precedence over the device's own
 * parent. Saving renames the device first, then puts it in the chosen room. The activity finishes
 * with result code 1 only after both steps succeed.
 */
package com.zenlero.cloudmanager.myers

import android.app.Dialog
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.PopupMenu
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.ContextCompat
import com.google.android.material.textfield.TextInputLayout
import com.zenlero.cloudapi.utils.showCloudError
import com.zenlero.cloudmanager.ChooseCloudParentActivity
import com.zenlero.cloudmanager.ChooseParentActivity
import com.zenlero.cloudmanager.R
import com.zenlero.cloudmanager.SwipeRightActivity
import com.zenlero.cloudmanager.devicetree.TreeItem
import com.zenlero.cloudmanager.devicetree.TuyaDeviceItem
import com.zenlero.cloudmanager.utils.AppSettings
import com.zenlero.cloudmanager.utils.hideKeyboard
import com.zenlero.cloudmanager.utils.startLoadingAnimation
import com.zenlero.cloudmanager.utils.stopLoadingAnimation
import com.zenlero.cloudmanager.utils.TuyaManager
import kotlinx.android.synthetic.main.activity_edit_tuya_device.*
import java.io.Serializable

class EditMyersDeviceActivity: SwipeRightActivity() {
    private val TAG = EditMyersDeviceActivity::class.qualifiedName
    internal lateinit var currentDev: TuyaDeviceItem
    private var currentDialog: Dialog? = null
    /**
     * Parent chosen in the picker; null means keep the device's current parent, both when
     * reopening the picker and when picking the room.
     */
    internal var currentFolder: TreeItem? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_tuya_device)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        if (intent != null) {
            currentDev = intent.getSerializableExtra("curent_device_intent_name") as TuyaDeviceItem
            // The extra is a deserialized copy, so findChild looks up the equal node held in the
            // shared device tree.
            currentDev = AppSettings.getInstance(this).deviceTree?.findChild(currentDev) as TuyaDeviceItem
        }

        setNoError()
        initField()
        stopLoadingAnimation()

        // Clears old errors, shows the overlay and disables the button against double taps; an
        // empty name undoes both and returns before any TuyaManager call.
        edit_button.setOnClickListener {
            setNoError()
            startLoadingAnimation()
            edit_button.isEnabled = false
            if (checkEmptyField(device_name_text, device_name_block)) {
                edit_button.isEnabled = true
                stopLoadingAnimation()
                return@setOnClickListener
            }

            editDevice()
        }

        // Opens the picker only when the finger is lifted, and returns true to consume that
        // release.
        parent_text.setOnTouchListener { v, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                val intent = Intent(this, ChooseCloudParentActivity::class.java)
                // The picker starts at the folder already chosen, or else at the device's parent.
                // The request code is 1, but onActivityResult checks only the result code.
                intent.putExtra("current_folder_name", (currentFolder ?: currentDev.parent) as Serializable?)
                startActivityForResult(intent, 1)
                return@setOnTouchListener true
            } else
                return@setOnTouchListener false
        }
        // Gives keyboard and D-pad users the same picker on Enter or centre press; returning false
        // lets the key event continue to default handling.
        parent_text.setOnKeyListener { v, keyCode, event ->
            if (event != null)
                if (event.action == KeyEvent.ACTION_UP && ((event.keyCode == KeyEvent.KEYCODE_ENTER) || (event.keyCode == KeyEvent.KEYCODE_DPAD_CENTER))) {
                    val intent = Intent(this, ChooseCloudParentActivity::class.java)
                    intent.putExtra("current_folder_name", (currentFolder ?: currentDev.parent) as Serializable?)
                    startActivityForResult(intent, 1)
                }
            return@setOnKeyListener false
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        currentDialog?.dismiss()
        edit_button.isEnabled = true
    }

    /**
     * Empty override, so a right swipe does nothing on this screen.
     */
    override fun onSwipedRight() {}

    /**
     * Chains two calls on one TuyaManager: the first listener handles the rename and, on success,
     * replaces onFinished with a second listener before calling addToRoom, so the room result
     * reaches the new listener. Either failure shows showCloudError with -1 and re-enables the
     * button. UI work goes through runOnUiThread, so it runs on the main thread whatever thread
     * calls finished.
     */
    private fun editDevice() {
        val tuyaManager = TuyaManager(this)
        // rename first, then move the device to the chosen room
        tuyaManager.onFinished = object : TuyaManager.OnFinishedListener {
            override fun finished(success: Boolean) {
                if (success) {
                    tuyaManager.onFinished = object : TuyaManager.OnFinishedListener {
                        override fun finished(success: Boolean) {
                            if (success) {
                                runOnUiThread {
                                    stopLoadingAnimation()
                                    edit_button.isEnabled = true
                                    setResult(1)
                                    hideKeyboard()
                                    finish()
                                }
                            } else {
                                runOnUiThread {
                                    showCloudError(this@EditMyersDeviceActivity, -1)
                                    stopLoadingAnimation()
                                    edit_button.isEnabled = true
                                }
                            }
                        }
                    }

                    // If a folder was chosen its cloudID is used, even when it is null (giving
                    // 0L); only with no chosen folder does the device's parent count. Example: no
                    // chosen folder and parent cloudID 42 gives room 42.
                    val roomID = if (currentFolder != null) currentFolder?.cloudID ?: 0L else currentDev.parent?.cloudID ?: 0L
                    tuyaManager.addToRoom(roomID, currentDev.tuyaId)
                } else {
                    runOnUiThread {
                        showCloudError(this@EditMyersDeviceActivity, -1)
                        stopLoadingAnimation()
                        edit_button.isEnabled = true
                    }
                }
            }
        }
        val name: String
        // For sub devices the stored name also holds a minimized state; its second part is kept
        // and combined with the newly typed name.
        if (currentDev.isSub) {
            val nameAndMinimizedState = TuyaManager.getNameAndMinimizedState(currentDev.name)
            name = TuyaManager.buildNameAndMinimizedState(device_name_text.text.toString(), nameAndMinimizedState.second)
        } else {
            name = device_name_text.text.toString()
        }
        // Starts the chain, so it must come after onFinished is assigned above.
        tuyaManager.renameDevice(currentDev.tuyaId, name)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // Up navigation also returns result code 1, the same code as a successful save.
                setResult(1)
                finish()
                true
            }
            R.id.more_settings -> {
                showPopupMenu(findViewById(R.id.more_settings))
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Result code 3 from the picker carries a folder, which is resolved to its node in the
        // tree and shown by its full name. Result code 1 is passed on as this activity's result.
        if (resultCode == 3) {
            val result = data?.getSerializableExtra("current_folder_name") as TreeItem?
            currentFolder = AppSettings.getInstance(this).deviceTree?.findChild(result!!)
            runOnUiThread {
                parent_text.setText(currentFolder?.fullName())
            }
        } else if (resultCode == 1) {
            setResult(1)
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Sub devices hide the parent field and show only the name part of their stored name.
     */
    fun initField() {
        if (currentDev.isSub) {
            parent_block.visibility = View.GONE
            device_name_text.setText(TuyaManager.getNameAndMinimizedState(currentDev.name).first)
        }
        else
            device_name_text.setText(currentDev.name)
        parent_text.setText(currentDev.parent?.fullName())
        device_id_text.setText(currentDev.tuyaId)
    }

    /**
     * Resets the screen to its idle state: hides the overlay and clears the error texts and the
     * error icon.
     */
    fun setNoError() {
        stopLoadingAnimation()
        parent_block.error = null
        device_name_block.error = null
        device_name_text.setCompoundDrawablesWithIntrinsicBounds(null,null, null, null)
    }

    /**
     * The empty click listener makes the overlay catch taps meant for views behind it. The overlay
     * fades in over 5000 ms, and setListener(null) removes any listener left on the view's
     * animator.
     */
    fun startLoadingAnimation() {
        hideKeyboard()
        edit_button.requestFocus()
        loading_frame.alpha = 0f
        loading_frame.setOnClickListener() { }
        loading_frame.visibility = View.VISIBLE
        loading_frame.animate()
            .alpha(1f)
            .setDuration(5000)
            .setListener(null)
        // Resolves to the imported one-argument helper, not this method.
        startLoadingAnimation(loading_image)
    }

    fun stopLoadingAnimation() {
        loading_frame.visibility = View.GONE
        stopLoadingAnimation(loading_image)
    }

    /**
     * Returns true when the field is empty, after setting the error text and an end icon; false
     * leaves the field unchanged.
     */
    fun checkEmptyField(text: AppCompatEditText, block: TextInputLayout): Boolean {
        if (text.text.isNullOrEmpty()) {
            block.error = getString(R.string.devices_add_device_errors_empty_field)
            text.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(this, R.drawable.error_icon), null)
            return true
        } else
            return false
    }

    /**
     * Adds the menu that holds more_settings, whose selection opens the popup below.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.device_settings_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    private fun showPopupMenu(v: View) {
        val popupMenu = PopupMenu(this, v)
        popupMenu.inflate(R.menu.device_settings_popup_menu)
        // adding to cloud and sharing are not offered here
        popupMenu.menu.findItem(R.id.add_to_cloud).isVisible = false
        popupMenu.menu.findItem(R.id.share_device).isVisible = false

        popupMenu.setOnMenuItemClickListener { menuItem ->
            when (menuItem.itemId) {
                R.id.add_to_cloud -> {
                    // nop currently
                }
                R.id.share_device -> {
                    // not supported
                }
            }
            false
        }

        popupMenu.setOnDismissListener {
            // Respond to popup being dismissed.
        }

        // Show the popup menu.
        popupMenu.show()
    }
}
