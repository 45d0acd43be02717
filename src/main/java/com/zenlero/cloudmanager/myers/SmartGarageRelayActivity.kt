/*
 * Shows one garage relay device as a door-state indicator plus two relay buttons, kept in buttons
 * under keys 1 and 2. onCreate binds the views into RCButtons, builds a DeviceTuyaGarageRelay from
 * the current home and the device taken from the intent, and registers a listener whose callbacks
 * update icons and countdown labels. initView asks TuyaManager whether the device is online, then
 * either fills the content block from the relay's current values or shows the error block. It runs
 * on create, on every start, on retry and after any device error. A tap toggles a relay or cancels
 * its countdown, and a long press opens a dialog that sets one.
 */
package com.zenlero.cloudmanager.myers

import android.app.Dialog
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
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout

import com.zenlero.cloudmanager.AdvancedDeviceSettingsActivity
import com.zenlero.cloudmanager.R
import com.zenlero.cloudmanager.SwipeRightActivity
import com.zenlero.cloudmanager.devices.DeviceTuyaGarageRelay
import com.zenlero.cloudmanager.devices.ITuyaInterface.GarageState
import com.zenlero.cloudmanager.devicetree.TreeItem
import com.zenlero.cloudmanager.devicetree.TuyaDeviceItem
import com.zenlero.cloudmanager.utils.AppSettings
import com.zenlero.cloudmanager.utils.ZenleroDialog
import com.zenlero.cloudmanager.utils.TimeSecondsTimeWatcher
import com.zenlero.cloudmanager.utils.TuyaManager
import com.zenlero.cloudmanager.utils.intToTimeSeconds
import com.zenlero.cloudmanager.utils.setDialogWidth
import com.zenlero.cloudmanager.utils.timeSecondsToInt

import java.util.HashMap

class SmartGarageRelayActivity : SwipeRightActivity() {

  private val TAG = SmartGarageRelayActivity::class.qualifiedName

  /**
   * Groups the views of one on-screen button with the data point number passed to every relay call
   * for it.
   */
  data class RCButtons(
    val image: ImageView,
    val timer: TextView?,
    val title: TextView?,
    val button: View,
    val dpNumber: Int
  ) {
    /**
     * Only positive times show the label. For example, 90 is formatted by intToTimeSeconds and
     * shown, while 0 or a negative value hides the label and clears its text.
     */
    fun setTimer(time: Int) {
      if (time > 0) {
        this.timer?.visibility = View.VISIBLE
        this.timer?.text = intToTimeSeconds(time)
      } else {
        this.timer?.visibility = View.GONE
        this.timer?.text = ""
      }
    }
  }

  /**
   * Set only while the countdown dialog exists; its dismiss listener resets it to null.
   */
  var currentDialog: Dialog? = null

  var currentItem: TuyaDeviceItem? = null
  var currentFolder: TreeItem? = null

  var tuyaInterface: DeviceTuyaGarageRelay? = null

  /**
   * Assigned in onCreate before initView or any listener reads it; its dpNumber 0 is not a key of
   * buttons, so the relay click handlers never cover it.
   */
  lateinit var stateButton: RCButtons

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_smart_garage_relay)
    val toolbar = findViewById<Toolbar>(R.id.toolbar)
    setSupportActionBar(toolbar)

    supportActionBar?.setDisplayHomeAsUpEnabled(true)
    if (intent != null) {
      if (intent.hasExtra("device")) {
        currentItem = intent.getSerializableExtra("device") as TuyaDeviceItem?
      }
      if (intent.hasExtra("current_folder_name")) {
        currentFolder = intent.getSerializableExtra("current_folder_name") as TreeItem
      }
    }
    currentItem?.let {
      if (supportActionBar != null) supportActionBar?.title = it.name
    }

    stateButton = RCButtons(
      findViewById(R.id.icon1),
      findViewById(R.id.timer1),
      findViewById(R.id.title1),
      findViewById(R.id.button1),
      0
    )
    // Each key equals that entry's dpNumber, so listener indexes and click handlers address the
    // same relay.
    buttons = hashMapOf(
      1 to RCButtons(
        findViewById(R.id.icon2),
        findViewById(R.id.timer2),
        findViewById(R.id.title2),
        findViewById(R.id.button2),
        1
      ),
      2 to RCButtons(
        findViewById(R.id.icon3),
        findViewById(R.id.timer3),
        findViewById(R.id.title3),
        findViewById(R.id.button3),
        2
      )
    )
    val appSettings = AppSettings.getInstance(this)
    // Missing values fall back to home id 0 and an empty device id.
    tuyaInterface = DeviceTuyaGarageRelay(
      this,
      appSettings.currentHome?.homeId ?: 0,
      currentItem?.tuyaId ?: ""
    )
    tuyaInterface?.tuyaGarageRelayListener = object :
      DeviceTuyaGarageRelay.TuyaGarageRelayListener {

      override fun onRelayChanged(index: Int, state: Boolean) {
        // Indexes without an entry, such as 0, are ignored through the safe calls.
        val rcButtons = buttons[index]
        rcButtons?.image?.isSelected = state

      }

      override fun onGarageStateChanged(mode: GarageState) {
        val drawable =
          when (mode) {
            GarageState.OPEN -> R.drawable.rc_garage_button_state_open
            GarageState.TRANSIT -> R.drawable.rc_garage_button_state_transit
            GarageState.CLOSE -> R.drawable.rc_garage_button_state_closed
          }
        // Only the icon changes; the state button gets no click handler here.
        stateButton.image.setImageResource(drawable)
      }

      override fun onTurnRelayOnOnPowerChanged(state: Boolean) {
      }

      override fun onRelayIntervalChanged(interval: Int) {
      }

      override fun onRelayTimerChanged(index: Int, time: Int) {
        // Timer updates for unknown indexes are dropped.
        if (buttons.containsKey(index)) {
          buttons.get(index)?.setTimer(time)
        }
      }
      override fun onError( error: String, message: String) {
        // Any device error re-checks online status, which swaps in the error block if the device
        // is unreachable.
        initView()
      }

    }

    findViewById<ImageButton>(R.id.settings_btn).setOnClickListener {

      val intentSettings = Intent(this, AdvancedDeviceSettingsActivity::class.java)
      intentSettings.putExtra("curent_device_intent_name", currentItem)
      // Request code 1; the result is handled in onActivityResult.
      startActivityForResult(intentSettings, 1)
    }

    initView()

    buttons.forEach {
      val value = it.value

      // a running countdown is cancelled instead of toggling the relay
      value.button.setOnClickListener {
        // A null interface yields null here, which is not 0, so the else branch runs and its safe
        // call does nothing. When toggling, an unknown switch state counts as off, so the relay is
        // asked to turn on.
        if (tuyaInterface?.getRelayTimer(value.dpNumber) == 0) {
          tuyaInterface?.toggleSwitch(value.dpNumber,
            !(tuyaInterface?.getSwitch(value.dpNumber) ?: false))
        } else {
          tuyaInterface?.setRelayTimer(value.dpNumber, 0)
        }
      }
      // A long press asks for a countdown; returning true keeps the click from toggling too.
      value.button.setOnLongClickListener {
        askUserTimeRange(value.dpNumber)
        true
      }
    }

    findViewById<Button>(R.id.retry).setOnClickListener {
      initView()
    }

  }

  /**
   * Creates a new TuyaManager per call; the view is only updated inside its isOnline callback.
   */
  fun initView() {
    val tuyaManager = TuyaManager(this)
    tuyaManager.onFinished = object : TuyaManager.OnFinishedListener {
      override fun finished(state: Boolean) {
      }

      override fun isOnline(online: Boolean) {
        if (online) {
          findViewById<ConstraintLayout>(R.id.error_block).visibility = View.GONE
          findViewById<ConstraintLayout>(R.id.content_block).visibility = View.VISIBLE
          buttons.forEach {
            val value = it.value
            value.title?.let {
              it.text = tuyaInterface?.getSwitchName(value.dpNumber) ?: ""
            }
            // Titles and selection are read from the relay's cached values, not from listener
            // events.
            value.image.isSelected = tuyaInterface?.getSwitch(value.dpNumber) ?: false
          }
          // Without an interface or a known state, the transit icon is shown.
          stateButton.image.setImageResource(when(tuyaInterface?.garageState ?: GarageState.TRANSIT) {
            GarageState.OPEN -> R.drawable.rc_garage_button_state_open
            GarageState.TRANSIT -> R.drawable.rc_garage_button_state_transit
            GarageState.CLOSE -> R.drawable.rc_garage_button_state_closed
          })
        } else {
          findViewById<ConstraintLayout>(R.id.error_block).visibility = View.VISIBLE
          findViewById<ConstraintLayout>(R.id.content_block).visibility = View.GONE
        }

      }

    }
    tuyaManager.checkIfOnline(currentItem?.tuyaId ?: "")
  }

  override fun onStart() {
    // Runs before super.onStart, and on first launch this is a second check after the one in
    // onCreate.
    initView()
    super.onStart()
  }

  /**
   * Replaced in onCreate; until then the empty map makes the listener and initView loops do
   * nothing.
   */
  var buttons: HashMap<Int, RCButtons> = HashMap()

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    if (item.itemId == android.R.id.home) {
      finish()
      return true
    }

    return super.onOptionsItemSelected(item)
  }

  override fun onSwipedRight() {
    finish()
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    // Dismissing fires the dismiss listener, which clears currentDialog.
    runOnUiThread {
      currentDialog?.dismiss()
    }
  }

  /**
   * index is a relay dpNumber; the dialog reads a time, converts it to seconds and sends it as
   * that relay's countdown.
   */
  fun askUserTimeRange(index: Int) {
    val context = this
    currentDialog = ZenleroDialog(context)
    val dialogContent = layoutInflater.inflate(
      R.layout.relay_countdown_dialog,
      null
    )
    val countDown = dialogContent.findViewById<AppCompatEditText>(R.id.count_down_text)
    val timerWatcher = TimeSecondsTimeWatcher(countDown)
    countDown.addTextChangedListener(timerWatcher)
    // Hides the keyboard again and clears the reference, so later configuration changes find no
    // dialog.
    currentDialog?.setOnDismissListener {
      currentDialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
      currentDialog = null
    }
    // Puts the cursor at the start so TimeSecondsTimeWatcher formats input from the first digit.
    currentDialog?.setOnShowListener { countDown.setSelection(0) }

    dialogContent.findViewById<View>(com.zenlero.pro.R.id.positive_btn).setOnClickListener {
      // If timeSecondsToInt throws, the error is logged and the dialog stays open for another try.
      try {
        tuyaInterface?.setRelayTimer(index, timeSecondsToInt("${countDown.text}"))
        currentDialog?.dismiss()
      } catch (ex: Exception) {
        Log.e(TAG, ex.toString())
      }
    }
    dialogContent.findViewById<View>(R.id.negative_btn).setOnClickListener {
      currentDialog?.dismiss()
    }
    currentDialog?.setContentView(dialogContent)
    // Fixes the dialog width at 320 via setDialogWidth; currentDialog was assigned a few lines
    // above.
    setDialogWidth(context, currentDialog!!, 320f)
    currentDialog?.show()
    // Set after show so the keyboard opens with the dialog.
    currentDialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    // Result code 27 from the settings screen closes this screen too and reports result 1 to the
    // caller; other codes leave it open.
    if (resultCode == 27){
      setResult(1)
      finish()
    }

    super.onActivityResult(requestCode, resultCode, data)
  }
}
