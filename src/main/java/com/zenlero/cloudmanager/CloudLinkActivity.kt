/*
 * Shows sharing links for a set of selected cameras and lets the user copy them, share them or
 * regenerate their security code. onCreate decodes the selected device channels from a JSON intent
 * extra into camera ids and reads the stream quality. It then calls getCloudLinkURLS, which shows
 * a loading overlay and sends a blocking request on a background thread.
 * updateCloudLinkSecurityKey follows the same path against a different endpoint. Both end on the
 * UI thread, either in initUrls, which fills the link fields, wires the buttons and hides the
 * overlay, or in showError.
 */
package com.zenlero.cloudmanager

import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.res.Configuration
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.TextView

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.zenlero.cloudapi.CloudApiManager
import com.zenlero.cloudapi.json.CameraCloud
import com.zenlero.cloudapi.json.CloudLinkItem
import com.zenlero.cloudapi.json.GetCloudLinkURLsRequest
import com.zenlero.cloudapi.utils.showCloudError
import com.zenlero.cloudmanager.adapters.ChooseQualityAdapter
import com.zenlero.cloudmanager.devicetree.CloudDevChannels
import com.zenlero.cloudmanager.utils.hideKeyboard
import com.zenlero.cloudmanager.utils.setDialogWidth
import com.zenlero.cloudmanager.utils.startLoadingAnimation
import com.zenlero.cloudmanager.utils.stopLoadingAnimation

import kotlinx.android.synthetic.main.activity_cloud_link.*

import org.jetbrains.anko.doAsync

class CloudLinkActivity : SwipeRightActivity() {
    /**
     * Holds whichever yes/no dialog is showing; each dialog's dismiss listener resets it to null,
     * so it is non-null only while a dialog is open.
     */
    protected var currentDialog: Dialog? = null

    private val TAG = CloudLinkActivity::class.qualifiedName

    /**
     * Built from devList in onCreate and sent with both requests; stays empty if the selection
     * extra is absent.
     */
    var cameraIds: List<Long> = ArrayList()
    var devList: List<CloudDevChannels> = ArrayList()
    /**
     * Defaults to SUB; only HD makes the request's quality flag true.
     */
    var qualityType: ChooseQualityAdapter.QualityType = ChooseQualityAdapter.QualityType.SUB

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_cloud_link)

        setSupportActionBar(toolbar)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        var i = intent
        if (i != null) {
            if (i.hasExtra("cloud_multiply_selection_result_intent_name")) {
                var devicesListJson = i.getStringExtra("cloud_multiply_selection_result_intent_name")
                // The TypeToken keeps the list's element type, which a plain class literal would
                // lose to erasure; the `!!` throws if Gson yields null for the extra.
                devList = Gson().fromJson(devicesListJson, object : TypeToken<ArrayList<CloudDevChannels>>() {}.type)!!
                // Each entry's channel indexes its device's camera list, so channel 2 picks the
                // third camera, whose camera_id is collected.
                cameraIds = devList!!.map {
                    (it.dev.cameras!![it.channel] as CameraCloud).camera_id
                }
            }
            if (i.hasExtra("title_intent_name")) {
                title = i.getStringExtra("title_intent_name")
            }
            if (i.hasExtra("quality_type_intent_name")) {
                qualityType = i.getSerializableExtra("quality_type_intent_name") as ChooseQualityAdapter.QualityType
            }
        }

        // The request runs asynchronously, so the listeners below are set before any result is
        // shown.
        getCloudLinkURLS()

        close_btn.setOnClickListener {
            askUserForExit()
        }

        security_code_update.setOnClickListener {
            askUserForUpdateSecurityCode()
        }

        paid_subscription_button.setOnClickListener {
            // The caller receives result code 34 from this button before the activity closes.
            setResult(34)
            finish()
        }
    }

    fun startLoadingAnimation() {
        runOnUiThread {
            hideKeyboard()
            // The overlay starts transparent and fades to fully opaque over 5000 ms.
            loading_frame.alpha = 0.0f
            // Swallow clicks so views below the loading overlay stay inactive
            loading_frame.setOnClickListener { }
            loading_frame.visibility = View.VISIBLE
            loading_frame.animate()
                    .alpha(1f)
                    .setDuration(5000L)
                    .setListener(null)

            val loadingImage = loading_image
            loadingImage.startLoadingAnimation()
        }
    }

    fun stopLoadingAnimation() {
        runOnUiThread {
            loading_frame.visibility = View.GONE
            loading_image.stopLoadingAnimation()
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // Dismissing here also fires the dialog's dismiss listener, which clears currentDialog.
        currentDialog?.dismiss()
    }

    fun askUserForExit() {
        runOnUiThread {
            hideKeyboard()

            val dialog = Dialog(this)
            var rootView = layoutInflater.inflate(R.layout.yes_no_dialog, null)

            rootView.findViewById<TextView>(R.id.message).setText(R.string.wizards_common_interrupt_request)
            rootView!!.findViewById<View>(R.id.positive_btn).setOnClickListener {
                // The activity is finished before the dialog is dismissed; the dismiss listener
                // still clears currentDialog.
                finish()
                dialog.dismiss()
            }
            rootView!!.findViewById<View>(R.id.negative_btn).setOnClickListener { dialog.dismiss() }
            dialog.setOnDismissListener { currentDialog = null }
            dialog.setContentView(rootView)

            setDialogWidth(this@CloudLinkActivity, dialog)

            currentDialog = dialog
            dialog.show()
        }
    }

    fun askUserForUpdateSecurityCode() {
        runOnUiThread {
            hideKeyboard()

            val dialog = Dialog(this)
            var rootView = layoutInflater.inflate(R.layout.yes_no_dialog, null)

            rootView.findViewById<TextView>(R.id.title).setText(R.string.common_messages_titles_warning)
            rootView.findViewById<TextView>(R.id.message).setText(R.string.devices_settings_subscriptions_cloud_link_security_code_update_warning)
            rootView!!.findViewById<View>(R.id.positive_btn).setOnClickListener {
                // Regeneration uses the same camera ids and quality as the first request, and its
                // result replaces the shown links.
                updateCloudLinkSecurityKey()
                dialog.dismiss()
            }
            rootView!!.findViewById<View>(R.id.negative_btn).setOnClickListener { dialog.dismiss() }
            dialog.setOnDismissListener { currentDialog = null }
            dialog.setContentView(rootView)

            setDialogWidth(this@CloudLinkActivity, dialog)

            currentDialog = dialog
            dialog.show()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // Respond to the action bar's Up/Home button
                closeActivity()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }

    }

    override fun onBackPressed() {
        // closeActivity already calls finish, and the default back handling still runs afterwards.
        closeActivity()
        super.onBackPressed()
    }

    fun closeActivity() {
        hideKeyboard()
        finish()
    }

    override fun onSwipedRight() {
        closeActivity()
    }

    fun getCloudLinkURLS() {
        startLoadingAnimation()
        doAsync {
            try {
                // execute() blocks, which is why it runs inside doAsync; the second argument is
                // true only for HD quality.
                var response = CloudApiManager.getInstance(this@CloudLinkActivity).zenleroAPI.getCloudLinkURLs(GetCloudLinkURLsRequest(cameraIds, qualityType == ChooseQualityAdapter.QualityType.HD)).execute()
                if (response.isSuccessful) {
                    var urlsResponse = response.body()
                    if (urlsResponse != null && urlsResponse.error_code == 0) {
                        // Only the first returned link item is shown, even when several cameras
                        // were selected; a null list throws here and is reported as -1 by the
                        // catch.
                        initUrls(urlsResponse.cloud_links!![0])
                    } else {
                        // Uses the server's error code when a body exists, otherwise -1.
                        showError(urlsResponse?.error_code ?: -1)
                    }
                } else {
                    showError(-1)
                }
            } catch (e: Exception) {
                // Any exception, including network failures, is reported with the generic code -1.
                showError(-1)
                Log.e(TAG, e.toString())
            }
        }
    }

    fun updateCloudLinkSecurityKey() {
        startLoadingAnimation()
        doAsync {
            try {
                // Same request body as getCloudLinkURLS, sent to the security-key update endpoint;
                // the response is handled identically.
                var response = CloudApiManager.getInstance(this@CloudLinkActivity).zenleroAPI.updateCloudLinkSecurityKey(GetCloudLinkURLsRequest(cameraIds, qualityType == ChooseQualityAdapter.QualityType.HD)).execute()
                if (response.isSuccessful) {
                    var getCloudLinkResponse = response.body()
                    if (getCloudLinkResponse != null && getCloudLinkResponse.error_code == 0) {
                        initUrls(getCloudLinkResponse.cloud_links!![0])
                    } else {
                        showError(getCloudLinkResponse?.error_code ?: -1)
                    }
                } else {
                    showError(-1)
                }
            } catch (e: Exception) {
                showError(-1)
                Log.e(TAG, e.toString())
            }
        }
    }

    fun showError(error: Int) {
        runOnUiThread {
            // Because this already runs on the UI thread, the nested runOnUiThread in
            // stopLoadingAnimation executes immediately rather than being queued.
            stopLoadingAnimation()
            showCloudError(this@CloudLinkActivity, error)
        }
    }

    fun initUrls(cloudLinkItem: CloudLinkItem) {
        runOnUiThread {
            direct_link.text = cloudLinkItem.streaming_url_web
            embed_link.text = cloudLinkItem.streaming_url_html
            player_link.text = cloudLinkItem.streaming_url_player
            security_code_text.text = cloudLinkItem.security_code

            // The bottom controls, which hold the paid subscription button, are hidden once the
            // camera already has premium.
            bottom_controls.visibility = if (cloudLinkItem.camera_has_cloud_link_premium) View.GONE else View.VISIBLE

            // The listeners are rebound on every call, replacing earlier ones, and each reads the
            // text view at click time, so they copy the latest links.
            direct_link_copy_button.setOnClickListener {
                val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
                // The clip label is empty; if the service is not a ClipboardManager the safe cast
                // yields null and nothing is copied.
                clipboard?.setPrimaryClip(ClipData.newPlainText("", direct_link.text))
            }

            embed_link_copy_button.setOnClickListener {
                val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
                clipboard?.setPrimaryClip(ClipData.newPlainText("", embed_link.text))
            }

            player_link_copy_button.setOnClickListener {
                val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
                clipboard?.setPrimaryClip(ClipData.newPlainText("", player_link.text))
            }

            direct_link_share_button.setOnClickListener {
                // Shares the displayed text as converted to a String, not the original response
                // field.
                share(direct_link.text.toString())
            }

            embed_link_share_button.setOnClickListener {
                share(embed_link.text.toString())
            }

            player_link_share_button.setOnClickListener {
                share(player_link.text.toString())
            }

            // The premium label follows the same flag that decides the visibility of the bottom
            // controls.
            premium_text.text = getString(if (cloudLinkItem.camera_has_cloud_link_premium) R.string.devices_settings_subscriptions_cloud_link_premium_enabled else R.string.devices_settings_subscriptions_cloud_link_premium_disabled)

            // The overlay is hidden only after every field and listener has been set.
            stopLoadingAnimation()
        }
    }

    private fun share(link: String) {
        val sharingIntent = Intent(Intent.ACTION_SEND)
        sharingIntent.type = "text/plain"
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "")
        sharingIntent.putExtra(Intent.EXTRA_TEXT, link)
        // The chooser and the subject both use empty strings; only EXTRA_TEXT carries the link.
        startActivity(Intent.createChooser(sharingIntent, ""))
    }
}
