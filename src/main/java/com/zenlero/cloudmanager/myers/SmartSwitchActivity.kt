/*
 * Shows and controls one smart plug. The device and folder come from intent extras, and a
 * DeviceTuyaSmartPlug is built for the current home and the device's Tuya id. The plug's state is
 * drawn through a single RCButtons holder. Data point 9 holds the countdown value. A tap cancels a
 * running countdown or toggles the switch, and a long press opens a dialog to set the countdown.
 * initView runs an online check that swaps between the error and content blocks. It runs from
 * onCreate, onStart, the retry button and plug errors.
 */
package com.zenlero.cloudmanager.myers

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatEditText
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.zenlero.cloudmanager.AdvancedDeviceSettingsActivity
import com.zenlero.cloudmanager.R
import com.zenlero.cloudmanager.SwipeRightActivity
import com.zenlero.cloudmanager.devices.DeviceTuyaSmartPlug
import com.zenlero.cloudmanager.devicetree.TreeItem
import com.zenlero.cloudmanager.devicetree.TuyaDeviceItem
import com.zenlero.cloudmanager.utils.AppSettings
import com.zenlero.cloudmanager.utils.ZenleroDialog
import com.zenlero.cloudmanager.utils.TimeSecondsTimeWatcher
import com.zenlero.cloudmanager.utils.TuyaManager
import com.zenlero.cloudmanager.utils.intToTimeSeconds
import com.zenlero.cloudmanager.utils.setDialogWidth
import com.zenlero.cloudmanager.utils.timeSecondsToInt

import java.io.Serializable
import java.util.ArrayList

class SmartSwitchActivity : SwipeRightActivity() {
    private val TAG = SmartSwitchActivity::class.qualifiedName

    var currentFolder: TreeItem? = null
    var currentItem: TuyaDeviceItem? = null

    var buttons: ArrayList<RCButtons> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_smart_switch)

        setSupportActionBar(findViewById(R.id.toolbar))
        val ab = supportActionBar
        ab?.setDisplayHomeAsUpEnabled(true)


        if (intent != null) {
            if (intent.hasExtra("device")) {
                // The nullable cast lets a null extra leave currentItem null. The folder cast
                // below has no null check, so that extra must be non-null whenever it is present.
                currentItem = intent.getSerializableExtra("device") as TuyaDeviceItem?
            }
            if (intent.hasExtra("current_folder_name")) {
                currentFolder = intent.getSerializableExtra("current_folder_name") as TreeItem
            }
        }

        if (currentItem != null) {
            if (ab != null) ab.title = currentItem?.name
        }

        buttons = arrayListOf(
            RCButtons(
                this,
                findViewById(R.id.mainIcon),
                findViewById(R.id.timer),
                findViewById(R.id.status),
                findViewById<ConstraintLayout>(R.id.mainButton))
        )

        val home = AppSettings.getInstance(this).currentHome
        // With no current home or no device, the plug is built with home id 0 and an empty Tuya id
        // instead of failing here.
        tuyaInterface =
            DeviceTuyaSmartPlug(this, home?.homeId ?: 0L, currentItem?.tuyaId ?: "")

        tuyaInterface?.tuyaSmartPlugListener = object :
            DeviceTuyaSmartPlug.TuyaSmartPlugListener {
            override fun onError(error: String, msg: String) {
                // A plug error re-runs the online check, so the error block can replace the
                // content.
                initView()
            }

            override fun onRelayChanged(index: Int, state: Boolean) {
                // The redraw reads the cached countdown from data point 9, so a running countdown
                // keeps the cancel icon while the status text follows the new state.
                buttons[0].setChecked(tuyaInterface?.getIntDpsValue(9)!!, state)
            }

            override fun onTurnRelayOnOnPowerChanged(state: Boolean) {

            }

            override fun onRelayTimerChanged(index: Int, time: Int) {
                // Only the timer text and icon change here. The status text is left as it is.
                buttons[0].setTimer(time)
            }

            override fun onRelayIntervalChanged(interval: Int) {
            }

        }

        findViewById<ImageButton>(R.id.settings_btn).setOnClickListener() {
            val intent = Intent(this, AdvancedDeviceSettingsActivity::class.java)
            intent.putExtra("curent_device_intent_name", currentItem as Serializable?)
            // The result comes back to onActivityResult, which checks only the result code and
            // ignores request code 1.
            startActivityForResult(intent, 1)
        }


        initView()

        buttons[0].button.setOnClickListener() {
            val noTimer = tuyaInterface?.getIntDpsValue(9) == 0
            if (!noTimer) {
                // A running countdown is cancelled first
                tuyaInterface?.setIntDpsValue(9, 0)
                // After the countdown is cleared, passing 0 hides the timer and shows the power
                // icon for the current switch state.
                buttons[0].setChecked(0, tuyaInterface?.getSwitchState()!!)
            } else {
                val oldValue = tuyaInterface?.getSwitchState()
                // This branch does not redraw the button itself; the new state is shown only when
                // the plug reports it or initView runs again.
                tuyaInterface?.toggleSwitch(!oldValue!!)
            }
        }

        buttons[0].button.setOnLongClickListener() {
            askUserTimeRange(9)
            // Returning true consumes the long press, so no click toggle follows it.
            true
        }


        findViewById<Button>(R.id.retry).setOnClickListener() {
            initView()
        }

    }

    /**
     * A new TuyaManager is created on each call. When the device is online, the content block is
     * shown and the button is redrawn from the plug's cached values. When it is offline, only the
     * error block with the retry button is shown. The finished callback is ignored.
     */
    fun initView() {
        val tm = TuyaManager(this)
        tm.onFinished = object : TuyaManager.OnFinishedListener {
            override fun isOnline(state: Boolean) {
                if (state) {
                    findViewById<ConstraintLayout>(R.id.error_block).visibility = View.GONE
                    findViewById<ConstraintLayout>(R.id.content_block).visibility = View.VISIBLE
                    buttons[0].setChecked(tuyaInterface?.getIntDpsValue(9)!!, tuyaInterface?.getSwitchState()!!)
                } else {
                    findViewById<ConstraintLayout>(R.id.error_block).visibility = View.VISIBLE
                    findViewById<ConstraintLayout>(R.id.content_block).visibility = View.GONE
                }
            }

            override fun finished(success: Boolean) {
            }

        }
        tm.checkIfOnline(currentItem?.tuyaId ?: "")
    }

    override fun onStart() {
        // This runs before super.onStart. On first launch onCreate has already called initView, so
        // the online check runs twice.
        initView()
        super.onStart()
    }

    /**
     * Non-null only while the countdown dialog exists. The dismiss listener sets it back to null.
     */
    var currentDialog: Dialog? = null
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onSwipedRight() {
        finish()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        runOnUiThread() {
            // Dismissing here also runs the dismiss listener, which hides the keyboard and clears
            // the field.
            currentDialog?.dismiss()
        }
    }

    fun askUserTimeRange(index: Int) {
        currentDialog = ZenleroDialog(this)
        val dialogView = layoutInflater.inflate(R.layout.relay_countdown_dialog, null)
        val editText = dialogView.findViewById<AppCompatEditText>(R.id.count_down_text)
        editText.addTextChangedListener(TimeSecondsTimeWatcher(editText))
        currentDialog?.setOnDismissListener {
            // The keyboard is forced visible when the dialog is shown, so it has to be hidden
            // again here.
            currentDialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
            currentDialog = null
        }
        currentDialog?.setOnShowListener { editText.setSelection(0) }
        dialogView.findViewById<View>(com.zenlero.pro.R.id.positive_btn).setOnClickListener {
            // The text is parsed and written to data point 9, then read back to redraw the timer.
            // If parsing or the write throws, the error is logged and the dialog stays open.
            try {
                tuyaInterface?.setIntDpsValue(9, timeSecondsToInt(editText.text.toString()))
                val value = tuyaInterface?.getIntDpsValue(9)
                buttons[0].setTimer(value!!)
                currentDialog?.dismiss()
            } catch (e: Exception) {
                Log.e(TAG, e.toString())
            }
        }
        dialogView.findViewById<View>(R.id.negative_btn).setOnClickListener {
            currentDialog?.dismiss()
        }
        currentDialog?.setContentView(dialogView)
        setDialogWidth(this, currentDialog!!, 320f)
        currentDialog?.show()
        currentDialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
    }

    var tuyaInterface: DeviceTuyaSmartPlug? = null
    /**
     * Groups the views of one plug control. The timer and status views are nullable, and calls on
     * them are skipped when they are null.
     */
    data class RCButtons(val ctx: Context, val image: ImageView, val timer: TextView?, val status: TextView?, val button: View) {
        /**
         * A positive time shows the formatted countdown and the cancel icon. For zero or less, the
         * timer is hidden but the icon is left unchanged, so after setTimer(0) the cancel icon
         * stays until setChecked runs.
         */
        fun setTimer(time: Int) {
            if (time > 0) {
                timer?.visibility = View.VISIBLE
                timer?.text = intToTimeSeconds(time)
                image.setImageResource(R.drawable.smart_plug_cancel_timer)
            } else {
                timer?.visibility = View.GONE
                timer?.text = ""
            }
        }

        private fun dpToPx(dp: Float): Float {
            // Converts dp to pixels using the screen density; for example, 3 dp at density 2.0
            // gives 6 px for the shadow radius.
            return dp * ctx.resources.displayMetrics.density
        }

        /**
         * A positive time takes priority for the icon, while the status text always follows state.
         * For example, setChecked(90, false) shows the timer and the cancel icon with an "off"
         * status and no shadow.
         */
        fun setChecked(time: Int, state: Boolean) {
            if (time > 0) {
                timer?.visibility = View.VISIBLE
                timer?.text = intToTimeSeconds(time)
                image.setImageResource(R.drawable.smart_plug_cancel_timer)
            } else {
                timer?.visibility = View.GONE
                timer?.text = ""
                if (state) {
                    image.setImageResource(R.drawable.poweron_enabled_icon)
                } else {
                    image.setImageResource(R.drawable.poweron_icon)
                }
            }

            if (state) {
                status?.setShadowLayer(dpToPx(3f), 0f, 0f, ContextCompat.getColor(ctx,
                    R.color.remote_control_shadow_color))
                status?.setTextColor(ContextCompat.getColor(ctx, R.color.remote_control_shadow_color))
                status?.text = ctx.getString(R.string.devices_settings_smart_plug_status_on)
            } else {
                // A zero radius removes the glow that the "on" branch added.
                status?.setShadowLayer(0f, 0f, 0f, 0)
                status?.setTextColor(ContextCompat.getColor(ctx, R.color.general_text_color_1))
                status?.text = ctx.getString(R.string.devices_settings_smart_plug_status_off)
            }


        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (resultCode) {
            // Result 27 from the settings screen closes this screen too and passes result 1 to its
            // own caller.
            27 -> {
                setResult(1)
                finish()
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

}
