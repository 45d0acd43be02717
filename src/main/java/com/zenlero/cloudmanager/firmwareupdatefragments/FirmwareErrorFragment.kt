/*
 * Shows a firmware error screen with an optional message and up to three contact rows. The host
 * sets stringId before the view is created. onViewCreated then writes the message, registers this
 * fragment as click listener on each row, and fills and shows or hides the rows from AppSettings.
 * A tap passes the row's displayed text to skype, email or webUrl. Each adds a URI scheme and
 * starts an activity, printing launch failures instead of rethrowing them.
 */
package com.zenlero.cloudmanager.firmwareupdatefragments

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

import com.zenlero.cloudmanager.utils.AppSettings
import com.zenlero.pro.R

class FirmwareErrorFragment: FirmwareAbstractFragment(), View.OnClickListener {
    private val TAG = this::class.qualifiedName

    /**
     * String resource id for the error message; 0 keeps the layout's own text, and a value set
     * after onViewCreated is never applied.
     */
    var stringId = 0

    /**
     * Only ActivityNotFoundException is caught here, so other launch failures propagate to the
     * caller.
     */
    fun skype(number: String) {
        try {
            val callIntent = Intent(Intent.ACTION_VIEW)
            callIntent.data = Uri.parse("skype:$number")
            Log.d(TAG, "tel:$number")
            startActivity(callIntent)
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
        }
    }

    fun email(link: String) {
        try {
            var _link = link
            // Bare and already prefixed contacts both end up as one mailto: URI for ACTION_SENDTO.
            if(!_link.startsWith("mailto:")) {
                _link = "mailto:$link"
            }
            startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse(_link)))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun webUrl(link: String) {
        try {
            var _link = link
            if(!_link.startsWith("http://") && !_link.startsWith("https://")) {
                _link = "http://$link"
            }
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(_link)))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onClick(v: View?) {
        // The value sent is whatever the row's text view shows, which onViewCreated fills from
        // AppSettings; a null view or unmatched id does nothing.
        when(v?.id) {
            R.id.skype_link -> skype(requireView().findViewById<TextView>(com.zenlero.cloudmanager.R.id.skype_link_text).text.toString())
            R.id.email_link -> email(requireView().findViewById<TextView>(com.zenlero.cloudmanager.R.id.email_link_text).text.toString())
            R.id.web_link -> webUrl(requireView().findViewById<TextView>(com.zenlero.cloudmanager.R.id.http_link_text).text.toString())
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(com.zenlero.cloudmanager.R.layout.firmware_error_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if(stringId != 0) {
            requireView().findViewById<TextView>(com.zenlero.cloudmanager.R.id.error_text).setText(stringId)
        }
        requireView().findViewById<LinearLayout>(com.zenlero.cloudmanager.R.id.skype_link).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(com.zenlero.cloudmanager.R.id.email_link).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(com.zenlero.cloudmanager.R.id.web_link).setOnClickListener(this)
        // Without a context the method stops here, with listeners set but texts and visibility
        // left as the layout defines them.
        val appSettings = context?.let { AppSettings.getInstance(it) } ?: return
        requireView().findViewById<TextView>(com.zenlero.cloudmanager.R.id.skype_link_text).text = appSettings.skypeContact
        requireView().findViewById<TextView>(com.zenlero.cloudmanager.R.id.http_link_text).text = appSettings.webContact
        requireView().findViewById<TextView>(com.zenlero.cloudmanager.R.id.email_link_text).text = appSettings.emailContact
        // An empty contact hides its row, so a blank value is never tapped.
        requireView().findViewById<LinearLayout>(com.zenlero.cloudmanager.R.id.skype_link).visibility = if(appSettings.skypeContact.isNotEmpty()) View.VISIBLE else View.GONE
        requireView().findViewById<LinearLayout>(com.zenlero.cloudmanager.R.id.web_link).visibility = if(appSettings.webContact.isNotEmpty()) View.VISIBLE else View.GONE
        requireView().findViewById<LinearLayout>(com.zenlero.cloudmanager.R.id.email_link).visibility = if(appSettings.emailContact.isNotEmpty()) View.VISIBLE else View.GONE
    }
}
