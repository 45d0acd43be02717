/*
 * Runs a step-by-step wizard for adding a sub-device under a Tuya master device, swapping
 * fragments in one content container. onCreate reads the device from the intent, builds the step
 * list (electricity warning, info, progress) and wires the progress step's callbacks. Success
 * shows a final fragment, and failure shows an error fragment and turns the next button into a
 * retry button. The shared currentIndex and isRetry drive next(): a normal press advances one
 * step, a press on the last step closes the screen, and a retry press restarts from the first
 * step. Back, the up button and a right swipe all open an exit-confirmation dialog, which is
 * tracked in currentDialog so it can be dismissed on a configuration change.
 */
package com.zenlero.cloudmanager

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Dialog
import android.content.res.Configuration
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar

import com.zenlero.cloudapi.utils.showCloudError
import com.zenlero.cloudmanager.addsubdevicefragments.AddSubDeviceAbstractFragment
import com.zenlero.cloudmanager.addsubdevicefragments.AddSubDeviceElectricityWarning
import com.zenlero.cloudmanager.addsubdevicefragments.AddSubDeviceErrorFragment
import com.zenlero.cloudmanager.addsubdevicefragments.AddSubDeviceFinalFragment
import com.zenlero.cloudmanager.addsubdevicefragments.AddSubDeviceInfoFragment
import com.zenlero.cloudmanager.addsubdevicefragments.AddSubDeviceProgressFragment
import com.zenlero.cloudmanager.devicetree.DeviceItem
import com.zenlero.cloudmanager.devicetree.TuyaDeviceItem
import com.zenlero.cloudmanager.utils.animationStartToEnd
import com.zenlero.cloudmanager.utils.animationStartToEndExit
import com.zenlero.cloudmanager.utils.hideKeyboard
import com.zenlero.cloudmanager.utils.setDialogWidth

class AddSubDeviceActivity : SwipeRightActivity()
{
    private lateinit var currentDev: DeviceItem
    /**
     * This list is replaced in onCreate before any fragment is shown, so navigation only ever uses
     * the three-step list built there.
     */
    private var fragments = arrayListOf<AddSubDeviceAbstractFragment>(AddSubDeviceInfoFragment(), AddSubDeviceProgressFragment())
    private var currentDialog: Dialog? = null
    /**
     * Position in fragments of the step on screen. It is -1 only for a moment during a retry,
     * before nextFragment() raises it to 0.
     */
    private var currentIndex = 0
    private var isRetry = false
    /**
     * Keeps isRetry and the next button's label and arrow in step; next() reads isRetry to decide
     * whether to restart the wizard.
     */
    private fun setRetry(newVal: Boolean)
    {
        isRetry = newVal
        if (isRetry)
        {
            findViewById<TextView>(R.id.next_text).text =  getString(R.string.common_buttons_retry)
            findViewById<ImageView>(R.id.next_arrow_img).visibility = View.GONE
        }
        else
        {
            findViewById<TextView>(R.id.next_text).text =  getString(R.string.common_buttons_wizard_next)
            findViewById<ImageView>(R.id.next_arrow_img).visibility = View.VISIBLE
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_sub_device)
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        if (intent != null)
        {
            // currentDev must be set here, because the next line reads it and casts it to
            // TuyaDeviceItem, so the extra must carry a TuyaDeviceItem.
            currentDev = intent.getSerializableExtra("curent_device_intent_name") as DeviceItem
        }
        val progressFrag = AddSubDeviceProgressFragment()
        progressFrag.tuyaMasterDeviceID = (currentDev as TuyaDeviceItem).tuyaId
        progressFrag.onDone = { id ->
            setFinal(id)
            showBottomCardView(false)
        }
        // Showing the bottom card on failure makes the retry button reachable again after onInit
        // hid it.
        progressFrag.onFail = {
            error ->
            setError(error)
            showBottomCardView(true)
        }
        // Hides the bottom controls while progress runs, so the next button cannot be pressed
        // mid-operation.
        progressFrag.onInit = {
            showBottomCardView(false)
        }
        // Step order is warning (0), info (1), progress (2); a retry reuses these same instances.
        fragments = arrayListOf(AddSubDeviceElectricityWarning(), AddSubDeviceInfoFragment(), progressFrag)
        findViewById<LinearLayout>(R.id.next_btn).setOnClickListener{
            next()
        }
        val fm = supportFragmentManager
        val transaction = fm.beginTransaction()
        // currentIndex is 0 here, so the warning step is shown first, without the transition
        // animation.
        transaction.replace(com.zenlero.pro.R.id.content_block, fragments[currentIndex])
        transaction.commitAllowingStateLoss()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        currentDialog?.dismiss()
    }

    /**
     * Example with three steps: presses move the index 0 to 1 to 2, and a press at index 2 matches
     * size 3 and finishes. In retry mode the index is set to -1 and nextFragment() brings it to 0,
     * so the wizard restarts at the warning step.
     */
    fun next()
    {
        if (isRetry)
        {
            setRetry(false)
            currentIndex = -1// nextFragment() moves this to the first fragment
            nextFragment()
        }
        else if (fragments.size == currentIndex+1)//last
        {
            hideKeyboard()
            finish()
        }
        else
        {
            if (currentIndex + 1 >= 0 && fragments.size > currentIndex + 1) {
                nextFragment()
            }
        }
    }

    /**
     * Increments before indexing, so the caller must ensure currentIndex + 1 is a valid index into
     * fragments.
     */
    fun nextFragment()
    {
        currentIndex++
        val manager = supportFragmentManager
        val next = fragments[currentIndex]
        val transaction = manager.beginTransaction()
        transaction.setCustomAnimations(animationStartToEnd, animationStartToEndExit)
        transaction.replace(com.zenlero.pro.R.id.content_block, next)
        transaction.commitAllowingStateLoss()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        return when (item.itemId) {
            android.R.id.home -> {
                askUserForExit()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    fun askUserForExit()
    {
        // Posted to the UI thread so it can be called from any thread.
        runOnUiThread {
            hideKeyboard()
            val dialog = Dialog(this)
            val view = layoutInflater.inflate(R.layout.yes_no_dialog, null)
            view.findViewById<TextView>(R.id.message).setText(R.string.wizards_common_interrupt_request)
            view.findViewById<View>(com.zenlero.pro.R.id.positive_btn).setOnClickListener {
                finish()
                dialog.dismiss()
            }
            view.findViewById<View>(R.id.negative_btn).setOnClickListener {
                dialog.dismiss()
            }
            // Clearing the reference on every dismissal keeps onConfigurationChanged from
            // dismissing a dialog that is already closed.
            dialog.setOnDismissListener {
                currentDialog = null
            }
            dialog.setContentView(view)
            setDialogWidth(this, dialog)
            currentDialog = dialog
            dialog.show()
        }
    }

    override fun onBackPressed() {
        askUserForExit()
    }

    fun closeActivity()
    {
        hideKeyboard()
        finish()
    }
    /**
     * The error fragment is not in fragments and currentIndex is left unchanged; setRetry(true)
     * makes the next press restart from step 0 instead of advancing.
     */
    fun setError(error: Int)
    {
        runOnUiThread {
            val manager = supportFragmentManager
            val transaction = manager.beginTransaction()
            transaction.setCustomAnimations(animationStartToEnd, animationStartToEndExit)
            val frag = AddSubDeviceErrorFragment()
            // The caller passes this value straight through; it is not checked here.
            frag.errorTextID = error
            transaction.replace(com.zenlero.pro.R.id.content_block, frag)
            transaction.commitAllowingStateLoss()
            setRetry(true)
        }
    }

    /**
     * Only the button's look is changed to retry; isRetry stays false and currentIndex still
     * points at the last step, so a next() press here would finish the activity.
     */
    fun setFinal(devId: String)
    {
        runOnUiThread {
            val manager = supportFragmentManager
            val transaction = manager.beginTransaction()
            transaction.setCustomAnimations(animationStartToEnd, animationStartToEndExit)
            val frag = AddSubDeviceFinalFragment()
            frag.devId = devId
            frag.onFail = {
                showCloudError(this, -1)
            }
            // Result code 1 is set before finishing, so a caller waiting for a result can tell
            // that a device was added.
            frag.onDone = {
                setResult(1)
                finish()
            }
            transaction.replace(com.zenlero.pro.R.id.content_block, frag)
            transaction.commitAllowingStateLoss()
            findViewById<TextView>(R.id.next_text).text =  getString(R.string.common_buttons_retry)
            findViewById<ImageView>(R.id.next_arrow_img).visibility = View.GONE
        }
    }

    /**
     * Checking the current visibility first prevents the same show or hide animation from running
     * twice. Hiding slides the card down by its own height and sets it to GONE only when the
     * animation ends. Showing makes the card visible and slides it back to offset 0.
     */
    fun showBottomCardView(show: Boolean)
    {
        if (show && findViewById<androidx.cardview.widget.CardView>(R.id.bottom_controls).visibility != View.VISIBLE)
        {
            val card = findViewById<androidx.cardview.widget.CardView>(R.id.bottom_controls)
            findViewById<androidx.cardview.widget.CardView>(R.id.bottom_controls).visibility = View.VISIBLE
            card.animate().translationY(0f)
                .setDuration(500)
                .setListener(null)
        }
        else if (!show && findViewById<androidx.cardview.widget.CardView>(R.id.bottom_controls).visibility != View.GONE)
        {
            val card = findViewById<androidx.cardview.widget.CardView>(R.id.bottom_controls)
            card.animate().translationY(card.height.toFloat())
                .setDuration(500)
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        findViewById<androidx.cardview.widget.CardView>(R.id.bottom_controls).visibility = View.GONE
                    }
                })
        }
    }
    private val TAG =  AddSubDeviceActivity::class.qualifiedName
    override fun onSwipedRight() {
        askUserForExit()
    }

    fun startLoadingAnimation()
    {
        hideKeyboard()
        findViewById<FrameLayout>(R.id.loading_frame).alpha = 0f
        // The empty click listener consumes taps, so views under the loading overlay cannot be
        // pressed while it is shown.
        findViewById<FrameLayout>(R.id.loading_frame).setOnClickListener {  }
        findViewById<FrameLayout>(R.id.loading_frame).visibility = View.VISIBLE
        // The overlay starts at alpha 0 and fades in over 5000 ms.
        findViewById<FrameLayout>(R.id.loading_frame).animate().alpha(1f)
            .setDuration(5000)
            .setListener(null)
        val loadingView = findViewById<ImageView>(R.id.loading_image)
        com.zenlero.cloudmanager.utils.startLoadingAnimation(loadingView)
    }

    /**
     * Hides the overlay at once, with no fade-out, and stops the image animation started by
     * startLoadingAnimation().
     */
    fun stopLoadingAnimation()
    {
        findViewById<FrameLayout>(R.id.loading_frame).visibility = View.GONE
        val loadingView = findViewById<ImageView>(R.id.loading_image)
        com.zenlero.cloudmanager.utils.stopLoadingAnimation(loadingView)
    }
}
