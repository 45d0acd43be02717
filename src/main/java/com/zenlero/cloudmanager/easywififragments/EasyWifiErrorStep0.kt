/*
 * Shows the wizard's error screen with a message and support contacts. onStart reads the public
 * errorTextID and writes that string into error_text, inserting the brand name into one firmware
 * message. The Skype, e-mail and web rows take their text from AppSettings and are hidden when the
 * setting is empty. Tapping a row reads its displayed text back and passes it to skype, email or
 * webUrl. Each of these builds an intent, starts an activity, and prints the stack trace if the
 * start throws the exception it catches.
 */
package com.zenlero.cloudmanager.easywififragments

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.zenlero.cloudmanager.R
import com.zenlero.cloudmanager.utils.AppSettings

class EasyWifiErrorStep0 : EasyWifiAbstractFragment(), View.OnClickListener {
    private val TAG = EasyWifiErrorStep0::class.qualifiedName
    var virtualIndex: Int = 0
    /**
     * String resource id for the message; 0 leaves error_text with whatever the layout defines.
     */
    var errorTextID: Int = 0

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.easywifi_error_step0, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<LinearLayout>(R.id.skype_link).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.email_link).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.web_link).setOnClickListener(this)

        // context is null when the fragment is detached; the labels and row visibility then keep
        // their layout defaults.
        val ctx = context
        if (ctx != null) {
            val settings = AppSettings.getInstance(ctx)

            requireView().findViewById<TextView>(R.id.skype_link_text).setText(settings.skypeContact)
            requireView().findViewById<TextView>(R.id.http_link_text).setText(settings.webContact)
            requireView().findViewById<TextView>(R.id.email_link_text).setText(settings.emailContact)

            // An empty contact hides its whole row, so a row with an empty label cannot be tapped.
            requireView().findViewById<LinearLayout>(R.id.skype_link).visibility =
                if (settings.skypeContact.isNotEmpty()) View.VISIBLE else View.GONE
            requireView().findViewById<LinearLayout>(R.id.web_link).visibility =
                if (settings.webContact.isNotEmpty()) View.VISIBLE else View.GONE
            requireView().findViewById<LinearLayout>(R.id.email_link).visibility =
                if (settings.emailContact.isNotEmpty()) View.VISIBLE else View.GONE
        }
    }

    override fun onStart() {
        // This runs after onViewCreated and before super.onStart, so requireView already returns
        // the inflated view.
        if (errorTextID != 0) {
            if (errorTextID == R.string.devices_firmware_errors_cannot_upgrade_not_registered_device) {
                val act = activity
                if (act != null) {
                    // The backslash only stops Kotlin string templating, so the literal
                    // placeholder "$brand_name" in the resource text is replaced with
                    // AppSettings.brandName. Other resources are shown unchanged.
                    val sText = getString(errorTextID).replace(
                        "\$brand_name",
                        AppSettings.getInstance(act).brandName
                    )
                    requireView().findViewById<TextView>(R.id.error_text).text = sText
                }
            } else {
                requireView().findViewById<TextView>(R.id.error_text).text =
                    getString(errorTextID)
            }
        }
        super.onStart()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            // Each branch reads the label text set in onViewCreated rather than AppSettings, so
            // the intent uses exactly what is displayed.
            com.zenlero.pro.R.id.skype_link -> skype(requireView().findViewById<TextView>(R.id.skype_link_text).text.toString())
            com.zenlero.pro.R.id.email_link -> email(requireView().findViewById<TextView>(R.id.email_link_text).text.toString())
            com.zenlero.pro.R.id.web_link -> webUrl(requireView().findViewById<TextView>(R.id.http_link_text).text.toString())
        }
    }

    /**
     * The number becomes a skype: URI opened with ACTION_VIEW. Only ActivityNotFoundException is
     * caught here, so other failures from startActivity propagate; email and webUrl catch every
     * Exception.
     */
    fun skype(number: String) {
        try {
            val callIntent = Intent(Intent.ACTION_VIEW)
            callIntent.data = Uri.parse("skype:$number")
            Log.d(TAG, "tel:$number")
            startActivity(callIntent)
        } catch (activityException: ActivityNotFoundException) {
            activityException.printStackTrace()
        }
    }

    fun email(link: String) {
        try {
            // ACTION_SENDTO is given a mailto: URI: a value that already has the prefix is used
            // unchanged, and anything else gets it prepended.
            val link1 = if (link.startsWith("mailto:")) link else "mailto:$link"
            val emailIntent = Intent(
                Intent.ACTION_SENDTO,
                Uri.parse(link1)
            )
            startActivity(emailIntent)
        } catch (activityException: Exception) {
            activityException.printStackTrace()
        }
    }

    fun webUrl(link: String) {
        try {
            val link1 = if (link.startsWith("http://") || link.startsWith("https://")) link else "http://$link"

            val webIntent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse(link1)
            )
            startActivity(webIntent)
        } catch (activityException: Exception) {
            activityException.printStackTrace()
        }
    }
}
