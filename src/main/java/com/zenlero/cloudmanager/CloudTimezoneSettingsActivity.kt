/*
 * Shows and changes a device's timezone through the cloud API, switching one content area between
 * a current-value fragment and a searchable list of timezone names. onCreate reads the device hwid
 * and title from the intent, shows the loading overlay and starts a background fetch whose result
 * fills getTimeZoneForDeviceResponse and opens the value fragment. setListFragment and
 * setTimezoneFragment swap fragments and keep firstFragment in step, which back, home, swipe and
 * the close button read. setTimezoneSettings sends a chosen name in the background, and every UI
 * change from those threads goes through runOnUiThread.
 */
package com.zenlero.cloudmanager

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import com.zenlero.cloudapi.CloudApiManager
import com.zenlero.cloudapi.json.DeviceHwidRequest
import com.zenlero.cloudapi.json.GetTimeZoneForDeviceResponse
import com.zenlero.cloudapi.json.SetTimeZoneForDeviceRequest
import com.zenlero.cloudapi.utils.CloudError
import com.zenlero.cloudapi.utils.showCloudError
import com.zenlero.cloudmanager.cloudtimezonefragments.CloudTimezoneFragment
import com.zenlero.cloudmanager.cloudtimezonefragments.CloudTimezoneListFragment
import com.zenlero.cloudmanager.utils.hideKeyboard

import kotlinx.android.synthetic.main.activity_cloud_timezone_settings.*

import org.jetbrains.anko.doAsync

class CloudTimezoneSettingsActivity : SwipeRightActivity() {

    private val TAG = CloudTimezoneSettingsActivity::class.qualifiedName

    /**
     * Stays 0 when the intent lacks the extra, and 0 is then sent in both requests.
     */
    var deviceHwid: Long = 0
    /**
     * Stays null until the fetch returns; its timezones fill the list and its device_tzname
     * decides whether setTimezoneSettings sends anything.
     */
    var getTimeZoneForDeviceResponse: GetTimeZoneForDeviceResponse? = null
    /**
     * True while the value fragment is shown, so back, home and swipe close the activity; false
     * while the list is shown, so they return to the value fragment.
     */
    var firstFragment: Boolean = true

    /**
     * The code casts by index, so index 0 must stay the value fragment and index 1 the list; both
     * instances are reused on every switch.
     */
    val fragments = arrayListOf<Fragment>(CloudTimezoneFragment(), CloudTimezoneListFragment())


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cloud_timezone_settings)

        setSupportActionBar(toolbar)

        if (supportActionBar != null) {
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }

        // Passes no selection, so the value fragment keeps its previous currentValue.
        close_btn.setOnClickListener { this.setTimezoneFragment() }

        if (intent != null) {
            if (intent.hasExtra("cloud_device_hwid_intent_name")) {
                deviceHwid = intent.getLongExtra("cloud_device_hwid_intent_name", 0)
            }

            if (intent.hasExtra("title_intent_name")) {
                title = intent.getStringExtra("title_intent_name")
            }
        }

        filter_search.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int,
                                           after: Int) {
            }

            // Runs on each edit, and a null text filters with an empty string.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                (fragments[1] as CloudTimezoneListFragment).filterList(s?.toString() ?: "")
            }
        })

        // Every branch of getTimezoneSettings, including the exception handler, hides this overlay
        // again.
        startLoadingAnimation()
        getTimezoneSettings()
    }

    fun startLoadingAnimation() {
        runOnUiThread {
            hideKeyboard(this)
            loading_frame.alpha = 0f
            // An empty listener makes the overlay take taps, so the views under it get no clicks
            // while loading.
            loading_frame.setOnClickListener {}
            loading_frame.visibility = FrameLayout.VISIBLE
            loading_frame.animate()
                    .alpha(1f)
                    .setDuration(5_000)
                    .setListener(null)
            val loadingImage = findViewById<ImageView>(R.id.loading_image)
            com.zenlero.cloudmanager.utils.startLoadingAnimation(loadingImage)
        }
    }

    fun stopLoadingAnimation() {
        runOnUiThread {
            loading_frame.visibility = FrameLayout.GONE
            val loadingImage = findViewById<ImageView>(R.id.loading_image)
            com.zenlero.cloudmanager.utils.stopLoadingAnimation(loadingImage)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // On the list fragment the home button does nothing, yet the event still counts as
                // handled.
                if (firstFragment) {
                    closeActivity()
                }
                return true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onBackPressed() {
        if (firstFragment) {
            closeActivity()
        } else {
            setTimezoneFragment()
        }
    }

    fun closeActivity() {
        hideKeyboard(this)
        finish()
    }

    override fun onSwipedRight() {
        if (firstFragment) {
            closeActivity()
        } else {
            setTimezoneFragment()
        }
    }

    fun setListFragment(currentValue: String) {
        firstFragment = false
        close_btn.visibility = View.VISIBLE
        // Clearing the field fires onTextChanged, so the list is filtered with an empty string
        // before setList runs.
        filter_search.setText("")
        filter_search.visibility = View.VISIBLE
        toolbar.setNavigationIcon(R.drawable.ic_search_white_24dp)
        title = ""

        val f = fragments[1] as CloudTimezoneListFragment
        // Names are sorted before display, so ["UTC", "Europe/Berlin"] shows as Europe/Berlin then
        // UTC; with no response or no timezones the list is empty.
        val list = getTimeZoneForDeviceResponse?.timezones?.map { it.tzname }?.sorted()
                ?: arrayListOf()

        f.setList(list, currentValue)
        val fm: FragmentManager = supportFragmentManager
        val fragTransaction = fm.beginTransaction()
        fragTransaction.replace(com.zenlero.pro.R.id.content_block, fragments[1])
        // Allowing state loss lets the switch happen even after the activity state is saved, at
        // the cost of the switch not being restored.
        fragTransaction.commitAllowingStateLoss()
    }

    fun setTimezoneFragment(selectedValue: String? = null) {
        firstFragment = true
        close_btn.visibility = View.GONE
        filter_search.visibility = View.GONE
        toolbar.setNavigationIcon(R.drawable.toolbar_back_icon)
        title = getString(R.string.devices_settings_timezone)

        val f = fragments[0] as CloudTimezoneFragment
        // A null selection leaves the fragment's currentValue as it was.
        selectedValue?.let { f.currentValue = it }

        val fm: FragmentManager = supportFragmentManager
        val fragTransaction = fm.beginTransaction()
        fragTransaction.replace(com.zenlero.pro.R.id.content_block, f)
        fragTransaction.commitAllowingStateLoss()
    }


    private fun getTimezoneSettings() {
        // Any exception, such as a network failure, skips the response checks and shows error -1.
        doAsync(exceptionHandler = { _: Throwable ->
            runOnUiThread {
                stopLoadingAnimation()
                showCloudError(this@CloudTimezoneSettingsActivity, -1)
            }
        }) {
            val response = CloudApiManager.getInstance(this@CloudTimezoneSettingsActivity)
                    .zenleroAPI
                    .getTimeZoneForDevice(DeviceHwidRequest(deviceHwid))
                    .execute()
            if (response.isSuccessful) {
                // Stored even when the body is null, which also clears any earlier response.
                getTimeZoneForDeviceResponse = response.body()

                if (getTimeZoneForDeviceResponse != null) {
                    // A missing response or error code maps to -1 before the lookup.
                    val error = CloudError.getByValue(getTimeZoneForDeviceResponse?.error_code
                            ?: -1)
                    if (error == CloudError.SUCCESS) {

                        runOnUiThread {
                            stopLoadingAnimation()
                            setTimezoneFragment(getTimeZoneForDeviceResponse?.device_tzname)
                        }

                    } else {
                        runOnUiThread {
                            stopLoadingAnimation()
                            showCloudError(this@CloudTimezoneSettingsActivity,
                                    getTimeZoneForDeviceResponse?.error_code ?: -1)
                        }
                    }
                } else {
                    runOnUiThread {
                        stopLoadingAnimation()
                        showCloudError(this@CloudTimezoneSettingsActivity, -1)
                    }
                }
            } else {

                runOnUiThread {
                    stopLoadingAnimation()
                    showCloudError(this@CloudTimezoneSettingsActivity, -1)
                }
            }
        }
    }

    fun setTimezoneSettings(tzname: String) {
        // Choosing the name already on record sends nothing and shows no overlay; while no
        // response has loaded, any non-null name is sent.
        if (tzname != getTimeZoneForDeviceResponse?.device_tzname) {
            startLoadingAnimation()
            doAsync(exceptionHandler = { _: Throwable ->
                runOnUiThread {
                    stopLoadingAnimation()
                    // Result 23 is set on every outcome, failures included, so the caller sees it
                    // whenever a change was tried.
                    setResult(23)
                    showCloudError(this@CloudTimezoneSettingsActivity, -1)
                }
            }) {
                val response = CloudApiManager.getInstance(this@CloudTimezoneSettingsActivity)
                        .zenleroAPI
                        .setTimeZoneForDevice(SetTimeZoneForDeviceRequest(deviceHwid, tzname))
                        .execute()
                if (response.isSuccessful) {
                    val setTimeZoneForDeviceResponse = response.body()
                    if (setTimeZoneForDeviceResponse != null) {
                        val error = CloudError.getByValue(setTimeZoneForDeviceResponse.error_code)

                        if (error == CloudError.SUCCESS) {
                            runOnUiThread {
                                stopLoadingAnimation()
                                // Updating the local copy means picking the same name again
                                // afterwards sends no second request.
                                getTimeZoneForDeviceResponse?.device_tzname = tzname
                                setResult(23)
                            }
                        } else {
                            runOnUiThread {
                                stopLoadingAnimation()
                                setResult(23)
                                showCloudError(this@CloudTimezoneSettingsActivity, setTimeZoneForDeviceResponse.error_code)
                            }
                        }
                    } else {
                        runOnUiThread {
                            stopLoadingAnimation()
                            setResult(23)
                            showCloudError(this@CloudTimezoneSettingsActivity, -1)
                        }
                    }
                } else {
                    runOnUiThread {
                        stopLoadingAnimation()
                        setResult(23)
                        showCloudError(this@CloudTimezoneSettingsActivity, -1)
                    }
                }
            }
        }
    }

}
