/*
 * Runs a wizard-style screen that reboots one cloud device. onCreate reads the device and an
 * optional connection from the launching intent, builds the matching device interface, and shows
 * the reboot-step fragment in content_block. setError and setSuccess later replace it with an
 * error or success fragment. A single bottom button acts as either "next" or "retry", depending on
 * the nextEnabled and retryButton flags. Leaving by swipe or the home button finishes with result
 * 32 when the success fragment is first in the fragment manager, and 33 otherwise.
 */
package com.zenlero.cloudmanager

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import com.zenlero.cloudmanager.cloudrebootfragments.CloudRebootAbstractFragment
import com.zenlero.cloudmanager.cloudrebootfragments.CloudRebootErrorFragment
import com.zenlero.cloudmanager.cloudrebootfragments.CloudRebootFragment
import com.zenlero.cloudmanager.cloudrebootfragments.CloudRebootSuccessFragment
import com.zenlero.cloudmanager.devices.DeviceConnection
import com.zenlero.cloudmanager.devices.DeviceFUN
import com.zenlero.cloudmanager.devices.DeviceRS
import com.zenlero.cloudmanager.devices.DeviceVSS
import com.zenlero.cloudmanager.devices.DeviceVirtual
import com.zenlero.cloudmanager.devices.DeviceWifiKit
import com.zenlero.cloudmanager.devices.IDevice
import com.zenlero.cloudmanager.devices.SdkType
import com.zenlero.cloudmanager.devices.getSdkTypeFromInt
import com.zenlero.cloudmanager.devicetree.CloudDeviceItem
import com.zenlero.cloudmanager.devicetree.ConnectionType
import com.zenlero.cloudmanager.devicetree.DeviceItem
import com.zenlero.cloudmanager.utils.animationEndToStart
import com.zenlero.cloudmanager.utils.animationEndToStartExit
import com.zenlero.cloudmanager.utils.animationStartToEnd
import com.zenlero.cloudmanager.utils.animationStartToEndExit

class DeviceCloudRebootActivity : SwipeRightActivity() {
    private val TAG = DeviceCloudRebootActivity::class.qualifiedName

    /**
     * Starts as an empty DeviceItem; onCreate replaces it with the CloudDeviceItem from the intent
     * whenever the intent is non-null.
     */
    var currentDev: DeviceItem = DeviceItem()
    var deviceConnection : DeviceConnection? = null
    var devInterface : IDevice? = null
    /**
     * The fragment most recently put into content_block; next() forwards to it, and each
     * set*Step/Error/Success method updates it before committing.
     */
    var lastFragment : CloudRebootAbstractFragment? = null

    /**
     * Backing value for nextEnabled; reads return it directly, while writes are posted to the UI
     * thread.
     */
    private var nextEnabledFlag = true
    var nextEnabled : Boolean
        get() = nextEnabledFlag
        set(value) {
            // runOnUiThread runs at once on the UI thread but queues from other threads, so an
            // off-thread write is not visible to the getter until the queued block runs.
            runOnUiThread {
                nextEnabledFlag = value

                val color = when (nextEnabledFlag) {
                    true -> ContextCompat.getColor(this, R.color.general_text_color_2)
                    false -> ContextCompat.getColor(this, R.color.general_text_color_2_disabled)
                }

                findViewById<TextView>(R.id.next_text).setTextColor(color)
                // Resetting the label to "next" undoes the retry label, so whichever of
                // nextEnabled or retryButton is assigned last decides the button's text.
                findViewById<TextView>(R.id.next_text).setText(R.string.common_buttons_wizard_next)
                findViewById<ImageView>(R.id.next_arrow_img).setColorFilter(color)
                findViewById<ImageView>(R.id.next_arrow_img).visibility = View.VISIBLE
            }
        }

    /**
     * The setter touches views without runOnUiThread, so it must run on the UI thread. Every shown
     * caller does this inside runOnUiThread. Even assigning false shows the retry label and hides
     * the arrow; callers follow it with nextEnabled = true to restore "next".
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

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_device_cloud_reboot)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        if (intent != null) {
            // The device extra must be present and be a CloudDeviceItem; the cast to a non-null
            // type throws otherwise.
            currentDev = intent.getSerializableExtra("curent_device_intent_name") as CloudDeviceItem

            if (intent.hasExtra("device_connection_intent_name")) {
                deviceConnection =
                    intent.getSerializableExtra("device_connection_intent_name") as DeviceConnection?
            }
        }

        // The interface is built before the first fragment is committed, so devInterface is
        // already set when the reboot step appears.
        createDeviceInterface()
        setRebootStep()

        findViewById<LinearLayout>(R.id.next_btn).setOnClickListener { next() }
    }

    fun createDeviceInterface() {
        // True when the device's connectionType equals the MAC type value; it is passed as the
        // same positional flag to every constructor below.
        val current_mac = currentDev.connectionType == ConnectionType.MAC.type

        // If sdkType matches none of these values, devInterface stays null and no connection is
        // attached.
        when (currentDev.sdkType) {
            SdkType.FUN.type -> {
                // Argument order differs by class: DeviceFUN takes channel before the null,
                // DeviceVSS and DeviceRS take the null first, and DeviceWifiKit also takes the
                // channels list. Keep these positions when editing.
                devInterface = DeviceFUN(
                    this,
                    currentDev.addressIP,
                    currentDev.mediaPort,
                    currentDev.login,
                    currentDev.password,
                    currentDev.channel,
                    null,
                    current_mac,
                    false
                )
            }
            SdkType.ZENO.type -> {
                devInterface = DeviceVSS(
                    this,
                    currentDev.addressIP,
                    currentDev.mediaPort,
                    currentDev.login,
                    currentDev.password,
                    null,
                    currentDev.channel,
                    current_mac,
                    false
                )
            }
            SdkType.RS.type -> {
                devInterface = DeviceRS(
                    this,
                    currentDev.addressIP,
                    currentDev.mediaPort,
                    currentDev.login,
                    currentDev.password,
                    null,
                    currentDev.channel,
                    current_mac,
                    false
                )
            }
            SdkType.WIFIKIT.type -> {
                devInterface = DeviceWifiKit(
                    this,
                    currentDev.addressIP,
                    currentDev.mediaPort,
                    currentDev.login,
                    currentDev.password,
                    currentDev.channels,
                    null,
                    currentDev.channel,
                    current_mac,
                    false
                )
            }
            SdkType.DAHUA.type,
            SdkType.IMOU.type,
            SdkType.HH.type,
            SdkType.VIRTUAL.type -> {
                // The serial code is the camera_id of the first camera, or 0 when the device has
                // no cameras.
                val cloudDevice = currentDev as CloudDeviceItem?
                val serialCode = cloudDevice?.cameras?.firstOrNull()?.camera_id ?: 0L
                devInterface = DeviceVirtual(this, serialCode, null, getSdkTypeFromInt(currentDev.sdkType))
            }
        }

        // A connection passed in the intent is handed to the new interface.
        deviceConnection?.let {
            devInterface?.useConnection(it)
        }
    }

    override fun onSwipedRight() {
        supportFragmentManager.fragments.let {
            // fragments[0] throws if the fragment manager holds no fragments.
            closeActivity(when (it[0] is CloudRebootSuccessFragment) {
                true -> 32
                else -> 33
            })
        }
    }

    /**
     * Assigning nextEnabled before retryButton leaves the button reading "retry" with the arrow
     * hidden. stringId is stored on the error fragment before it is committed.
     */
    fun setError(stringId: Int) {
        runOnUiThread {
            nextEnabled = true
            retryButton = true

            supportFragmentManager.beginTransaction().also {
                it.setCustomAnimations(
                    animationStartToEnd, animationStartToEndExit, animationEndToStart,
                    animationEndToStartExit
                )
                val frag = CloudRebootErrorFragment()
                frag.stringId = stringId
                lastFragment = frag
                it.replace(com.zenlero.pro.R.id.content_block, frag)
                // commitAllowingStateLoss lets the swap happen even after the activity state was
                // saved, at the cost of losing it if the activity is restored.
                it.commitAllowingStateLoss()
            }
        }
    }

    fun setSuccess() {
        runOnUiThread {
            // Passing false hides the countdown timer; its text becomes 0.
            setTime(0, false)
            retryButton = false
            nextEnabled = true

            // The success screen has no bottom button; setRebootStep makes it visible again.
            findViewById<CardView>(R.id.bottom_controls).visibility = View.GONE

            supportFragmentManager.beginTransaction().also {
                it.setCustomAnimations(
                    animationStartToEnd, animationStartToEndExit, animationEndToStart,
                    animationEndToStartExit
                )
                val frag = CloudRebootSuccessFragment()
                lastFragment = frag
                it.replace(com.zenlero.pro.R.id.content_block, frag)
                it.commitAllowingStateLoss()
            }
        }
    }

    fun setRebootStep() {
        runOnUiThread {
            // retryButton is assigned first so that the following nextEnabled restores the "next"
            // label and arrow.
            retryButton = false
            nextEnabled = true

            findViewById<CardView>(R.id.bottom_controls).visibility = View.VISIBLE

            supportFragmentManager.beginTransaction().also {
                it.setCustomAnimations(
                    animationStartToEnd, animationStartToEndExit, animationEndToStart,
                    animationEndToStartExit
                )
                val frag = CloudRebootFragment()
                lastFragment = frag
                it.replace(com.zenlero.pro.R.id.content_block, frag)
                it.commitAllowingStateLoss()
            }
        }
    }

    fun setTime(time: Int, visible: Boolean) {
        runOnUiThread {
            // Shown as the plain integer, for example 15 becomes "15".
            findViewById<TextView>(R.id.timer).text = time.toString()
            findViewById<TextView>(R.id.timer).visibility = when (visible) {
                true -> View.VISIBLE
                else -> View.GONE
            }
        }
    }

    /**
     * Does nothing while disabled. In retry mode it restarts the reboot step; otherwise it
     * delegates to the current fragment, and does nothing if none has been set.
     */
    fun next() {
        if (nextEnabled) {
            when (retryButton) {
                true -> {
                    setRebootStep()
                }
                else -> {
                    lastFragment?.next()
                }
            }
        }
    }

    fun closeActivity(status: Int) {
        setResult(status)
        finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // The home button retries only when the button is both enabled and in retry mode;
                // otherwise it closes with the same 32/33 rule as a right swipe.
                when (nextEnabled && retryButton) {
                    true -> {
                        // Retry
                        setRebootStep()
                    }
                    else -> {
                        supportFragmentManager.fragments.let {
                            closeActivity(when (it[0] is CloudRebootSuccessFragment) {
                                true -> 32
                                else -> 33
                            })
                        }
                    }
                }
                // Returning true marks the home press as handled.
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
