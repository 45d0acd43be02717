/*
 * Shows an error message with up to three contact rows and opens the matching app when a row is
 * tapped. onViewCreated swaps in the text resource held in stringId if one was set. It then
 * registers this fragment as click listener on the three rows, copies the contacts from
 * AppSettings into their text views and hides each row whose contact is empty. onClick reads back
 * the text the tapped row shows and passes it to skype, email or webUrl, each of which builds a
 * URI and starts an implicit Intent, printing rather than rethrowing a launch failure.
 */
package com.zenlero.cloudmanager.cloudrebootfragments

import android.content.ActivityNotFoundException
import android.content.Context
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

class CloudRebootErrorFragment : CloudRebootAbstractFragment(), View.OnClickListener {
    private val TAG = CloudRebootErrorFragment::class.qualifiedName
    /**
     * String resource for the error text; 0 keeps the layout's own text, and a value must be set
     * before onViewCreated runs to take effect.
     */
    var stringId: Int = 0

    /**
     * The row text read here is the contact copied from AppSettings in onViewCreated, so the link
     * follows the displayed value.
     */
    override fun onClick(p0: View?) {
        when (p0?.id) {
            R.id.skype_link -> {
                val skype = requireView().findViewById<TextView>(com.zenlero.cloudmanager.R.id.skype_link_text).text.toString()
                skype(skype)
            }
            R.id.email_link -> {
                val email = requireView().findViewById<TextView>(com.zenlero.cloudmanager.R.id.email_link_text).text.toString()
                email(email)
            }
            R.id.web_link -> {
                val webTxt = requireView().findViewById<TextView>(com.zenlero.cloudmanager.R.id.http_link_text).text.toString()
                webUrl(webTxt)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(com.zenlero.cloudmanager.R.layout.cloud_reboot_error_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Zero means unset; any other value is passed to setText as a resource id.
        if (stringId!=0) {
            requireView().findViewById<TextView>(com.zenlero.cloudmanager.R.id.error_text).setText(stringId)
        }
        requireView().findViewById<LinearLayout>(com.zenlero.cloudmanager.R.id.skype_link).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(com.zenlero.cloudmanager.R.id.email_link).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(com.zenlero.cloudmanager.R.id.web_link).setOnClickListener(this)
        // With no context the rows keep their layout text and visibility.
        context?.let { ctx ->
            val aps = AppSettings.getInstance(ctx)
            requireView().findViewById<TextView>(com.zenlero.cloudmanager.R.id.skype_link_text).text = aps.skypeContact
            requireView().findViewById<TextView>(com.zenlero.cloudmanager.R.id.http_link_text).text = aps.webContact
            requireView().findViewById<TextView>(com.zenlero.cloudmanager.R.id.email_link_text).text = aps.emailContact

            // GONE, unlike INVISIBLE, also frees the row's space, so an empty contact removes its
            // row entirely.
            requireView().findViewById<LinearLayout>(com.zenlero.cloudmanager.R.id.skype_link).visibility =
                if (aps.skypeContact.isNotEmpty()) View.VISIBLE else View.GONE
            requireView().findViewById<LinearLayout>(com.zenlero.cloudmanager.R.id.web_link).visibility =
                if (aps.webContact.isNotEmpty()) View.VISIBLE else View.GONE
            requireView().findViewById<LinearLayout>(com.zenlero.cloudmanager.R.id.email_link).visibility =
                if (aps.emailContact.isNotEmpty()) View.VISIBLE else View.GONE
        }
    }

    /**
     * Прямой звонок по заданному номеру
     */
    fun skype(number: String) {
        // For an input "abc" the URI is "skype:abc"; only ActivityNotFoundException is caught, so
        // other exceptions from startActivity still propagate.
        val sk = "skype:$number"

        try {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(sk)
            Log.d(TAG, "tel:$number")
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
        }
    }

    /**
     * запуск почтовика
     */
    fun email(link: String) {
        try {
            // A value already starting with "mailto:" is kept; "abc" becomes "mailto:abc", sent
            // with ACTION_SENDTO.
            var emailLink = if (!link.startsWith("mailto:")) "mailto:${link}" else link
            var intentEmail = Intent(Intent.ACTION_SENDTO, Uri.parse(emailLink))
            startActivity(intentEmail)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * запуск браузера
     */
    fun webUrl(link: String) {
        try {
            var link = if (!link.startsWith("http://") && !link.startsWith("https://")) "http://${link}" else link
            var intentBrowser = Intent(Intent.ACTION_VIEW, Uri.parse(link))
            startActivity(intentBrowser)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }
}
