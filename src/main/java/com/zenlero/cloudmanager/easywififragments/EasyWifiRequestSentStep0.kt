/*
 * Shows the support contacts (Skype, web and email) from AppSettings once a request has been sent.
 * Rows with an empty value are hidden. Tapping a row builds an intent from that row's displayed
 * text, and a missing handler app only prints a stack trace. onViewCreated wires the three rows to
 * onClick, which dispatches by view id to skype, email or webUrl.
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
import com.zenlero.cloudmanager.utils.AppSettings
import com.zenlero.pro.R

class EasyWifiRequestSentStep0 : EasyWifiAbstractFragment(),View.OnClickListener{

    private val TAG: String? = EasyWifiErrorStep0::class.qualifiedName

    override fun onClick(view: View?) {

        val viewId = view?.id
        // The tapped row is matched by view id. A click from any other view falls through and does
        // nothing.
        when {
            viewId == R.id.skype_link -> {
                // The link is read back from the TextView, which onViewCreated filled from
                // settings, so the intent uses exactly what is shown.
                val link = requireView().findViewById<TextView>(com.zenlero.cloudmanager.R.id.skype_link_text).text.toString()
                skype(link)
            }
            viewId == R.id.email_link -> {
                val link = requireView().findViewById<TextView>(com.zenlero.cloudmanager.R.id.email_link_text).text.toString()

                email(link)


            }

            viewId == R.id.web_link -> {
                val link = requireView().findViewById<TextView>(com.zenlero.cloudmanager.R.id.http_link_text).text.toString()
                webUrl(link)
            }
        }

    }
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(com.zenlero.cloudmanager.R.layout.easywifi_request_sent_step0, container, false)
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<LinearLayout>(com.zenlero.cloudmanager.R.id.skype_link).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(com.zenlero.cloudmanager.R.id.email_link).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(com.zenlero.cloudmanager.R.id.web_link).setOnClickListener(this)

        val context  = context
        // Without a context the rows keep the text and visibility from the layout.
        if (context != null) {
            val settings = AppSettings.getInstance(context)
            requireView().findViewById<TextView>(com.zenlero.cloudmanager.R.id.skype_link_text).text=settings.skypeContact
            requireView().findViewById<TextView>(com.zenlero.cloudmanager.R.id.http_link_text).text=settings.webContact
            requireView().findViewById<TextView>(com.zenlero.cloudmanager.R.id.email_link_text).text=settings.emailContact
            // Hide contact rows that have no value configured
            requireView().findViewById<LinearLayout>(com.zenlero.cloudmanager.R.id.skype_link).visibility=if (settings.skypeContact.length>0) View.VISIBLE else View.GONE
            requireView().findViewById<LinearLayout>(com.zenlero.cloudmanager.R.id.web_link).visibility=if (settings.webContact.length>0) View.VISIBLE else View.GONE
            requireView().findViewById<LinearLayout>(com.zenlero.cloudmanager.R.id.email_link).visibility=if (settings.emailContact.length>0) View.VISIBLE else View.GONE
        }


    }
    /**
     * Opens the contact through the skype: URI scheme. When no installed app handles it, the
     * ActivityNotFoundException is caught and only printed.
     */
    fun skype (number: String) {
        try {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.setData(Uri.parse("skype:$number"))

            Log.d(TAG,"tel:$number")
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
        }
    }
    fun email (link:String) {
        try {
            // The mailto: prefix is added only when it is missing, so a bare address and a full
            // mailto URI both work. ACTION_SENDTO limits the choice to messaging apps.
            val intent = Intent(Intent.ACTION_SENDTO, Uri.parse(if (link.startsWith("mailto:")) link else "mailto:$link"))
            startActivity(intent);
        } catch (e: Exception) {
            // Any failure is caught, so a device without a mail app keeps the screen open instead
            // of crashing.
            e.printStackTrace()
        }
    }
    fun webUrl (link:String) {
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(if (link.startsWith("http://") || link.startsWith("https://")) link else "http://$link"))
            startActivity(intent);
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

}
