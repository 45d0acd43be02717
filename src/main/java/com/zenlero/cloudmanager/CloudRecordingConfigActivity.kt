/*
 * Runs a step-by-step wizard that configures cloud recording plans for the cameras passed in
 * through the intent. On creation it turns the selected device channels into camera IDs. It then
 * fetches the cameras' current plans and after that their available plans, both on background
 * threads, and shows the first step only when both calls succeed. Each step is a fragment from a
 * fixed list, and currentIndex is the shared cursor that next(), prev() and gotoFailedFragment()
 * move before swapping the fragment in and restyling the bottom button. Any failed request shows
 * an error dialog, and dismissing it closes the activity.
 */
package com.zenlero.cloudmanager

import android.app.Dialog
import android.content.res.Configuration
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.zenlero.cloudapi.CloudApiManager
import com.zenlero.cloudapi.json.CameraCloud
import com.zenlero.cloudapi.json.CurrentRecordingPlan
import com.zenlero.cloudapi.json.GetAvailableRecordingPlansForCamerasRequest
import com.zenlero.cloudapi.json.GetCurrentRecordingPlansForCamerasRequest
import com.zenlero.cloudapi.json.RecordingPlan
import com.zenlero.cloudapi.utils.showCloudError
import com.zenlero.cloudmanager.cloudrecordingfragments.CloudRecordingAbstractFragment
import com.zenlero.cloudmanager.cloudrecordingfragments.CloudRecordingFragment
import com.zenlero.cloudmanager.cloudrecordingfragments.SubscriptionChangeListFragment
import com.zenlero.cloudmanager.cloudrecordingfragments.SubscriptionErrorFragment
import com.zenlero.cloudmanager.cloudrecordingfragments.SubscriptionSuccessFragment
import com.zenlero.cloudmanager.cloudrecordingfragments.SubscriptionUpdateFragment
import com.zenlero.cloudmanager.devicetree.CloudDevChannels
import com.zenlero.cloudmanager.utils.AppSettings
import com.zenlero.cloudmanager.utils.animationEndToStart
import com.zenlero.cloudmanager.utils.animationEndToStartExit
import com.zenlero.cloudmanager.utils.animationStartToEnd
import com.zenlero.cloudmanager.utils.animationStartToEndExit
import com.zenlero.cloudmanager.utils.hideKeyboard
import com.zenlero.cloudmanager.utils.setDialogWidth
import com.zenlero.cloudmanager.utils.startLoadingAnimation
import com.zenlero.cloudmanager.utils.stopLoadingAnimation

import org.jetbrains.anko.doAsync

class CloudRecordingConfigActivity : SwipeRightActivity() {
    private val TAG = CloudRecordingConfigActivity::class.qualifiedName

    /**
     * The wizard steps, in order; currentIndex indexes this list. With five entries the last valid
     * index is 4, and gotoFailedFragment jumps straight to that one.
     */
    protected var fragments: List<CloudRecordingAbstractFragment> = listOf(
        CloudRecordingFragment(),
        SubscriptionChangeListFragment(),
        SubscriptionUpdateFragment(),
        SubscriptionSuccessFragment(),
        SubscriptionErrorFragment())

    var cameraIds = mutableListOf<Long>()
    var devList = mutableListOf<CloudDevChannels>()

    var accountConfig = false

    /**
     * The cursor into fragments; -1 means no step is shown yet. The setter relabels the next
     * button for the last step, but next(), prev() and gotoFailedFragment() then call
     * updateControlsForFragment. On the UI thread runOnUiThread runs at once, so the fragment's
     * own labels replace the setter's.
     */
    var currentIndex: Int = 0
        set(value) {
            field = value

            runOnUiThread {
                if (value == fragments.size - 1) {
                    findViewById<ImageView>(R.id.next_arrow_img).visibility = View.GONE
                    findViewById<TextView>(R.id.next_text).setText(R.string.common_buttons_add)
                } else {
                    findViewById<ImageView>(R.id.next_arrow_img).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.next_text).setText(R.string.common_buttons_wizard_next)
                }
            }
        }

    var currentPlans = arrayListOf<CurrentRecordingPlan>()
    var availablePlans = arrayListOf<RecordingPlan>()

    var selectedPlanID = 0L

    var recordEnabled = true
        set(value) {
            field = value
        }

    /**
     * Only changes how the next button looks (text and arrow colour); the click handler in
     * onCreate checks this flag and ignores taps while it is false.
     */
    var nextEnabled = true
        set(value) {
            field = value
            val color: Int
            if (value) {
                color = ContextCompat.getColor(this, R.color.general_text_color_2)
            }
            else {
                color = ContextCompat.getColor(this, R.color.general_text_color_2_disabled)
            }

            val btnText = findViewById<TextView>(R.id.next_text)
            btnText.setTextColor(color)

            val nextImg = findViewById<ImageView>(R.id.next_arrow_img)
            nextImg.setColorFilter(color)
        }

    /**
     * The exit dialog currently on screen, if any; its dismiss listener sets this back to null.
     */
    protected var currentDialog: Dialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cloud_recording_config)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        val actionbar = supportActionBar
        val activity = this
        actionbar?.setDisplayHomeAsUpEnabled(true)

        // The device list arrives as a JSON string and is decoded with Gson. Each camera ID is the
        // camera at the entry's channel index, cast to CameraCloud. Without this extra cameraIds
        // stays empty, and the plan requests are still sent with an empty list.
        if (intent != null) {
            if (intent.hasExtra("cloud_multiply_selection_result_intent_name")) {
                val serializedDevList = intent.getStringExtra("cloud_multiply_selection_result_intent_name")
                devList = Gson().fromJson(serializedDevList, object: TypeToken<ArrayList<CloudDevChannels>>(){}.type)

                cameraIds = devList.map { (it.dev.cameras.get(it.channel) as CameraCloud).camera_id }.toMutableList()
            }

            // Only the presence of the extra matters; its value is never read.
            if (intent.hasExtra("account_config_flag_intent_name")) {
                accountConfig = true
            }

            if (intent.hasExtra("title_intent_name")) {
                setTitle(intent.getStringExtra("title_intent_name"))
            }
        }

        val manager = AppSettings.getInstance(this)
        // This sets the initial visibility only; updateControlsForFragment later sets it again for
        // each fragment.
        findViewById<CardView>(R.id.bottom_controls).visibility = if (manager.isCorporateUserAccount()) View.GONE else View.VISIBLE

        getCurrentConfig()

        findViewById<ImageButton>(R.id.close_btn).setOnClickListener {activity.askUserForExit()}

        // On the last step the button restarts the wizard. With five fragments, index 4 becomes
        // -1, and next() moves it to 0, the first step. On other steps the current fragment's
        // onNext() decides whether to advance.
        findViewById<LinearLayout>(R.id.next_btn).setOnClickListener {
            if (nextEnabled) {
                if (currentIndex == fragments.size - 1) {
                    currentIndex = -1
                    next()
                }
                else
                if (fragments.get(currentIndex).onNext())
                    next()
            }
        }
    }

    fun next() {
        // Guards both ends. From -1 the next index is 0 and allowed; from the last index, 4 with
        // five fragments, the next would be 5 and the call returns without change.
        if (currentIndex + 1 < 0 || fragments.size <= currentIndex + 1)
            return

        currentIndex++

        val fragmentManager = supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()
        val fragment = fragments[currentIndex]

        updateControlsForFragment(fragment)

        fragmentTransaction.setCustomAnimations(animationStartToEnd, animationStartToEndExit)
        fragmentTransaction.replace(com.zenlero.pro.R.id.content_block, fragment)
        // This commits even after the activity state has been saved, where commit() would throw.
        // It matters because the first step is shown from a network callback.
        fragmentTransaction.commitAllowingStateLoss()
    }

    fun prev() {
        // The overlay is hidden before any check, so a step that refuses to go back still ends up
        // without the loading screen.
        stopLoadingAnimation()

        if (fragments[currentIndex].backDisabled())
            return

        // Going back always re-enables the next button, even when the bounds check below stops the
        // move.
        nextEnabled = true

        if (currentIndex - 1 < 0 || fragments.size <= currentIndex - 1)
            return

        currentIndex--

        val fragmentManager = supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()
        val fragment = fragments[currentIndex]

        updateControlsForFragment(fragment)

        fragmentTransaction.setCustomAnimations(animationEndToStart, animationEndToStartExit)
        fragmentTransaction.replace(com.zenlero.pro.R.id.content_block, fragment)
        fragmentTransaction.commitAllowingStateLoss()
    }

    fun startLoadingAnimation() {
        val activity = this
        runOnUiThread {
            hideKeyboard(activity)

            // The overlay starts transparent and fades in over 5000 ms. The empty click listener
            // makes it clickable, so it takes taps meant for the controls beneath.
            findViewById<FrameLayout>(R.id.loading_frame)!!.alpha = 0f
            findViewById<FrameLayout>(R.id.loading_frame)!!.setOnClickListener({})
            findViewById<FrameLayout>(R.id.loading_frame)!!.visibility = View.VISIBLE
            findViewById<FrameLayout>(R.id.loading_frame)!!.animate()
                .alpha(1f)
                .setDuration(5000)
                .setListener(null)

            val image = findViewById<ImageView>(R.id.loading_image)
            startLoadingAnimation(image)
        }
    }

    /// Stop loading animation
    fun stopLoadingAnimation() {
        runOnUiThread {
            findViewById<FrameLayout>(R.id.loading_frame)!!.visibility = View.GONE
            val image = findViewById<ImageView>(R.id.loading_image)
            stopLoadingAnimation(image)
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // An open exit dialog is dismissed when the configuration changes. Its dismiss listener
        // then clears currentDialog.
        if (currentDialog != null)
            currentDialog!!.dismiss()
    }

    /// Ask user for exit
    fun askUserForExit() {
        val activity = this
        runOnUiThread {
            hideKeyboard(activity)

            val dialog = Dialog(activity)
            val view =
                activity.layoutInflater.inflate(R.layout.yes_no_dialog, null)
            val message = view.findViewById<TextView>(R.id.message)
            message.setText(R.string.wizards_common_interrupt_request)
            // Yes finishes the activity; no only closes the dialog.
            view.findViewById<View>(com.zenlero.pro.R.id.positive_btn)
                .setOnClickListener({
                    activity.finish()
                    dialog.dismiss()
                })
            view.findViewById<View>(R.id.negative_btn)
                .setOnClickListener({
                    dialog.dismiss()
                })
            dialog.setOnDismissListener({ activity.currentDialog = null })
            dialog.setContentView(view)
            setDialogWidth(activity, dialog)
            activity.currentDialog = dialog
            dialog.show()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // On the first step the toolbar's up arrow leaves the wizard; on later steps it goes
            // back one step.
            if (currentIndex == 0)
                closeActivity()
            else
                prev()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        // On the first step back leaves the wizard; on later steps it goes back one step through
        // prev().
        if (currentIndex == 0) {
            closeActivity()
            super.onBackPressed()
        } else {
            prev()
        }
    }

    fun closeActivity() {
        hideKeyboard(this)
        finish()
    }

    override fun onSwipedRight() {
        // Swiping right goes back a step but never closes the wizard from the first step.
        if (currentIndex != 0) {
            prev()
        }
    }

    /**
     * First of two chained requests. The blocking execute() runs inside doAsync, off the UI
     * thread. A failed HTTP status or a null body reports -1, and a nonzero error_code is passed
     * on as it is. Any exception also reports -1.
     */
    fun getCurrentConfig() {
        startLoadingAnimation()
        doAsync {
            try {
                val call = CloudApiManager.getInstance(this@CloudRecordingConfigActivity).zenleroAPI.getCurrentRecordingPlansForCameras(GetCurrentRecordingPlansForCamerasRequest(cameraIds))

                val resp = call.execute()
                if (resp.isSuccessful) {
                    val body = resp.body()

                    if (body != null && body.error_code == 0) {
                        // This is stored from the background thread before the second request
                        // starts, so the steps can read it once they are shown.
                        currentPlans = body.recording_plans

                        getAvailableConfig()
                    }
                    else
                        showError(body?.error_code ?: -1)
                }
                else
                    showError(-1)
            }
            catch (e : Exception) {
                showError(-1)
                Log.e(TAG, e.toString())
            }
        }
    }

    /**
     * Second request in the chain; only its success leads to initFragments, which runs on the UI
     * thread because it touches views and fragments.
     */
    fun getAvailableConfig() {
        startLoadingAnimation()
        doAsync {
            try {
                val call = CloudApiManager.getInstance(this@CloudRecordingConfigActivity).zenleroAPI.getAvailableRecordingPlansForCameras(GetAvailableRecordingPlansForCamerasRequest(cameraIds))

                val resp = call.execute()
                if (resp.isSuccessful) {
                    val body = resp.body()

                    if (body != null && body.error_code == 0) {
                        availablePlans = body.recording_plans

                        runOnUiThread {
                            initFragments()
                        }
                    }
                    else
                        showError(body?.error_code ?: -1)
                }
                else
                    showError(-1)
            }
            catch (e : Exception) {
                showError(-1)
                Log.e(TAG, e.toString())
            }
        }
    }

    fun initFragments()
    {
        // Setting the cursor to -1 lets next() move to index 0 and show the first step; the
        // loading overlay is then removed.
        currentIndex = -1

        next()
        stopLoadingAnimation()
    }

    fun showError(code : Int)
    {
        runOnUiThread {
            stopLoadingAnimation()
            // Dismissing the error dialog, by any means, finishes the activity, so a failed load
            // never leaves an empty wizard open.
            val dialog = showCloudError(this, code)
            dialog.setOnDismissListener { finish() }
        }
    }

    fun updateControlsForFragment(fragment: CloudRecordingAbstractFragment) {
        // Accept takes priority over retry: a fragment that asks for both gets the apply label.
        // Both hide the arrow; any other fragment gets the arrow and the next label.
        if (fragment.showAcceptButton()) {
            findViewById<ImageView>(R.id.next_arrow_img).visibility = View.GONE
            findViewById<TextView>(R.id.next_text).setText(R.string.common_buttons_apply)
        }
        else if (fragment.showRetryButton()) {
            findViewById<ImageView>(R.id.next_arrow_img).visibility = View.GONE
            findViewById<TextView>(R.id.next_text).setText(R.string.common_buttons_retry)
        }
        else {
            findViewById<ImageView>(R.id.next_arrow_img).visibility = View.VISIBLE
            findViewById<TextView>(R.id.next_text).setText(R.string.common_buttons_wizard_next)
        }

        title = fragment.getTitle(this)
        findViewById<CardView>(R.id.bottom_controls).visibility = if (fragment.showBottomControl(this)) View.VISIBLE else View.GONE
    }

    fun gotoFailedFragment()
    {
        // Jumps to the last fragment whatever the current step is, and uses the forward animation.
        currentIndex = fragments.size - 1
        val fragmentManager = supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()
        val fragment = fragments[currentIndex]

        updateControlsForFragment(fragment)

        fragmentTransaction.setCustomAnimations(animationStartToEnd, animationStartToEndExit)
        fragmentTransaction.replace(com.zenlero.pro.R.id.content_block, fragment)
        fragmentTransaction.commitAllowingStateLoss()
    }
}
