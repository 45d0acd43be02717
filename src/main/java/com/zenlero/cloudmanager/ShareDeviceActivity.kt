/*
 * Screen for granting, editing or removing one account's shared access to a camera. initView picks
 * one of three modes from the intent extras: a Tuya device id, an existing share passed as JSON
 * (edit mode), or a new cloud share. The switches and seek bar write their values straight into
 * getSharedAccessForCameraResponseItem, and the cloud requests later read that item together with
 * the email and note fields. Requests run on a background thread through doAsync and post back to
 * the UI thread to hide the loading overlay and then either finish with result 1 or show an error
 * dialog. In edit mode, leaving the screen by back, home or swipe saves the changes instead of
 * just closing.
 */
package com.zenlero.cloudmanager

import android.app.Dialog
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatAutoCompleteTextView
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.zenlero.cloudapi.CloudApiManager
import com.zenlero.cloudapi.json.AddSharedAccessForCameraRequest
import com.zenlero.cloudapi.json.DeleteSharedAccessForCameraRequest
import com.zenlero.cloudapi.json.GetSharedAccessForCameraResponseItem
import com.zenlero.cloudapi.json.UpdateSharedAccessForCameraRequest
import com.zenlero.cloudapi.utils.CloudError
import com.zenlero.cloudapi.utils.showCloudError
import com.zenlero.cloudmanager.utils.AppSettings
import com.zenlero.cloudmanager.utils.TuyaManager
import com.zenlero.cloudmanager.utils.hideKeyboard
import com.zenlero.cloudmanager.utils.showKeyboard
import com.zenlero.cloudmanager.utils.startLoadingAnimation
import com.zenlero.cloudmanager.utils.stopLoadingAnimation
import org.jetbrains.anko.doAsync

/**
 * onSwipedRight is the SwipeRightActivity hook, and here it routes to the same exit path as back
 * and home.
 */
class ShareDeviceActivity : SwipeRightActivity() {
    private val TAG = ShareDeviceActivity::class.qualifiedName
    /**
     * Stays null when the extra is absent, and every cloud request then sends 0 as the camera id.
     */
    var cameraID: Long? = null
    var tuyaCameraID: String? = null
    /**
     * Shared state for the whole screen: the UI listeners mutate it and the add and update
     * requests read live, archive and limit from it. The listeners use ?. so their writes are
     * skipped while it is null.
     */
    var getSharedAccessForCameraResponseItem: GetSharedAccessForCameraResponseItem? = null
    /**
     * Set only when a share item arrives in the intent. It makes closeActivity send an update
     * request instead of just finishing.
     */
    var editMode = false
    /**
     * Only the presence of the extra matters. When set, a plain close returns result code 22
     * instead of 1.
     */
    var emptyShareListMode = false

    /**
     * Pairs a label string resource with an archive window in minutes. A value of 0 is the "no
     * limit" entry.
     */
    data class ArchiveLimitItem(val textID: Int, val minutes: Long)

    /**
     * The array index is the seek bar progress, so the order here is the slider order. Minutes
     * ascend and the last entry, 0, means no limit. For example, progress 4 maps to 60 minutes.
     */
    val archiveLimits = arrayOf(
            ArchiveLimitItem(R.string.devices_settings_shared_access_limit_archive_access_last_5_minutes, 5),
            ArchiveLimitItem(R.string.devices_settings_shared_access_limit_archive_access_last_10_minutes, 10),
            ArchiveLimitItem(R.string.devices_settings_shared_access_limit_archive_access_last_15_minutes, 15),
            ArchiveLimitItem(R.string.devices_settings_shared_access_limit_archive_access_last_30_minutes, 30),
            ArchiveLimitItem(R.string.devices_settings_shared_access_limit_archive_access_last_1_hour, 60),
            ArchiveLimitItem(R.string.devices_settings_shared_access_limit_archive_access_last_2_hours, 120),
            ArchiveLimitItem(R.string.devices_settings_shared_access_limit_archive_access_last_3_hours, 180),
            ArchiveLimitItem(R.string.devices_settings_shared_access_limit_archive_access_last_6_hours, 360),
            ArchiveLimitItem(R.string.devices_settings_shared_access_limit_archive_access_last_12_hours, 720),
            ArchiveLimitItem(R.string.devices_settings_shared_access_limit_archive_access_last_1_day, 1440),
            ArchiveLimitItem(R.string.devices_settings_shared_access_limit_archive_access_last_2_days, 2880),
            ArchiveLimitItem(R.string.devices_settings_shared_access_limit_archive_access_last_3_days, 4320),
            ArchiveLimitItem(R.string.devices_settings_shared_access_limit_archive_access_last_7_days, 10080),
            ArchiveLimitItem(R.string.devices_settings_shared_access_limit_archive_access_last_2_weeks, 20160),
            ArchiveLimitItem(R.string.devices_settings_shared_access_limit_archive_access_no_limit, 0),
    )

    /**
     * Index 4 is the 1-hour entry, so new shares default to a 60-minute archive window.
     */
    val DEFAULT_LIMIT_INDEX = 4

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_share_device)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        if (supportActionBar != null)
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        intent?.also {
            if (it.hasExtra("empty_shared_list_mode_intent_name"))
                emptyShareListMode = true
            if (it.hasExtra("cloud_camera_id_intent_name"))
                cameraID = it.getLongExtra("cloud_camera_id_intent_name", 0)
            if (it.hasExtra("tuya_device_id_intent_name"))
                tuyaCameraID = it.getStringExtra("tuya_device_id_intent_name")
            if (it.hasExtra("shared_access_response_item_intent_name")) {
                val json = it.getStringExtra("shared_access_response_item_intent_name")
                // The JSON extra is parsed back into a share item. The title falls back to the
                // generic share string when the item has no email.
                getSharedAccessForCameraResponseItem = Gson().fromJson(json, object : TypeToken<GetSharedAccessForCameraResponseItem>() {}.type)
                val title = getSharedAccessForCameraResponseItem?.email
                        ?: getString(R.string.devices_settings_share_device)
                setTitle(title)
                editMode = true
            }
        }

        // Runs after the extras are read, because its mode branches test tuyaCameraID and the
        // share item.
        initView()
    }

    fun initView() {
        // With 15 entries the max is 14, so every progress value from 0 to 14 is a valid
        // archiveLimits index.
        findViewById<SeekBar>(R.id.archive_limit).max = archiveLimits.size - 1
        findViewById<SeekBar>(R.id.archive_limit).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // SeekBar also calls this when setProgress changes the value from code, so
                // programmatic moves update the label and the item too.
                findViewById<TextView>(R.id.archive_limit_text).text = getString(archiveLimits[progress].textID)
                getSharedAccessForCameraResponseItem?.share_archive_limit = archiveLimits[progress].minutes
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}

            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })

        // Turning archive sharing off disables the limit slider and switches both limit labels to
        // the dimmer colour.
        findViewById<SwitchCompat>(R.id.allow_archive_switcher).setOnCheckedChangeListener { buttonView, isChecked ->
            findViewById<SeekBar>(R.id.archive_limit).isEnabled = isChecked
            getSharedAccessForCameraResponseItem?.share_archive = isChecked
            val color: Int = if (isChecked) {
                ContextCompat.getColor(this@ShareDeviceActivity, R.color.general_text_color_1)
            } else {
                ContextCompat.getColor(this@ShareDeviceActivity, R.color.general_text_color_3)
            }
            findViewById<TextView>(R.id.archive_limit_title).setTextColor(color)
            findViewById<TextView>(R.id.archive_limit_text).setTextColor(color)
        }

        findViewById<SwitchCompat>(R.id.allow_live_switcher).setOnCheckedChangeListener { buttonView, isChecked ->
            getSharedAccessForCameraResponseItem?.share_live = isChecked
        }

        // Tapping anywhere on the row flips the switch, which in turn runs the checked listener
        // above.
        findViewById<RelativeLayout>(R.id.allow_archive_block).setOnClickListener {
            findViewById<SwitchCompat>(R.id.allow_archive_switcher).isChecked = !findViewById<SwitchCompat>(R.id.allow_archive_switcher).isChecked
        }

        findViewById<RelativeLayout>(R.id.allow_live_block).setOnClickListener {
            findViewById<SwitchCompat>(R.id.allow_live_switcher).isChecked = !findViewById<SwitchCompat>(R.id.allow_live_switcher).isChecked
        }


        // Order matters: a Tuya id wins even when a share item was also passed. Tuya mode hides
        // the cloud settings block, so only the email is used.
        if (tuyaCameraID != null) {
            findViewById<LinearLayout>(R.id.cloud_config_block).visibility = View.GONE
            findViewById<Button>(R.id.add_button).visibility = View.VISIBLE
            findViewById<ImageButton>(R.id.remove_btn).visibility = View.GONE
            findViewById<TextView>(R.id.hint_info).text = getString(R.string.devices_settings_shared_access_doorbell_hint)
            findViewById<SeekBar>(R.id.archive_limit).setProgress(DEFAULT_LIMIT_INDEX)
            findViewById<AppCompatAutoCompleteTextView>(R.id.email_text).imeOptions = EditorInfo.IME_ACTION_DONE
            findViewById<AppCompatAutoCompleteTextView>(R.id.email_text).requestFocus()
            this@ShareDeviceActivity.showKeyboard()
        } else if (getSharedAccessForCameraResponseItem != null) {
            findViewById<Button>(R.id.add_button).visibility = View.GONE
            findViewById<ImageButton>(R.id.remove_btn).visibility = View.VISIBLE
            initViewValues()
            findViewById<TextView>(R.id.hint_info).text = getString(R.string.devices_settings_shared_access_ip_camera_hint)
        } else {
            findViewById<Button>(R.id.add_button).visibility = View.VISIBLE
            findViewById<ImageButton>(R.id.remove_btn).visibility = View.GONE
            findViewById<TextView>(R.id.hint_info).text = getString(R.string.devices_settings_shared_access_ip_camera_hint)
            findViewById<AppCompatAutoCompleteTextView>(R.id.email_text).requestFocus()
            // This runs before the item below exists, so the listener's write is skipped. That is
            // why the limit is set on the item explicitly afterwards.
            findViewById<SeekBar>(R.id.archive_limit).setProgress(DEFAULT_LIMIT_INDEX)
            // A new share starts with live and archive on and a 60-minute limit. camera_id becomes
            // 0 when no cloud id was passed.
            getSharedAccessForCameraResponseItem = GetSharedAccessForCameraResponseItem()
            getSharedAccessForCameraResponseItem?.camera_id = cameraID ?: 0L
            getSharedAccessForCameraResponseItem?.share_archive = true
            getSharedAccessForCameraResponseItem?.share_live = true
            getSharedAccessForCameraResponseItem?.share_archive_limit = archiveLimits[DEFAULT_LIMIT_INDEX].minutes
            this@ShareDeviceActivity.showKeyboard()
        }

        // Remove sends the delete request built from the camera id and the (disabled) email field.
        findViewById<ImageButton>(R.id.remove_btn).setOnClickListener {
            startLoadingAnimation()
            removeAccountCloud()
        }

        // An empty email shows a field error and an error icon at the end of the field. Otherwise
        // the error is cleared and shareToAccount(false) runs, so a failed request leaves the
        // screen open for correction.
        findViewById<Button>(R.id.add_button).setOnClickListener {
            if (findViewById<AppCompatAutoCompleteTextView>(R.id.email_text).text.isNullOrEmpty()) {
                findViewById<TextInputLayout>(R.id.email_block).error = getString(R.string.devices_add_device_errors_empty_field)
                findViewById<AppCompatAutoCompleteTextView>(R.id.email_text).setCompoundDrawablesWithIntrinsicBounds(
                        ContextCompat.getDrawable(this@ShareDeviceActivity, R.drawable.account_user_icon),
                        null,
                        ContextCompat.getDrawable(this@ShareDeviceActivity, R.drawable.error_icon),
                        null
                )
            } else {
                hideKeyboard(this@ShareDeviceActivity)
                findViewById<TextInputLayout>(R.id.email_block).error = null
                findViewById<AppCompatAutoCompleteTextView>(R.id.email_text).setCompoundDrawablesWithIntrinsicBounds(
                        ContextCompat.getDrawable(this@ShareDeviceActivity, R.drawable.account_user_icon),
                        null,
                        null,
                        null
                )
                shareToAccount(false)
            }
        }
    }

    /**
     * On return from another activity, the title is replaced with the signed-in account name.
     */
    override fun onRestart() {
        super.onRestart()
        setTitle(AppSettings.getInstance(this).signedAccount)
    }

    override fun onBackPressed() {
        closeActivity()
    }

    /**
     * In edit mode the activity is not finished here. shareToAccount() with closeOnError true
     * sends the update, and the activity finishes on success or after the error dialog is
     * dismissed. Otherwise it finishes at once with result 22 or 1.
     */
    fun closeActivity() {
        hideKeyboard(this@ShareDeviceActivity)
        if (editMode) {
            shareToAccount()
        } else {
            if (emptyShareListMode)
                setResult(22)
            else
                setResult(1)
            finish()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        if (id == android.R.id.home) {
            closeActivity()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onSwipedRight() {
        closeActivity()
    }

    /**
     * Finds the archiveLimits entry whose minutes equal the stored limit. For example, 720 gives
     * index 8. A null item compares as 0 and matches the no-limit entry at index 14. A value
     * missing from the table falls back to index 0, the 5-minute entry.
     */
    fun initViewValues() {
        val archiveLimit = getSharedAccessForCameraResponseItem
        var index = -1
        for (i in archiveLimits.indices) {
            if (archiveLimits[i].minutes == (archiveLimit?.share_archive_limit ?: 0L)) {
                index = i
                break
            }
        }
        findViewById<SeekBar>(R.id.archive_limit).progress = if (index < 0) 0 else index
        // Setting isChecked runs the switch listeners when the state changes. So the slider's
        // enabled state and the label colours follow the stored share_archive, and the item
        // receives the same values back.
        findViewById<SwitchCompat>(R.id.allow_live_switcher).isChecked = archiveLimit?.share_live ?: false
        findViewById<SwitchCompat>(R.id.allow_archive_switcher).isChecked = archiveLimit?.share_archive ?: false
        findViewById<AppCompatAutoCompleteTextView>(R.id.email_text).setText(archiveLimit?.email ?: "")
        // The email identifies the existing share in update and delete requests, so it cannot be
        // edited here.
        findViewById<AppCompatAutoCompleteTextView>(R.id.email_text).isEnabled = false
        findViewById<AppCompatAutoCompleteTextView>(R.id.hint_text).setText(archiveLimit?.note)
    }

    /**
     * closeOnError also selects the cloud request: true (from closeActivity in edit mode) sends an
     * update, false (from the add button) sends an add. Tuya mode ignores the choice of request
     * and only passes the flag on.
     */
    private fun shareToAccount(closeOnError: Boolean = true) {
        startLoadingAnimation()
        if (tuyaCameraID != null)
            shareToAccountTuya(closeOnError)
        else if (closeOnError)
            editShareToAccountCloud()
        else
            shareToAccountCloud()
    }

    /**
     * TuyaManager callbacks are wrapped in runOnUiThread before touching views. A finished call
     * with success false only hides the overlay and leaves the screen open.
     */
    private fun shareToAccountTuya(closeOnError: Boolean) {
        TuyaManager(this@ShareDeviceActivity).apply {
            onFinished = object : TuyaManager.OnFinishedListener {
                override fun finished(success: Boolean) {
                    runOnUiThread {
                        stopLoadingAnimation()
                        if (success) {
                            setResult(1)
                            finish()
                        }
                    }
                }

                override fun onError(errorCode: String, errorMessage: String) {
                    runOnUiThread {
                        // This error code is shown as the cloud "user does not exist" error. Every
                        // other code gets the generic -1 dialog.
                        if (errorCode == "AFTER_USER_REG_INVITE")
                            setOnDismissListener(showCloudError(this@ShareDeviceActivity, CloudError.CUSTOMER_5002_USER_DOES_NOT_EXIST.errorCode), closeOnError)
                        else
                            setOnDismissListener(showCloudError(this@ShareDeviceActivity, -1), closeOnError)
                    }
                }
            }
            // Sends the Tuya device id and the trimmed email. The switch and limit settings are
            // not part of this call.
            shareDevice(tuyaCameraID ?: "", findViewById<AppCompatAutoCompleteTextView>(R.id.email_text).text.toString().trim())
        }
    }

    /**
     * Anko's doAsync takes the exception handler first. Any exception thrown while building or
     * running the request shows the generic -1 dialog, and dismissing it closes the screen.
     */
    private fun editShareToAccountCloud() {
        val activity = this
        doAsync({
            runOnUiThread {
                activity.stopLoadingAnimation()
                setOnDismissListener(showCloudError(this@ShareDeviceActivity, -1))
            }
        }) {
            // Retrofit's execute() is synchronous, which is why the call sits inside the
            // background task. The note comes from hint_text, and the flags and limit come from
            // the shared item, defaulting to false and 0.
            val updateSharedAccessForCamera = CloudApiManager.getInstance(this@ShareDeviceActivity)
                    .zenleroAPI
                    .updateSharedAccessForCamera(
                            UpdateSharedAccessForCameraRequest(
                                    cameraID ?: 0,
                                    findViewById<AppCompatAutoCompleteTextView>(R.id.email_text).text.toString().trim(),
                                    findViewById<AppCompatAutoCompleteTextView>(R.id.hint_text).text.toString(),
                                    getSharedAccessForCameraResponseItem?.share_live ?: false,
                                    getSharedAccessForCameraResponseItem?.share_archive ?: false,
                                    getSharedAccessForCameraResponseItem?.share_archive_limit ?: 0
                            )
                    ).execute()

            // All three failure paths (HTTP failure, empty body, non-success error_code) show a
            // dialog using the default close=true. So a failed save in edit mode still finishes
            // with result 1 once the dialog is dismissed.
            if (updateSharedAccessForCamera.isSuccessful) {
                val bodyResult = updateSharedAccessForCamera.body()
                if (bodyResult != null) {
                    when (CloudError.getByValue(bodyResult.error_code)) {
                        CloudError.SUCCESS -> {
                            runOnUiThread {
                                activity.stopLoadingAnimation()
                                activity.setResult(1)
                                finish()
                            }
                        }
                        else -> {
                            runOnUiThread {
                                activity.stopLoadingAnimation()
                                setOnDismissListener(showCloudError(this@ShareDeviceActivity, bodyResult.error_code))
                            }
                        }
                    }
                } else {
                    runOnUiThread {
                        activity.stopLoadingAnimation()
                        setOnDismissListener(showCloudError(this@ShareDeviceActivity, -1))
                    }
                }
            } else {
                runOnUiThread {
                    activity.stopLoadingAnimation()
                    setOnDismissListener(showCloudError(this@ShareDeviceActivity, -1))
                }
            }
        }
    }

    /**
     * Same flow as the update, but it sends an add request and passes close=false everywhere. The
     * dialog then just closes and the user can fix the email and retry.
     */
    private fun shareToAccountCloud() {
        val activity = this
        doAsync({
            runOnUiThread {
                activity.stopLoadingAnimation()
                setOnDismissListener(showCloudError(this@ShareDeviceActivity, -1), false)
            }
        }) {
            val addSharedAccessForCamera = CloudApiManager.getInstance(this@ShareDeviceActivity)
                    .zenleroAPI
                    .addSharedAccessForCamera(
                            AddSharedAccessForCameraRequest(
                                    cameraID ?: 0,
                                    findViewById<AppCompatAutoCompleteTextView>(R.id.email_text).text.toString().trim(),
                                    findViewById<AppCompatAutoCompleteTextView>(R.id.hint_text).text.toString(),
                                    getSharedAccessForCameraResponseItem?.share_live ?: false,
                                    getSharedAccessForCameraResponseItem?.share_archive ?: false,
                                    getSharedAccessForCameraResponseItem?.share_archive_limit ?: 0
                            )
                    ).execute()

            if (addSharedAccessForCamera.isSuccessful) {
                val bodyResult = addSharedAccessForCamera.body()
                if (bodyResult != null) {
                    when (CloudError.getByValue(bodyResult.error_code)) {
                        CloudError.SUCCESS -> {
                            runOnUiThread {
                                activity.stopLoadingAnimation()
                                activity.setResult(1)
                                finish()
                            }
                        }
                        else -> {
                            runOnUiThread {
                                activity.stopLoadingAnimation()
                                setOnDismissListener(showCloudError(this@ShareDeviceActivity, bodyResult.error_code), false)
                            }
                        }
                    }
                } else {
                    runOnUiThread {
                        activity.stopLoadingAnimation()
                        setOnDismissListener(showCloudError(this@ShareDeviceActivity, -1), false)
                    }
                }
            } else {
                runOnUiThread {
                    activity.stopLoadingAnimation()
                    setOnDismissListener(showCloudError(this@ShareDeviceActivity, -1), false)
                }
            }
        }
    }

    /**
     * Deletes the share identified by camera id and trimmed email. As with the update, every
     * failure dialog finishes the activity with result 1 on dismissal.
     */
    private fun removeAccountCloud() {
        val activity = this
        doAsync({
            runOnUiThread {
                activity.stopLoadingAnimation()
                setOnDismissListener(showCloudError(this@ShareDeviceActivity, -1))
            }
        }) {
            val addSharedAccessForCamera = CloudApiManager.getInstance(this@ShareDeviceActivity)
                    .zenleroAPI
                    .deleteSharedAccessForCamera(
                            DeleteSharedAccessForCameraRequest(
                                    cameraID ?: 0,
                                    findViewById<AppCompatAutoCompleteTextView>(R.id.email_text).text.toString().trim()
                            )
                    ).execute()

            if (addSharedAccessForCamera.isSuccessful) {
                val bodyResult = addSharedAccessForCamera.body()
                if (bodyResult != null) {
                    when (CloudError.getByValue(bodyResult.error_code)) {
                        CloudError.SUCCESS -> {
                            runOnUiThread {
                                activity.stopLoadingAnimation()
                                activity.setResult(1)
                                finish()
                            }
                        }
                        else -> {
                            runOnUiThread {
                                activity.stopLoadingAnimation()
                                setOnDismissListener(showCloudError(this@ShareDeviceActivity, bodyResult.error_code))
                            }
                        }
                    }
                } else {
                    runOnUiThread {
                        activity.stopLoadingAnimation()
                        setOnDismissListener(showCloudError(this@ShareDeviceActivity, -1))
                    }
                }
            } else {
                runOnUiThread {
                    activity.stopLoadingAnimation()
                    setOnDismissListener(showCloudError(this@ShareDeviceActivity, -1))
                }
            }
        }
    }

    /**
     * Attaches to the dialog returned by showCloudError. When close is true, dismissing the dialog
     * sets result 1 and finishes. When close is false, the dialog simply goes away.
     */
    fun setOnDismissListener(dialog: Dialog, close: Boolean = true) {
        dialog.setOnDismissListener {
            if (close) {
                setResult(1)
                finish()
            }
        }
    }

    /**
     * Posts to the UI thread, so it can be called from background callbacks as well.
     */
    fun startLoadingAnimation() {
        runOnUiThread {
            hideKeyboard(this)
            findViewById<FrameLayout>(R.id.loading_frame).alpha = 0f
            // The empty click listener makes the overlay consume taps, so controls underneath
            // cannot be used while a request runs.
            findViewById<FrameLayout>(R.id.loading_frame).setOnClickListener { }
            findViewById<FrameLayout>(R.id.loading_frame).visibility = View.VISIBLE
            // The overlay starts transparent and fades in over 5000 ms. setListener(null) clears
            // any listener left on this view's reused animator.
            findViewById<FrameLayout>(R.id.loading_frame).animate()
                    .alpha(1f)
                    .setDuration(5000)
                    .setListener(null)
            // Calls the imported utility overload that animates the loading image.
            startLoadingAnimation(findViewById<ImageView>(R.id.loading_image))
        }
    }

    /**
     * Hides the overlay immediately without a fade and stops the image animation. Like the start
     * call, it is safe to call from any thread because it posts to the UI thread.
     */
    fun stopLoadingAnimation() {
        runOnUiThread {
            findViewById<FrameLayout>(R.id.loading_frame).visibility = View.GONE
            stopLoadingAnimation(findViewById<ImageView>(R.id.loading_image))
        }
    }
}
