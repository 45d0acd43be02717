/*
 * Error screen for the subscription flow that offers up to three support contacts from AppSettings
 * and launches the matching app on tap. onViewCreated attaches this fragment as the listener of
 * the three rows, fills their text views and drops with GONE each row whose contact is empty.
 * onClick then takes the text shown in the tapped row and routes it to skype, email or webUrl.
 * Those build skype:, mailto: or http URIs and start an implicit Intent, printing any launch
 * failure. The step hooks are overridden to block going back and to offer a retry button.
 */
package com.zenlero.cloudmanager.cloudrecordingfragments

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

class SubscriptionErrorFragment : CloudRecordingAbstractFragment(), View.OnClickListener {
    private val TAG = SubscriptionErrorFragment::class.qualifiedName
    /**
     * The id of the clicked row decides the handler; each handler uses the row's displayed text,
     * not a fresh read of AppSettings.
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
        return inflater.inflate(com.zenlero.cloudmanager.R.layout.subscription_error_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<LinearLayout>(com.zenlero.cloudmanager.R.id.skype_link).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(com.zenlero.cloudmanager.R.id.email_link).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(com.zenlero.cloudmanager.R.id.web_link).setOnClickListener(this)
        // With no attached context, nothing is filled and rows keep their layout defaults.
        context?.let { ctx ->
            val aps = AppSettings.getInstance(ctx)
            requireView().findViewById<TextView>(com.zenlero.cloudmanager.R.id.skype_link_text).text = aps.skypeContact
            requireView().findViewById<TextView>(com.zenlero.cloudmanager.R.id.http_link_text).text = aps.webContact
            requireView().findViewById<TextView>(com.zenlero.cloudmanager.R.id.email_link_text).text = aps.emailContact

            // An empty contact string collapses its row, so blank settings leave no tappable link.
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
        // "abc" yields "skype:abc"; a missing handler app raises ActivityNotFoundException, which
        // is printed, and other exceptions are not caught.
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
            // Adds the "mailto:" scheme only when absent, so "abc" and "mailto:abc" both open a
            // mail composer for the same recipient.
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

    /**
     * Overrides the base false so this step reports back as disabled.
     */
    override fun backDisabled(): Boolean {
        return true
    }

    /**
     * Reports a retry button for this step, where the base returns false.
     */
    override fun showRetryButton(): Boolean {
        return true
    }

}
