/*
 * Runs a device firmware upgrade as a series of step fragments swapped into content_block: the
 * upgrade step, then a success step or an error step. onCreate reads the device item and an
 * optional existing connection from the intent. It then builds a device interface that matches the
 * item's SDK type and shows the upgrade step. Callers report outcomes through setSuccess and
 * setError, and each of these posts its work to the UI thread. The shared Next/Retry button reads
 * nextEnabled and retryButton: Next either restarts the upgrade step or is forwarded to
 * lastFragment.
 */
package com.zenlero.cloudmanager

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import com.zenlero.cloudmanager.devices.DeviceConnection
import com.zenlero.cloudmanager.devices.DeviceFUN
import com.zenlero.cloudmanager.devices.DeviceRS
import com.zenlero.cloudmanager.devices.DeviceVSS
import com.zenlero.cloudmanager.devices.DeviceVirtual
import com.zenlero.cloudmanager.devices.DeviceWifiKit
import com.zenlero.cloudmanager.devices.IDevice
import com.zenlero.cloudmanager.devices.SdkType
import com.zenlero.cloudmanager.devices.getSdkTypeFromInt
import com.zenlero.cloudmanager.devicetree.ConnectionType
import com.zenlero.cloudmanager.devicetree.DeviceItem
import com.zenlero.cloudmanager.firmwareupdatefragments.FirmwareAbstractFragment
import com.zenlero.cloudmanager.firmwareupdatefragments.FirmwareErrorFragment
import com.zenlero.cloudmanager.firmwareupdatefragments.FirmwareSuccessFragment
import com.zenlero.cloudmanager.firmwareupdatefragments.FirmwareUpgradeFragment
import com.zenlero.cloudmanager.utils.animationEndToStart
import com.zenlero.cloudmanager.utils.animationEndToStartExit
import com.zenlero.cloudmanager.utils.animationStartToEnd
import com.zenlero.cloudmanager.utils.animationStartToEndExit

class DeviceFirmwareUpgradeActivity : SwipeRightActivity() {

    private val TAG = DeviceFirmwareUpgradeActivity::class.qualifiedName
    var deviceConnection: DeviceConnection? = null
    var currentDev = DeviceItem()
    var devInterface: IDevice? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_firmware_upgrade)
        // The screen stays on for the whole activity, so the device does not sleep while an
        // upgrade runs.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        if (intent != null) {
            // The device extra is required, because the cast has no null fallback; the connection
            // extra is optional.
            currentDev = intent.getSerializableExtra("curent_device_intent_name") as DeviceItem
            if (intent.hasExtra("device_connection_intent_name")) {
                deviceConnection = intent.getSerializableExtra("device_connection_intent_name") as DeviceConnection?
            }
        }

        // The interface is built before the first step is committed, so devInterface is already
        // set when the upgrade fragment appears.
        createDeviceInterface()
        setFirmwareStep()

        findViewById<ImageButton>(R.id.close_btn).setOnClickListener {
            // Result 13 is reported when the fragment at index 0 is the success step and 14
            // otherwise; swipe-right and the toolbar home button use the same rule.
            closeActivity(if(supportFragmentManager.fragments[0] is FirmwareSuccessFragment) 13 else 14)
        }
        findViewById<LinearLayout>(R.id.next_btn).setOnClickListener {
            next()
        }
    }

    fun createDeviceInterface() {
        // A MAC connection type turns on peer-to-peer mode, which is passed to every SDK-specific
        // constructor below.
        val p2pConnection = currentDev.connectionType == ConnectionType.MAC.type
        if (currentDev.sdkType == SdkType.FUN.type) {
            devInterface = DeviceFUN(this, currentDev.addressIP, currentDev.mediaPort, currentDev.login, currentDev.password, currentDev.channel, null, p2pConnection, false)
        } else if (currentDev.sdkType == SdkType.ZENO.type) {
            devInterface = DeviceVSS(this, currentDev.addressIP, currentDev.mediaPort, currentDev.login, currentDev.password, null, currentDev.channel, p2pConnection, false)
        } else if (currentDev.sdkType == SdkType.RS.type) {
            devInterface = DeviceRS(this, currentDev.addressIP, currentDev.mediaPort, currentDev.login, currentDev.password, null, currentDev.channel, p2pConnection, false)
        } else if (currentDev.sdkType == SdkType.WIFIKIT.type) {
            devInterface = DeviceWifiKit(this, currentDev.addressIP, currentDev.mediaPort, currentDev.login, currentDev.password, currentDev.channels, null, currentDev.channel, p2pConnection, false)
        } else if(currentDev.sdkType == SdkType.DAHUA.type || currentDev.sdkType == SdkType.IMOU.type || currentDev.sdkType == SdkType.HH.type || currentDev.sdkType == SdkType.VIRTUAL.type) {
            devInterface = DeviceVirtual(
                this,
                currentDev.connectionID,
                null,
                getSdkTypeFromInt(currentDev.sdkType)
            )
        }

        // A connection handed over in the intent is given to the new interface; nothing happens if
        // no branch matched the SDK type.
        if (deviceConnection != null && devInterface != null) {
            devInterface?.useConnection(deviceConnection as DeviceConnection)
        }

    }

    override fun onSwipedRight() {
        closeActivity(if(supportFragmentManager.fragments[0] is FirmwareSuccessFragment) 13 else 14)
    }

    fun setError(@StringRes stringId: Int) {
        // Posting to the UI thread lets worker-thread callbacks call this method;
        // commitAllowingStateLoss keeps the swap from throwing if the activity state was already
        // saved.
        runOnUiThread {
            // nextEnabled is set before retryButton because both setters rewrite the button label
            // and the last one wins; runOnUiThread runs at once on the UI thread, so the Retry
            // label ends up shown.
            nextEnabled = true
            retryButton = true
            supportFragmentManager.beginTransaction().setCustomAnimations(
                animationStartToEnd, animationStartToEndExit,
                animationEndToStart, animationEndToStartExit
            ).replace(
                com.zenlero.pro.R.id.content_block,
                FirmwareErrorFragment().apply { this@apply.stringId = stringId }
                    .also { lastFragment = it }).commitAllowingStateLoss()
        }
    }

    fun setSuccess() {
        runOnUiThread {
            // The order here is reversed: retryButton always writes the Retry label whatever its
            // value, so nextEnabled must come after it to restore Next.
            retryButton = false
            nextEnabled = true
            // The bottom controls stay hidden until setFirmwareStep shows them again.
            findViewById<CardView>(R.id.bottom_controls).visibility = View.GONE

            supportFragmentManager.beginTransaction().setCustomAnimations(
                animationStartToEnd, animationStartToEndExit,
                animationEndToStart, animationEndToStartExit
            ).replace(
                com.zenlero.pro.R.id.content_block,
                FirmwareSuccessFragment().also { lastFragment = it }).commitAllowingStateLoss()
        }
    }

    /**
     * This is also the retry action for next and the home button, so a retry always starts over
     * with a fresh FirmwareUpgradeFragment.
     */
    fun setFirmwareStep() {
        runOnUiThread {
            retryButton = false
            nextEnabled = true
            findViewById<CardView>(R.id.bottom_controls).visibility = View.VISIBLE

            supportFragmentManager.beginTransaction().setCustomAnimations(
                animationStartToEnd, animationStartToEndExit,
                animationEndToStart, animationEndToStartExit
            ).replace(
                com.zenlero.pro.R.id.content_block,
                FirmwareUpgradeFragment().also { lastFragment = it }).commitAllowingStateLoss()
        }

    }

    /**
     * The setter does not look at the new value: it always shows the Retry label and hides the
     * arrow. A false value therefore only matters through the flag that next and
     * onOptionsItemSelected read, and the nextEnabled setter resets the label.
     */
    var retryButton = false
        set(value) {
            field = value
            val color = ContextCompat.getColor(this, R.color.general_text_color_2)
            findViewById<TextView>(R.id.next_text).setTextColor(color)
            findViewById<TextView>(R.id.next_text).setText(R.string.common_buttons_retry)
            findViewById<ImageView>(R.id.next_arrow_img).setColorFilter(color)
            findViewById<ImageView>(R.id.next_arrow_img).visibility = View.GONE
        }

    var nextEnabled = true
        set(value) {
            // The backing field is written inside the posted block. When this is set from a worker
            // thread, the flag that next reads changes only once the UI thread runs the block.
            runOnUiThread {
                field = value
                val color =
                    if (value)
                        ContextCompat.getColor(this, R.color.general_text_color_2)
                    else
                        ContextCompat.getColor(this, R.color.general_text_color_2_disabled)
                findViewById<TextView>(R.id.next_text).setTextColor(color)
                findViewById<TextView>(R.id.next_text).setText(R.string.common_buttons_wizard_next)
                findViewById<ImageView>(R.id.next_arrow_img).setColorFilter(color)
                findViewById<ImageView>(R.id.next_arrow_img).visibility = View.VISIBLE
            }
        }

    /**
     * Holds whichever step fragment was committed last; a plain Next press is forwarded to it.
     */
    var lastFragment: FirmwareAbstractFragment? = null

    fun next() {
        if (nextEnabled) {
            // Example: after setError, nextEnabled and retryButton are both true, so Next rebuilds
            // the upgrade step. On the upgrade or success step, retryButton is false, so the
            // fragment's own next runs.
            if (retryButton)
                setFirmwareStep()
            else
                lastFragment?.next()
        }
    }

    fun closeActivity(status: Int) {
        // The status becomes the activity result, so the caller gets 13 or 14 from the success
        // check.
        setResult(status)
        finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {

            // On an error step, home acts as Retry instead of leaving, the same as the Next
            // button.
            if (nextEnabled && retryButton)
                setFirmwareStep()
            else
                closeActivity(if(supportFragmentManager.fragments[0] is FirmwareSuccessFragment) 13 else 14) //exit activity

            return true
        } else {
            return super.onOptionsItemSelected(item)
        }
    }

}
