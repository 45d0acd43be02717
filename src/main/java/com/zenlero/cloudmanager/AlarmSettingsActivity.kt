/*
 * Shows the alarm settings page for a camera-type device on a screen that closes on a right swipe.
 * onCreate takes the device item from the intent, swaps it for the matching node in the shared
 * device tree, and builds a DeviceTuya bound to the current home. If the launching screen passed a
 * DeviceConnection, it is reused and the camera page appears at once. Otherwise connect() logs in
 * again on a background thread while the loading overlay is shown, and a one-shot state listener
 * then picks the camera page or an error page.
 */
package com.zenlero.cloudmanager

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import com.zenlero.cloudmanager.alarmsettingsfragments.AlarmSettingsCameraFragment
import com.zenlero.cloudmanager.alarmsettingsfragments.AlarmSettingsErrorFragment
import com.zenlero.cloudmanager.alarmsettingsfragments.AlarmSettingsFragmentAbstract
import com.zenlero.cloudmanager.devices.ConnectionState
import com.zenlero.cloudmanager.devices.DeviceConnection
import com.zenlero.cloudmanager.devices.DeviceTuya
import com.zenlero.cloudmanager.devices.IDevice
import com.zenlero.cloudmanager.devicetree.DeviceItem
import com.zenlero.cloudmanager.devicetree.TuyaDeviceItem
import com.zenlero.cloudmanager.utils.AppSettings
import com.zenlero.cloudmanager.utils.animationEndToStart
import com.zenlero.cloudmanager.utils.animationEndToStartExit
import com.zenlero.cloudmanager.utils.animationStartToEnd
import com.zenlero.cloudmanager.utils.animationStartToEndExit
import com.zenlero.cloudmanager.utils.hideKeyboard
import com.zenlero.cloudmanager.utils.startLoadingAnimation
import com.zenlero.cloudmanager.utils.stopLoadingAnimation
import kotlinx.android.synthetic.main.activity_alarm_settings.*
import org.jetbrains.anko.doAsync

class AlarmSettingsActivity : SwipeRightActivity() {

    private val TAG = AlarmSettingsActivity::class.qualifiedName

    var devInterface: IDevice? = null
    var deviceConnection: DeviceConnection? = null

    /**
     * Placeholder until onCreate runs; the cast below requires the tree node to be a
     * TuyaDeviceItem.
     */
    var currentDev: DeviceItem = DeviceItem()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_alarm_settings)
        setSupportActionBar(toolbar)
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }
        if (intent != null) {
            currentDev = intent.getSerializableExtra("curent_device_intent_name") as DeviceItem
            // The node from the tree replaces the intent copy but takes its addressIP and
            // mediaPort. Inside apply, currentDev still names the intent copy, because the
            // assignment happens only after apply returns.
            currentDev =
                (AppSettings.getInstance(this).deviceTree?.findChild(currentDev) as DeviceItem).apply {
                    addressIP = currentDev.addressIP
                    mediaPort = currentDev.mediaPort
                }
            if (intent.hasExtra("device_connection_intent_name")) {
                deviceConnection =
                    intent.getSerializableExtra("device_connection_intent_name") as DeviceConnection
            }
        }
        // The home id falls back to 0 when no current home is set.
        devInterface = DeviceTuya(
            this,
            AppSettings.getInstance(this).currentHome?.homeId ?: 0,
            (currentDev as TuyaDeviceItem).tuyaId,
            null,
            devType = currentDev.deviceType
        )
        // A reused connection skips login, so no error page can come from this path.
        if (deviceConnection != null) {
            devInterface?.useConnection(deviceConnection!!)
            initView(0)
        } else {
            connect()
        }
    }


    fun connect() {
        // The block runs on a background thread, which is why the overlay helpers post their work
        // with runOnUiThread.
        doAsync {
            startLoadingAnimation()
            devInterface?.setOnStateConnectionListener(object : IDevice.OnStateConnectionListener {
                override fun onStateChanged(state: ConnectionState) {
                    // This local function shadows the activity method. It shows the page and then
                    // clears the listener, so only the first decisive state builds a fragment.
                    fun initView(error: Int) {
                        this@AlarmSettingsActivity.initView(error)
                        devInterface?.setOnStateConnectionListener(null)
                    }
                    // The overlay is hidden for every state, including ones that build no page and
                    // leave the listener in place.
                    stopLoadingAnimation()
                    when (state) {
                        ConnectionState.NO_CONNECTION -> initView(R.string.connection_errors_connection_error)
                        ConnectionState.CONNECTED -> initView(0)
                        ConnectionState.WRONG_CREDENTIAL -> initView(R.string.connection_errors_bad_credentials)
                        else -> {}
                    }
                }

            })
            // The listener is set before logout and login so that no state change from the new
            // session is missed.
            devInterface?.logout()
            devInterface?.login()
        }
    }

    fun initView(error: Int) {
        val fragmentManager = supportFragmentManager
        val fragment: AlarmSettingsFragmentAbstract
        // An error of 0 means success. Any other value is a string resource id shown by the error
        // page, for example connection_errors_bad_credentials after WRONG_CREDENTIAL.
        fragment = if (error == 0)
            AlarmSettingsCameraFragment()
        else run {
            val tmp = AlarmSettingsErrorFragment()
            tmp.stringId = error
            tmp
        }
        // replace swaps out whatever page is in content_block. commitAllowingStateLoss lets a late
        // callback commit even after the activity's state has been saved.
        fragmentManager.beginTransaction().setCustomAnimations(
            animationEndToStart,
            animationEndToStartExit,
            animationStartToEnd,
            animationStartToEndExit
        ).replace(com.zenlero.pro.R.id.content_block, fragment).commitAllowingStateLoss()
    }

    override fun onSwipedRight() {
        finish()
    }

    fun startLoadingAnimation() {
        runOnUiThread {
            hideKeyboard(this)
            // The GONE check makes repeated calls do nothing while the overlay is up. The empty
            // click listener swallows taps meant for controls underneath, and the fade-in lasts
            // 5000 ms.
            if (loading_frame.visibility == View.GONE) {
                loading_frame.alpha = 0f
                loading_frame.setOnClickListener {}
                loading_frame.visibility = View.VISIBLE
                loading_frame.animate().alpha(1f).setDuration(5000)
                    .setListener(null)
                startLoadingAnimation(loading_image)
            }
        }
    }

    fun stopLoadingAnimation() {
        runOnUiThread {
            loading_frame.visibility = View.GONE
            stopLoadingAnimation(loading_image)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        val id = item.itemId

        // The toolbar's up arrow closes the screen, just as a right swipe does.
        return if (id == android.R.id.home) {
            finish()
            true
        } else super.onOptionsItemSelected(item)
    }
}
