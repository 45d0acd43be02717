/*
 * Shows the subscription failure step together with support contacts taken from AppSettings.
 * onViewCreated copies the Skype, web and email contacts into their text views and shows each
 * contact row only when its value is non-empty. onClick reads the displayed text back and hands it
 * to skype, email or webUrl. Each of these builds an Intent, starts it and prints any launch error
 * without rethrowing. showRetryButton and backDisabled ask the flow to offer a retry and block
 * back navigation.
 */
package com.zenlero.cloudmanager.cloudstreamingfragments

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

class SubscriptionErrorFragment : CloudStreamingAbstractFragment(), View.OnClickListener {
    private val TAG = SubscriptionErrorFragment::class.qualifiedName

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.subscription_error_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Listeners are attached to all three rows before visibility is decided; rows later set to
        // GONE receive no clicks.
        requireView().findViewById<LinearLayout>(R.id.skype_link).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.email_link).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.web_link).setOnClickListener(this)

        // The contact setup runs only while a Context is attached; inside run, this is that
        // Context passed to AppSettings.getInstance.
        context?.run {
            val settings = AppSettings.getInstance(this)
            requireView().findViewById<TextView>(R.id.skype_link_text).text = settings.skypeContact
            requireView().findViewById<TextView>(R.id.http_link_text).text = settings.webContact
            requireView().findViewById<TextView>(R.id.email_link_text).text = settings.emailContact

            // A row with an empty contact is GONE, so a click can only come from a row whose text
            // is non-empty.
            if (settings.skypeContact.isNotEmpty()) {
                requireView().findViewById<LinearLayout>(R.id.skype_link).visibility = View.VISIBLE
            } else {
                requireView().findViewById<LinearLayout>(R.id.skype_link).visibility = View.GONE
            }

            if (settings.webContact.isNotEmpty()) {
                requireView().findViewById<LinearLayout>(R.id.web_link).visibility = View.VISIBLE
            } else {
                requireView().findViewById<LinearLayout>(R.id.web_link).visibility = View.GONE
            }

            if (settings.emailContact.isNotEmpty()) {
                requireView().findViewById<LinearLayout>(R.id.email_link).visibility = View.VISIBLE
            } else {
                requireView().findViewById<LinearLayout>(R.id.email_link).visibility = View.GONE
            }
        }
    }

    override fun showRetryButton(): Boolean {
        return true
    }

    override fun backDisabled(): Boolean {
        return true
    }

    override fun onClick(view: View?) {
        // Each branch reads the text set in onViewCreated rather than querying AppSettings again;
        // clicks on any other id do nothing.
        when(view?.id) {
            com.zenlero.pro.R.id.skype_link -> {
                skype(requireView().findViewById<TextView>(R.id.skype_link_text).text.toString())
            }
            com.zenlero.pro.R.id.email_link -> {
                email(requireView().findViewById<TextView>(R.id.email_link_text).text.toString())
            }
            com.zenlero.pro.R.id.web_link -> {
                webUrl(requireView().findViewById<TextView>(R.id.http_link_text).text.toString())
            }
        }
    }

    /**
     * Opens a "skype:" URI with ACTION_VIEW; an ActivityNotFoundException, thrown when no
     * installed app handles that scheme, is printed and otherwise ignored.
     */
    fun skype(number: String) {
        try {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse("skype:$number")
            Log.d(TAG, "tel:$number")
            startActivity(intent)
        } catch (ex: ActivityNotFoundException) {
            ex.printStackTrace()
        }
    }

    fun email(link: String) {
        try {
            val href = if (!link.startsWith("mailto:"))
                "mailto:$link"
            else
                link
            startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse(href)))
        } catch( ex: java.lang.Exception) {
            ex.printStackTrace()
        }
    }

    fun webUrl(link: String) {
        try {
            val href = if (!link.startsWith("http://") && !link.startsWith("https://"))
                "http://" + link
            else
                link
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(href)))
        } catch (ex: java.lang.Exception) {
            ex.printStackTrace()
        }
    }
}
