/*
 * Builds a control screen for one smart relay or lock device. It takes the device and folder from
 * the launching intent, then creates a DeviceTuyaSmartRelay from the current home id and the
 * device's id. Buttons, channel switches and a mode radio group each call that relay directly.
 * Dynamic password results come back through a settings listener and are written into the fast
 * password field. Creation also shows the battery level and asks the relay to print temporary
 * passwords and load records. The Up arrow or a right swipe closes the screen.
 */
package com.zenlero.cloudmanager.myers

import android.os.Bundle
import android.view.MenuItem
import android.widget.Button
import android.widget.RadioGroup
import android.widget.TextView

import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar

import com.zenlero.cloudmanager.R
import com.zenlero.cloudmanager.SwipeRightActivity
import com.zenlero.cloudmanager.devices.DeviceTuyaSmartRelay
import com.zenlero.cloudmanager.devices.ITuyaInterface
import com.zenlero.cloudmanager.devicetree.TreeItem
import com.zenlero.cloudmanager.devicetree.TuyaDeviceItem
import com.zenlero.cloudmanager.utils.AppSettings

import java.util.Date

class SmartLockActivity: SwipeRightActivity() {

    /**
     * Stays null when the intent has no "device" extra; the relay is then built with an empty id.
     */
    var currentItem: TuyaDeviceItem? = null
    var currentFolder: TreeItem? = null
    var tuyaInterface: DeviceTuyaSmartRelay? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_smart_lock)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        intent?.let{intent ->
            if (intent.hasExtra("device")){
                currentItem = intent.getSerializableExtra("device") as TuyaDeviceItem?
            }

            if (intent.hasExtra("current_folder_name")){
                currentFolder = intent.getSerializableExtra("current_folder_name") as TreeItem
            }
        }

        // The relay is built even when data is missing: home id falls back to 0 when there is no
        // current home, and the device id falls back to an empty string.
        tuyaInterface = DeviceTuyaSmartRelay(this, AppSettings.getInstance(this).currentHome?.homeId ?: 0L, currentItem?.tuyaId ?: "")

        findViewById<Button>(R.id.create_fast_password).setOnClickListener {
            // The listener is attached on every click before createDynamicPassword runs, so the
            // callback is in place when the request is sent; a failure writes "failed!" into the
            // field.
            tuyaInterface?.let {
                it.setITuyaSettingsListener(object: ITuyaInterface.ITuyaSettingsListener{
                    override fun onSuccess() {
                    }

                    override fun onFailed() {
                        findViewById<AppCompatEditText>(R.id.fast_password_text).setText("failed!")
                    }

                    override fun onPasswordCreated(password: String) {
                        findViewById<AppCompatEditText>(R.id.fast_password_text).setText(password)
                    }
                })
            }

            tuyaInterface?.createDynamicPassword()
        }

        findViewById<Button>(R.id.add_temp_password).setOnClickListener {
            val startTime = Date().time
            // Sets a one-hour window: 60*60*1000 = 3,600,000 ms, so a start of 1,000,000 gives an
            // end of 4,600,000.
            val endTime = startTime + 60*60*1000
            var password = findViewById<AppCompatEditText>(R.id.temp_password_text).text.toString()
            // The typed text is passed unchanged as both of the last two arguments.
            tuyaInterface?.createTempPassword(startTime, endTime, password, password)
        }

        findViewById<Button>(R.id.clear_all_temp).setOnClickListener {
            tuyaInterface?.cleanAllPassword()
        }

        // Each switch maps to a fixed channel number, 1 to 4, and sends its checked state.
        findViewById<SwitchCompat>(R.id.channel1).setOnCheckedChangeListener { buttonView, isChecked ->
            tuyaInterface?.toggleSwitch(1, isChecked)
        }

        findViewById<SwitchCompat>(R.id.channel2).setOnCheckedChangeListener { buttonView, isChecked ->
            tuyaInterface?.toggleSwitch(2, isChecked)
        }

        findViewById<SwitchCompat>(R.id.channel3).setOnCheckedChangeListener { buttonView, isChecked ->
            tuyaInterface?.toggleSwitch(3, isChecked)
        }

        findViewById<SwitchCompat>(R.id.channel4).setOnCheckedChangeListener { buttonView, isChecked ->
            tuyaInterface?.toggleSwitch(4, isChecked)
        }

        findViewById<RadioGroup>(R.id.radio_button_mode).setOnCheckedChangeListener { group, checkedId ->
            when(findViewById<RadioGroup>(R.id.radio_button_mode).checkedRadioButtonId){
                R.id.opt1 -> tuyaInterface?.toggleMode(ITuyaInterface.SwitchMode.INTERLOCK)
                R.id.opt2 -> tuyaInterface?.toggleMode(ITuyaInterface.SwitchMode.MOMENTARY)
                R.id.opt3 -> tuyaInterface?.toggleMode(ITuyaInterface.SwitchMode.SELFLOCK)
                else -> tuyaInterface?.toggleMode(ITuyaInterface.SwitchMode.SELFLOCK)
            }
        }

        // The battery level is read once at creation and is not refreshed later.
        findViewById<TextView>(R.id.battery_level).text = "${tuyaInterface?.getBatteryLevel()}%"
        tuyaInterface?.printAllTempPasswords()
        tuyaInterface?.getRecords()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // Only the Up arrow is handled here; every other item goes to the superclass.
            android.R.id.home -> {
                finish()
                true
            }

            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    override fun onSwipedRight() {
        finish()
    }
}
