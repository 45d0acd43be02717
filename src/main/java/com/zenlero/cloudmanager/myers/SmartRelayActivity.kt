/*
 * Shows and controls a four-relay device: four relay buttons and a main button that switches all
 * relays together. Device and folder come from intent extras, and a DeviceTuyaSmartRelay instance
 * is created for the current home and device. That instance's listener callbacks redraw button
 * state and timers. initView asks TuyaManager whether the device is online, then shows either the
 * error block or the content filled from the relay interface's cached values. The buttons list
 * must be built before the listener or initView runs, because both index into it.
 */
package com.zenlero.cloudmanager.myers

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.content.res.Resources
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
import com.zenlero.cloudmanager.devices.DeviceTuyaSmartRelay
import com.zenlero.cloudmanager.devices.ITuyaInterface
import com.zenlero.cloudmanager.devicetree.TreeItem
import com.zenlero.cloudmanager.devicetree.TuyaDeviceItem
import com.zenlero.cloudmanager.utils.AppSettings
import com.zenlero.cloudmanager.utils.ZenleroDialog
import com.zenlero.cloudmanager.utils.TimeSecondsTimeWatcher
import com.zenlero.cloudmanager.utils.TuyaManager
import com.zenlero.cloudmanager.utils.intToTimeSeconds
import com.zenlero.cloudmanager.utils.setDialogWidth
import com.zenlero.cloudmanager.utils.timeSecondsToInt
import android.app.Dialog

class SmartRelayActivity : SwipeRightActivity() {
    private val TAG = SmartRelayActivity::class.qualifiedName

    var currentItem: TuyaDeviceItem? = null
    var currentFolder: TreeItem? = null
    /**
     * Created in onCreate from the current home id and device id; until then every safe call on it
     * does nothing.
     */
    var tuyaInterface: DeviceTuyaSmartRelay? = null
    /**
     * Holds the countdown dialog while it is open; the dismiss listener resets it to null, and
     * onConfigurationChanged dismisses it.
     */
    var currentDialog: Dialog? = null

    // utility class to simplify interaction with the views
    data class RCButtons(val ctx: Context, val text: TextView?, val image: ImageView, val timer: TextView?, val title: TextView?, val button: View) {
        /**
         * A positive number of seconds is formatted by intToTimeSeconds and shown; zero or less
         * hides and clears the label. The main button has a null timer, so nothing happens for it.
         */
        fun setTimer(time: Int) {
            if (time > 0) {
                timer?.visibility = View.VISIBLE
                val currentTimerValue = intToTimeSeconds(time)
                timer?.text = currentTimerValue
            } else {
                timer?.visibility = View.GONE
                timer?.text = ""
            }
        }

        /**
         * Scales by screen density, e.g. 3dp at density 2.0 gives 6px; used for the glow radius in
         * setChecked.
         */
        private fun dpToPx(dp: Float): Float {
            val r: Resources = ctx.resources
            val metrics = r.displayMetrics
            val px = dp * (metrics.density)
            return px
        }

        /**
         * On gives text and title a 3dp glow and the highlight colour; off sets shadow radius 0
         * and restores the normal text colour. The image is not changed here.
         */
        fun setChecked(state: Boolean) {
            if (state) {
                text?.setShadowLayer(dpToPx(3.0f), 0.0f, 0.0f, ContextCompat.getColor(ctx, R.color.remote_control_shadow_color))
                text?.setTextColor(ContextCompat.getColor(ctx, R.color.remote_control_shadow_color))
                title?.setShadowLayer(dpToPx(3.0f), 0.0f, 0.0f, ContextCompat.getColor(ctx, R.color.remote_control_shadow_color))
                title?.setTextColor(ContextCompat.getColor(ctx, R.color.remote_control_shadow_color))
            } else {
                text?.setShadowLayer(0.0f, 0.0f, 0.0f, 0)
                text?.setTextColor(ContextCompat.getColor(ctx, R.color.general_text_color_1))
                title?.setShadowLayer(0.0f, 0.0f, 0.0f, 0)
                title?.setTextColor(ContextCompat.getColor(ctx, R.color.general_text_color_1))
            }
        }
    }

    /**
     * Indexes 0 to 3 hold relays 1 to 4 and index 4 holds the main button; relay numbers are
     * 1-based, so callers subtract one.
     */
    var buttons: ArrayList<RCButtons> = arrayListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_smart_relay)

        setSupportActionBar(findViewById(R.id.toolbar))
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)

        val intent = intent
        if (intent != null) {
            if (intent.hasExtra("device")) {
                currentItem = intent.getSerializableExtra("device") as TuyaDeviceItem?
            }

            if (intent.hasExtra("current_folder_name")) {
                currentFolder = intent.getSerializableExtra("current_folder_name") as TreeItem
            }
        }

        currentItem?.let{
            if (actionBar != null) {
                actionBar.title = it.name
            }
        }

        val ctx = this
        // The main button has no text, timer or title view, so its nulls make setTimer and
        // setChecked leave it unchanged.
        buttons = arrayListOf(
            RCButtons(ctx,findViewById(R.id.text1), findViewById<ImageView>(R.id.icon1), findViewById(R.id.timer1), findViewById(R.id.title1), findViewById<ConstraintLayout>(R.id.button1)),
            RCButtons(ctx,findViewById(R.id.text2), findViewById<ImageView>(R.id.icon2), findViewById(R.id.timer2), findViewById(R.id.title2), findViewById<ConstraintLayout>(R.id.button2)),
            RCButtons(ctx,findViewById(R.id.text3), findViewById<ImageView>(R.id.icon3), findViewById(R.id.timer3), findViewById(R.id.title3), findViewById<ConstraintLayout>(R.id.button3)),
            RCButtons(ctx,findViewById(R.id.text4), findViewById<ImageView>(R.id.icon4), findViewById(R.id.timer4), findViewById(R.id.title4), findViewById<ConstraintLayout>(R.id.button4)),
            RCButtons(ctx,null, findViewById<ImageView>(R.id.mainIcon),null, null,findViewById<ConstraintLayout>(R.id.mainButton))
        )

        // A missing home falls back to id 0 and a missing device to an empty id string.
        tuyaInterface = DeviceTuyaSmartRelay(ctx, AppSettings.getInstance(ctx).currentHome?.homeId ?: 0, currentItem?.tuyaId ?: "")

        tuyaInterface?.tuyaSmartRelayListener = object : DeviceTuyaSmartRelay.TuyaSmartRelayListener {
            override fun onRelayChanged(index: Int, state: Boolean) {
                // Relay 1 maps to buttons[0], and so on.
                buttons[index-1].setChecked(state)

                // poweron button icons are changed to reflect the current status
                var allOn : Boolean = true
                // Any relay that is off, or unknown because null reads as false, clears allOn;
                // e.g. on, on, off, on keeps the plain icon.
                for (id : Int in 1..4) {
                    if (!(tuyaInterface?.getSwitch(id) ?: false)) {
                        allOn = false
                        break
                    }
                }
                val resId = if (allOn) R.drawable.poweron_enabled_icon else R.drawable.poweron_icon
                buttons[4].image.setImageResource(resId)
            }

            override fun onRelayTimerChanged(index: Int, time: Int) {
                // Time is in seconds; 0 hides the label, which is also how a cancelled timer
                // shows.
                buttons[index-1].setTimer(time)
            }

            override fun onRelayModeChanged(mode: ITuyaInterface.SwitchMode) {

            }

            override fun onTurnRelayOnOnPowerChanged(state: Boolean) {

            }

            override fun onRelayIntervalChanged(interval: Int) {

            }

            // Any error re-runs the online check, which may swap in the error block.
            override fun onError(error: String, msg: String) {
                initView()
            }
        }

        findViewById<ImageButton>(R.id.settings_btn).setOnClickListener {
            val intent = Intent(ctx, AdvancedDeviceSettingsActivity::class.java)
            intent.putExtra("curent_device_intent_name", currentItem)
            // Request code 1; a result code of 27 is handled in onActivityResult.
            startActivityForResult(intent, 1)
        }

        initView()

        // Each listener captures its own i, so it addresses its own relay.
        for (i: Int in 1..4) {
            buttons[i-1].button.setOnClickListener {
                // if a timer is running, cancel it; otherwise toggle the relay
                if (tuyaInterface?.getRelayTimer(i) != 0) {
                    // A timer value of 0 cancels the running timer and leaves the switch state
                    // unchanged.
                    tuyaInterface?.setRelayTimer(i, 0)
                } else {
                    tuyaInterface?.let {
                        val value = it.getSwitch(i)
                        // The button is not redrawn here; it changes only when onRelayChanged or
                        // initView reports the new state.
                        it.toggleSwitch(i, !value)
                    }
                }
            }

            buttons[i-1].button.setOnLongClickListener {
                // when long clicking on the button a dialog appears, asking the user for a timer value
                askUserTimeRange(i)
                // Returning true consumes the long press, so the click listener does not also
                // toggle the relay.
                true
            }
        }

        buttons[4].button.setOnClickListener {
            // When all four relays are on, all are turned off; otherwise all are turned on. E.g.
            // three on and one off turns all four on.
            var allOn =true
            for (id : Int in 1..4) {
                if (!(tuyaInterface?.getSwitch(id) ?: false)) {
                    allOn = false
                    break
                }
            }
            tuyaInterface?.toggleAllSwitch(!allOn)
        }

        findViewById<Button>(R.id.retry).setOnClickListener {
            initView()
        }
    }

    /**
     * Called from onCreate, onStart, the retry button and onError, so it can run several times.
     * The answer arrives asynchronously in isOnline. Timers are not set here; they arrive only
     * through onRelayTimerChanged.
     */
    public fun initView() {
        val tuyaManager = TuyaManager(this)
        tuyaManager.onFinished = object : TuyaManager.OnFinishedListener {
            override fun finished(success: Boolean) {

            }

            override fun isOnline(state: Boolean) {
                if (state) {

                    findViewById<ConstraintLayout>(R.id.error_block).visibility = View.GONE
                    findViewById<ConstraintLayout>(R.id.content_block).visibility = View.VISIBLE

                    buttons[0].title?.apply { text = tuyaInterface?.getSwitchName(1)?:"" }
                    buttons[1].title?.apply { text = tuyaInterface?.getSwitchName(2)?:"" }
                    buttons[2].title?.apply { text = tuyaInterface?.getSwitchName(3)?:"" }
                    buttons[3].title?.apply { text = tuyaInterface?.getSwitchName(4)?:"" }

                    buttons[0].setChecked(tuyaInterface?.getSwitch(1)?:false)
                    buttons[1].setChecked(tuyaInterface?.getSwitch(2)?:false)
                    buttons[2].setChecked(tuyaInterface?.getSwitch(3)?:false)
                    buttons[3].setChecked(tuyaInterface?.getSwitch(4)?:false)

                    // poweron button icons are changed to reflect the current status
                    var allOn : Boolean = true
                    for (id : Int in 1..4) {
                        if (!(tuyaInterface?.getSwitch(id) ?: false)) {
                            allOn = false
                            break
                        }
                    }
                    val resId = if (allOn) R.drawable.poweron_enabled_icon else R.drawable.poweron_icon
                    buttons[4].image.setImageResource(resId)

                } else {
                    findViewById<ConstraintLayout>(R.id.error_block).visibility = View.VISIBLE
                    findViewById<ConstraintLayout>(R.id.content_block).visibility = View.GONE
                }
            }
        }
        // Without a device, the check runs with an empty id.
        tuyaManager.checkIfOnline(currentItem?.tuyaId ?: "")
    }

    override fun onStart() {
        // Runs before super.onStart; with the call in onCreate, a first launch checks the online
        // state twice.
        initView()
        super.onStart()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The toolbar up arrow simply closes the screen.
            android.R.id.home -> finish()
            else -> return super.onOptionsItemSelected(item)
        }

        return true
    }

    override fun onSwipedRight() {
        finish()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Dismissal triggers the dialog's dismiss listener, which clears currentDialog.
        runOnUiThread {
            currentDialog?.dismiss()
        }
    }

    /**
     * Index is the 1-based relay number. Confirm parses the text with timeSecondsToInt, sends the
     * result as that relay's timer and closes the dialog. A parse or send exception is only
     * logged, and the dialog stays open.
     */
    fun askUserTimeRange(index: Int) {
        val ctx = this
        currentDialog = ZenleroDialog(ctx)
        val view = this.layoutInflater.inflate(R.layout.relay_countdown_dialog, null)
        view.apply {
            val countdownText = this.findViewById<AppCompatEditText>(R.id.count_down_text)
            // The watcher keeps the input in the time format that timeSecondsToInt reads back.
            countdownText.addTextChangedListener(TimeSecondsTimeWatcher(countdownText))

            currentDialog?.apply {
                setOnDismissListener{
                    // Hides the keyboard, which was forced visible when the dialog was shown.
                    currentDialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
                    currentDialog = null
                }
                setOnShowListener {
                    // Puts the cursor at the start of the field each time the dialog appears.
                    countdownText.setSelection(0)
                }
            }
            val positiveButton = findViewById<View>(com.zenlero.pro.R.id.positive_btn)
            positiveButton.setOnClickListener {
                try {
                    tuyaInterface?.setRelayTimer(index, timeSecondsToInt((countdownText.text.toString())))
                    currentDialog?.dismiss()
                } catch (e:Exception) {
                    Log.e(TAG, e.toString())
                }
            }

            val negativeButton = this.findViewById<View>(R.id.negative_btn)
            negativeButton.setOnClickListener {
                currentDialog?.dismiss()
            }

            currentDialog?.setContentView(this)
            // The dialog width is set to 320f before show so the layout opens at that size.
            setDialogWidth(ctx, currentDialog!!, 320f)
            currentDialog?.show()
            currentDialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)

        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // When the settings screen returns 27, this screen passes result 1 to its own caller and
        // closes.
        if (resultCode == 27) {
            setResult(1)
            finish()
        }
        super.onActivityResult(requestCode, resultCode, data)
    }


}
