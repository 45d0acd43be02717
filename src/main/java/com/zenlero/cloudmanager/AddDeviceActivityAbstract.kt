/*
 * Runs a step-by-step wizard for adding a device, showing one fragment of the step list at a time
 * in the content block. The next button asks the current step's onNext before advancing, and back,
 * home and swipe-right go back a step or leave from the first one. Launch extras pick one mode
 * (add-to-cloud, QR or LAN), supply saved credentials and resolve the target folder, all before
 * subclasses build their step list. On newer Android versions it also sets up the native network
 * SDK and registers this activity for its heartbeat callbacks until onDestroy.
 */
package com.zenlero.cloudmanager

import android.app.Dialog
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.app.jagles.connect.JAConnector
import com.zenlero.cloudmanager.adddevicefragments.AddDeviceAbstactFragment
import com.zenlero.cloudmanager.adddevicefragments.AddDeviceAddressStep1
import com.zenlero.cloudmanager.adddevicefragments.AddDeviceCredentialsStep2
import com.zenlero.cloudmanager.adddevicefragments.AddDeviceNameStep3
import com.zenlero.cloudmanager.devicetree.DeviceItem
import com.zenlero.cloudmanager.devicetree.TreeItem
import com.zenlero.cloudmanager.utils.AppSettings
import com.zenlero.cloudmanager.utils.animationEndToStart
import com.zenlero.cloudmanager.utils.animationEndToStartExit
import com.zenlero.cloudmanager.utils.animationStartToEnd
import com.zenlero.cloudmanager.utils.animationStartToEndExit
import com.zenlero.cloudmanager.utils.hideKeyboard
import com.zenlero.cloudmanager.utils.setDialogWidth
import com.zenlero.cloudmanager.utils.startLoadingAnimation
import com.zenlero.cloudmanager.utils.stopLoadingAnimation
import com.valbevan.mobilelogic.LOGIC_INIT_PARAM
import com.valbevan.mobilelogic.Logic
import com.selvara.zlnetsdk.ZLDisConnect
import com.selvara.zlnetsdk.ZLIDVRHeartBeat
import com.selvara.zlnetsdk.ZLNetSDKJni
import kotlinx.android.synthetic.main.activity_add_device.*
import org.jetbrains.anko.doAsync

/**
 * Base wizard activity for adding a device: steps through a list of fragments.
 */
abstract class AddDeviceActivityAbstract : SwipeRightActivity(), ZLDisConnect, ZLIDVRHeartBeat {

    /**
     * The index into fragments of the step on screen, starting at 0; every assignment also
     * relabels the next button.
     */
    var currentIndex = 0
    get() {
        return field
    }

        set(value) {
            field = value
            runOnUiThread {
                // On the last step the button reads "add" instead of "next", e.g. with the default
                // three steps only index 2 shows "add"; next() may assign twice in a row, and only
                // the final value's label stays.
                if (value==fragments.size-1) {
                    next_arrow_img.visibility = View.GONE
                    next_text.setText(R.string.common_buttons_add)
                } else {
                    next_arrow_img.visibility = View.VISIBLE
                    next_text.setText(R.string.common_buttons_wizard_next)
                }

            }
        }

    var isQRMode: Boolean = false
    var isLANMode: Boolean = false
    var isAddToCloudMode: Boolean = false
    var forceRun: Boolean = false
    var credentialsStepDisabled: Boolean = false

    protected var currentDialog: Dialog? = null

    var currentFolder: TreeItem? = null

    /**
     * Default three-step list; initFragmentList may replace it, and the credentials-skip logic in
     * next() and prev() finds that step by its type.
     */
    protected var fragments = listOf<AddDeviceAbstactFragment>(
        AddDeviceAddressStep1(),
        AddDeviceCredentialsStep2(),
        AddDeviceNameStep3()
    )

    var devMacSaved : String = ""
    var devLoginSaved : String = ""
    var devPasswordSaved : String = ""
    /**
     * When false, taps on the next button are ignored and the button and arrow are drawn in the
     * disabled colour.
     */
    var nextEnabled = true
        set(value) {
            field = value

            val textColor = if (value)
                ContextCompat.getColor(this, R.color.general_text_color_2)
            else
                ContextCompat.getColor(this, R.color.general_text_color_2_disabled)

            next_text.setTextColor(textColor)
            next_arrow_img.setColorFilter(textColor)
        }

    abstract fun initFragmentList()

    abstract fun getDevice() : DeviceItem
    abstract fun addDevice()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Native SDK start-up happens only above Android Q; onDestroy checks the same condition
        // before clearing the callback.
        if (Build.VERSION.SDK_INT>Build.VERSION_CODES.Q) {
            // The JNI start-up runs on a background thread, so it may finish after the rest of
            // onCreate has already run.
            doAsync {
                val jni = ZLNetSDKJni.instance()
                Log.e("ZLNET_Init", " ZLNET_Init = ${jni.ZLNET_Init(this@AddDeviceActivityAbstract, 0, "0.0.0.0", 8899)}")
                jni.ZLNET_SetHeartBeatCallBack(this@AddDeviceActivityAbstract, 0)            }

            val param = LOGIC_INIT_PARAM()
            Logic.instance().init(param)

            JAConnector.initialize(this)
        }


        setContentView(R.layout.activity_add_device)


        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // The mode checks are exclusive and checked in order, so add-to-cloud wins over QR, and QR
        // wins over LAN, when several extras are present.
        if (intent != null) {

            if (intent.hasExtra("add_to_cloud_mode_intent_name")) {
                intent.getStringExtra("mac_intent_name") ?.let { devMacSaved = it }
                intent.getStringExtra("login_intent_name") ?.let { devLoginSaved = it}
                intent.getStringExtra("password_intent_name") ?.let { devPasswordSaved = it }
                isAddToCloudMode = true
            }
            else
            if (intent.hasExtra("qr_mode_intent_name")) {
                intent.getStringExtra("mac_intent_name") ?.let { devMacSaved = it }
                intent.getStringExtra("login_intent_name") ?.let { devLoginSaved = it}
                intent.getStringExtra("password_intent_name") ?.let { devPasswordSaved = it }
                isQRMode = true
                forceRun = true
            }
            else
            if (intent.hasExtra("lan_mode_intent_name")) {
                intent.getStringExtra("mac_intent_name") ?.let { devMacSaved = it }
                isLANMode = true
            }

            // The folder from the extras is a deserialized copy, so it is swapped for the matching
            // node of the app's device tree; without the extra, the tree root is used.
            currentFolder = intent.getSerializableExtra("current_folder_name") as TreeItem?

            currentFolder?.let { currentFolder = AppSettings.getInstance(this).deviceTree?.findChild(it)  }?: run {
                currentFolder = AppSettings.getInstance(this).deviceTree
            }
        }

        // Runs after the mode flags and saved values are set, so an implementation can read them.
        initFragmentList()

        supportFragmentManager.beginTransaction().let {
            it.replace(R.id.content_block, fragments[currentIndex])
            it.commitAllowingStateLoss()
        }

        close_btn.setOnClickListener { askUserForExit() }
        next_btn.setOnClickListener {
            // Advances only when the button is enabled and the current step's onNext accepts its
            // input.
            if (nextEnabled) if (fragments[currentIndex].onNext())
                next()
        }
    }

    fun next() {
        // Stops on the last step, so a tap there never moves past the end of the list.
        if (currentIndex + 1 < 0 || fragments.size <= currentIndex + 1)
            return

        currentIndex++

        val fm = supportFragmentManager

        val tr = fm.beginTransaction()

        // With credentials disabled, a forward move that lands on the credentials step moves one
        // more, e.g. 0 to 1 to 2.
        if (credentialsStepDisabled
            && fragments[currentIndex] is AddDeviceCredentialsStep2
        ) currentIndex++

        fragments[currentIndex].let {
            tr.setCustomAnimations(
                animationStartToEnd,
                animationStartToEndExit
            )
            tr.replace(R.id.content_block, it)
            tr.commitAllowingStateLoss()
        }
    }

    fun prev() {
        // Going back cancels any running loading overlay and re-enables next, so a step left while
        // busy can't stay locked.
        stopLoadingAnimation()

        //Enable next button again
        nextEnabled=true

        // Does nothing on the first step; callers handle index 0 themselves by closing the
        // activity.
        if (currentIndex - 1 < 0 || fragments.size <= currentIndex - 1)
            return

        currentIndex--

        val fm = supportFragmentManager
        val tr = fm.beginTransaction()

        // Mirrors next(): a backward move onto the credentials step goes one further, e.g. 2 to 1
        // to 0.
        if (credentialsStepDisabled
            && fragments[currentIndex] is AddDeviceCredentialsStep2
        ) currentIndex--

        fragments[currentIndex].let {
            tr.setCustomAnimations(
                animationEndToStart,
                animationEndToStartExit
            )
            tr.replace(R.id.content_block, it)
            tr.commitAllowingStateLoss()
        }
    }

    fun startLoadingAnimation() {
        hideKeyboard(this)
        loading_frame.alpha = 0f
        // The empty listener makes the overlay consume taps, so the step underneath can't be used
        // while loading.
        loading_frame.setOnClickListener { }
        loading_frame.visibility = View.VISIBLE
        // Fades in over 5000 ms; clearing the listener drops any one left from an earlier
        // animation.
        loading_frame.animate()
            .alpha(1.0f)
            .setDuration(5000)
            .setListener(null)

        startLoadingAnimation(loading_image)
    }

    fun stopLoadingAnimation() {
        loading_frame.visibility = View.GONE
        stopLoadingAnimation(loading_image)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // The open dialog is dismissed on rotation, and its dismiss listener then clears
        // currentDialog.
        currentDialog?.dismiss()
    }

    fun askUserForExit() {
        runOnUiThread {

            hideKeyboard(this)

            val dialog = Dialog(this)
            val layout = layoutInflater.inflate(R.layout.yes_no_dialog, null)

            layout.apply {
                findViewById<TextView>(R.id.message)
                    .let { it.setText(R.string.wizards_common_interrupt_request) }

                findViewById<View>(R.id.positive_btn)
                    .let { it.setOnClickListener { finish();dialog.dismiss() } }

                findViewById<View>(R.id.negative_btn)
                    .setOnClickListener { dialog.dismiss() }
            }

            dialog.setOnDismissListener { currentDialog = null }
            dialog.setContentView(layout)
            setDialogWidth(this, dialog)
            currentDialog = dialog
            dialog.show()
        }
    }

    override fun onBackPressed() {
        // At the first step, closeActivity sets any result and finishes, then the default back
        // handling runs as well.
        if (currentIndex == 0) {
            closeActivity()
            super.onBackPressed()
        } else prev()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                if (currentIndex == 0)
                    closeActivity()
                else
                    prev()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    fun closeActivity() {

        // The code depends on the launch mode; both checks run, but onCreate sets at most one of
        // these flags.
        if (isQRMode) {
            setResult(5)
        }
        if (isLANMode) {
            setResult(7)
        }

        hideKeyboard(this)
        finish()
    }

    /**
     * Swiping right acts like back: leave from the first step, otherwise go back one step.
     */
    override fun onSwipedRight() {
        if (currentIndex == 0)
            closeActivity()
        else prev()
    }

    override fun onDestroy() {
        if (Build.VERSION.SDK_INT>Build.VERSION_CODES.Q) {
            // Unregisters this activity so the native SDK no longer calls back into a destroyed
            // activity.
            ZLNetSDKJni.instance().ZLNET_SetHeartBeatCallBack(null, 0)
        }
        super.onDestroy()
    }

    /**
     * Required by the ZLDisConnect interface; disconnect events are ignored here.
     */
    override fun onDisConnectStatus(lLoginID: Int, dvrip: String?, dvrport: Int, userdata: Int) {
        //Не делаем ничего
    }

    /**
     * Heartbeats arrive through the callback registered in onCreate and are ignored.
     */
    override fun onHeartBeat(lLoginID: Int, ip: String?, serial: String?, userdata: Int) {
        //Не делаем ничего
    }
}
