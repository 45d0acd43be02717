/*
 * Runs a five-step wizard for cloud streaming plans for the camera channels passed in the intent
 * as JSON. On create it decodes the selection into devList and cameraIds. It then fetches the
 * current plans and the available plans one after the other on background threads. The first
 * fragment appears only after both requests succeed. currentIndex picks the fragment shown in
 * content_block: next and prev swap it with animations, and updateControlsForFragment relabels the
 * bottom button. Any request failure shows a cloud error dialog, and closing that dialog finishes
 * the activity.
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
import com.zenlero.cloudapi.json.CurrentStreamingPlan
import com.zenlero.cloudapi.json.GetAvailableStreamingPlansForCamerasRequest
import com.zenlero.cloudapi.json.GetCurrentStreamingPlansForCamerasRequest
import com.zenlero.cloudapi.json.StreamingPlan
import com.zenlero.cloudapi.utils.showCloudError
import com.zenlero.cloudmanager.cloudstreamingfragments.CloudStreamingAbstractFragment
import com.zenlero.cloudmanager.cloudstreamingfragments.CloudStreamingFragment
import com.zenlero.cloudmanager.cloudstreamingfragments.SubscriptionChangeListFragment
import com.zenlero.cloudmanager.cloudstreamingfragments.SubscriptionErrorFragment
import com.zenlero.cloudmanager.cloudstreamingfragments.SubscriptionSuccessFragment
import com.zenlero.cloudmanager.cloudstreamingfragments.SubscriptionUpdateFragment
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

class CloudStreamingConfigActivity : SwipeRightActivity() {
    private val TAG                       = CloudStreamingConfigActivity::class.qualifiedName
    /**
     * Order matters: the last entry is the one gotoFailedFragment jumps to, and pressing next on
     * it wraps back to index 0.
     */
    protected var fragments: List<CloudStreamingAbstractFragment> = listOf(CloudStreamingFragment(),
                                                                           SubscriptionChangeListFragment(),
                                                                           SubscriptionUpdateFragment(),
                                                                           SubscriptionSuccessFragment(),
                                                                           SubscriptionErrorFragment()
                                                                          )
    /**
     * Holds the open exit dialog so a configuration change can dismiss it; the dialog's dismiss
     * listener sets it back to null.
     */
    protected var currentDialog      : Dialog? = null
    /**
     * Derived from devList in onCreate and sent with both plan requests. It stays empty if the
     * selection extra is missing.
     */
    var cameraIds                  : List<Long> = ArrayList()
    var devList                    : List<CloudDevChannels> = ArrayList()
    /**
     * Filled by getCurrentConfig before getAvailableConfig runs, so it is set whenever
     * availablePlans is set.
     */
    var currentPlans               : ArrayList<CurrentStreamingPlan> = ArrayList()
    var availablePlans             : ArrayList<StreamingPlan> = ArrayList()
    var selectedPlanID             : Long = 0
    var recordEnabled              = true
    var accountConfig              = false
    /**
     * The setter changes the next label on the UI thread. With five fragments, only value 4 hides
     * the arrow and shows the add label. runOnUiThread runs its block at once on the UI thread, so
     * in next, prev and gotoFailedFragment these labels are then replaced by
     * updateControlsForFragment.
     */
    var currentIndex               : Int = 0
        set(value) {
            field = value
            runOnUiThread {
                if (value == fragments.size - 1) {
                    findViewById<ImageView>(R.id.next_arrow_img).visibility = View.GONE
                    findViewById<TextView>(R.id.next_text).text = getString(R.string.common_buttons_add)
                } else {
                    findViewById<ImageView>(R.id.next_arrow_img).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.next_text).text = getString(R.string.common_buttons_wizard_next)
                }
            }
        }
    /**
     * The setter touches views directly without switching threads, so it must be set on the UI
     * thread. The next button ignores clicks while this is false.
     */
    var nextEnabled                : Boolean = true
        set(value) {
            field = value
            val color = if (value) ContextCompat.getColor(this,
                                                          R.color.general_text_color_2)
                        else ContextCompat.getColor(this,
                                                    R.color.general_text_color_2_disabled)
            findViewById<TextView>(R.id.next_text).setTextColor(color)
            findViewById<ImageView>(R.id.next_arrow_img).setColorFilter(color)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cloud_streaming_config)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        if (intent != null) {
            if (intent.hasExtra("cloud_multiply_selection_result_intent_name")) {
                val selectionJson = intent.getStringExtra("cloud_multiply_selection_result_intent_name")
                // Each entry's channel indexes into its device's cameras, and that camera is cast
                // to CameraCloud; the cast throws if the camera is of another type.
                devList = Gson().fromJson(selectionJson, object : TypeToken<ArrayList<CloudDevChannels>>() {}.type)
                cameraIds = devList.map { (it.dev.cameras[it.channel] as CameraCloud).camera_id }
            }
            // Only the presence of the extra counts, not its value.
            accountConfig = intent.hasExtra("account_config_flag_intent_name")
            if (intent.hasExtra("title_intent_name")) {
                title = intent.getStringExtra("title_intent_name")
            }
        }
        val settings = AppSettings.getInstance(this)
        // This is the starting state; updateControlsForFragment later sets visibility from each
        // fragment's showBottomControl.
        findViewById<CardView>(R.id.bottom_controls).visibility = if (settings.isCorporateUserAccount()) View.GONE else View.VISIBLE
        // Starts the request chain. The first fragment is shown only when both requests succeed.
        getCurrentConfig()
        findViewById<ImageButton>(R.id.close_btn).setOnClickListener { askUserForExit() }
        findViewById<LinearLayout>(R.id.next_btn).setOnClickListener {
            if (nextEnabled) {
                // On the last step, setting -1 makes next() land on index 0, restarting the
                // wizard. Otherwise the current fragment's onNext must return true to advance.
                if (currentIndex == fragments.size - 1) {
                    currentIndex = -1
                    next()
                } else {
                    if (fragments[currentIndex].onNext())
                        next()
                }
            }
        }
    }

    /**
     * Moves one step forward. The second guard stops at the end: with five fragments, from index 4
     * the check 5 <= 5 returns. commitAllowingStateLoss lets the commit go through even after the
     * activity state is saved.
     */
    fun next() {
        if (currentIndex + 1 < 0) return
        if (fragments.size <= currentIndex + 1) return
        currentIndex++
        val transaction = supportFragmentManager.beginTransaction()
        val currentFragment = fragments[currentIndex]
        updateControlsForFragment(currentFragment)
        transaction.setCustomAnimations(animationStartToEnd,
                                        animationStartToEndExit)
        transaction.replace(com.zenlero.pro.R.id.content_block,
                            currentFragment)
        transaction.commitAllowingStateLoss()
    }

    /**
     * Hides the loading overlay first, even if the fragment then refuses going back. nextEnabled
     * is reset to true before the index 0 check, so it is re-enabled even when no step is taken.
     */
    fun prev() {
        stopLoadingAnimation()
        if (fragments[currentIndex].backDisabled())
            return
        nextEnabled = true
        if (currentIndex - 1 < 0) return
        if (fragments.size <= currentIndex - 1) return
        currentIndex--
        val transaction = supportFragmentManager.beginTransaction()
        val currentFragment = fragments[currentIndex]
        updateControlsForFragment(currentFragment)
        transaction.setCustomAnimations(animationEndToStart,
                                        animationEndToStartExit)
        transaction.replace(com.zenlero.pro.R.id.content_block,
                            currentFragment)
        transaction.commitAllowingStateLoss()
    }

    /**
     * Can be called from background threads, so all view work is posted to the UI thread. The
     * overlay fades in over five seconds, and its empty click listener stops touches from reaching
     * the views below. The inner call with a view argument goes to the imported utility, since
     * this member takes no arguments.
     */
    fun startLoadingAnimation() {
        runOnUiThread {
            hideKeyboard(this)
            with(findViewById<FrameLayout>(R.id.loading_frame)) {
                alpha = 0f
                // swallow touches while loading
                setOnClickListener {  }
                visibility = View.VISIBLE
                animate()
                        .alpha(1f)
                        .setDuration(5000L)
                        .setListener(null)
            }
            val view = findViewById<ImageView>(R.id.loading_image)
            startLoadingAnimation(view)
        }
    }

    /**
     * Hides the overlay at once, with no fade-out.
     */
    fun stopLoadingAnimation() {
        runOnUiThread {
            findViewById<FrameLayout>(R.id.loading_frame).visibility = View.GONE
            val view = findViewById<ImageView>(R.id.loading_image)
            stopLoadingAnimation(view)
        }
    }

    /**
     * Dismissing triggers the dismiss listener, which clears currentDialog.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (currentDialog != null)
            currentDialog?.dismiss()
    }

    /**
     * Asks before leaving. Confirming finishes the activity; declining only closes the dialog.
     */
    fun askUserForExit() {
        runOnUiThread {
            hideKeyboard(this)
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
            dialog.setOnDismissListener { currentDialog = null }
            dialog.setContentView(view)
            setDialogWidth(this, dialog)
            currentDialog = dialog
            dialog.show()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar up arrow leaves the activity on the first step and goes back one step
        // otherwise.
        if (item.itemId == android.R.id.home) {
            if (currentIndex == 0)
                closeActivity()
            else
                prev()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        // On the first step, finish is called and then the default back handling also runs.
        if (currentIndex == 0) {
            closeActivity()
            super.onBackPressed()
        } else
            prev()
    }

    fun closeActivity() {
        hideKeyboard(this)
        finish()
    }

    /**
     * A right swipe goes back one step, except on the first step, where it does nothing.
     */
    override fun onSwipedRight() {
        if (currentIndex != 0) {
            prev()
        }
    }

    /**
     * First of two chained requests; execute() blocks the doAsync thread. A failed HTTP status or
     * an empty body is reported as -1. A nonzero error_code from the server is passed through as
     * is. Any exception is reported as -1 and logged. On success it calls getAvailableConfig from
     * the background thread.
     */
    fun getCurrentConfig() {
        startLoadingAnimation()
        doAsync {
            try {
                val apiService = CloudApiManager.getInstance(this@CloudStreamingConfigActivity).zenleroAPI
                val request = GetCurrentStreamingPlansForCamerasRequest(cameraIds)
                val response = apiService.getCurrentStreamingPlansForCameras(request).execute()
                if (response.isSuccessful) {
                    val resp = response.body()
                    if (resp != null && resp.error_code == 0) {
                        currentPlans = resp.streaming_plans
                        getAvailableConfig()
                    }
                    else
                        showError(resp?.error_code ?: -1)
                } else {
                    showError(-1)
                }
            } catch (e: Exception) {
                showError(-1)
                Log.e(TAG, e.toString())
            }
        }
    }

    /**
     * Same error mapping as getCurrentConfig. On success the fragments are set up on the UI
     * thread, because they create a fragment transaction.
     */
    fun getAvailableConfig() {
        startLoadingAnimation()
        doAsync {
            try {
                val apiService = CloudApiManager.getInstance(this@CloudStreamingConfigActivity).zenleroAPI
                val request = GetAvailableStreamingPlansForCamerasRequest(cameraIds)
                val response = apiService.getAvailableStreamingPlansForCameras(request).execute()
                if (response.isSuccessful) {
                    val resp = response.body()
                    if (resp != null && resp.error_code == 0) {
                        availablePlans = resp.streaming_plans
                        runOnUiThread {
                            initFragments()
                        }
                    } else
                        showError(resp?.error_code ?: -1)
                } else {
                    showError(-1)
                }
            } catch (e: Exception) {
                showError(-1)
                Log.e(TAG, e.toString())
            }
        }
    }

    /**
     * Setting -1 lets next() show index 0 with the forward animation; after that the loading
     * overlay is hidden.
     */
    fun initFragments() {
        currentIndex = -1
        next()
        stopLoadingAnimation()
    }

    /**
     * Closing the error dialog finishes the activity, so any failed request ends the wizard.
     */
    fun showError(error: Int) {
        runOnUiThread {
            stopLoadingAnimation()
            showCloudError(this, error).setOnDismissListener {
                finish()
            }
        }
    }

    /**
     * Button label precedence is accept, then retry, then next. Title and bottom bar visibility
     * come from the fragment and override the account check made in onCreate.
     */
    fun updateControlsForFragment(fragment: CloudStreamingAbstractFragment) {
        if (fragment.showAcceptButton()) {
            findViewById<ImageView>(R.id.next_arrow_img).visibility = View.GONE
            findViewById<TextView>(R.id.next_text).text = getString(R.string.common_buttons_apply)
        } else if (fragment.showRetryButton()) {
            findViewById<ImageView>(R.id.next_arrow_img).visibility = View.GONE
            findViewById<TextView>(R.id.next_text).text = getString(R.string.common_buttons_retry)
        } else {
            findViewById<ImageView>(R.id.next_arrow_img).visibility = View.VISIBLE
            findViewById<TextView>(R.id.next_text).text = getString(R.string.common_buttons_wizard_next)
        }

        title = fragment.getTitle(this)
        findViewById<CardView>(R.id.bottom_controls).visibility = if (fragment.showBottomControl(this)) View.VISIBLE else View.GONE
    }

    /**
     * Jumps straight to the last fragment from any step, skipping the fragments' onNext checks.
     * Pressing next there wraps to the first step through the next button's click handler.
     */
    fun gotoFailedFragment() {
        currentIndex = fragments.size - 1
        val transaction = supportFragmentManager.beginTransaction()
        val currentFragment = fragments[currentIndex]
        updateControlsForFragment(currentFragment)
        transaction.setCustomAnimations(animationStartToEnd,
                                        animationStartToEndExit)
        transaction.replace(com.zenlero.pro.R.id.content_block,
                            currentFragment)
        transaction.commitAllowingStateLoss()
    }
}
