/*
 * Shows an add-sub-device error screen with optional Skype, email and web contact rows taken from
 * AppSettings. onViewCreated fills each row's text from the settings, registers this fragment as
 * the click listener and hides any row whose contact string is empty. onStart then swaps in the
 * error message chosen by the caller through errorTextID. A tap on a row reads the text already
 * shown in that row and hands it to skype, email or webUrl, which build a URI and start an
 * activity, swallowing a failed launch.
 */
package com.zenlero.cloudmanager.addsubdevicefragments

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

class AddSubDeviceErrorFragment: AddSubDeviceAbstractFragment(), View.OnClickListener {
    private val TAG = AddSubDeviceErrorFragment::class.qualifiedName
    /**
     * String resource ID for the message; the caller sets it before onStart runs, and the default
     * 0 keeps the layout's own text.
     */
    var errorTextID: Int = 0
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.add_sub_device_error, container,false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // All three rows share this fragment as listener, and onClick tells them apart by view ID.
        for( id in arrayOf(R.id.skype_link, R.id.email_link, R.id.web_link) ) {
            requireView().findViewById<LinearLayout>(id).setOnClickListener(this)
        }
        // Without a context the rows keep their layout text and stay visible.
        context?.let {
            AppSettings.getInstance(it).run {
                requireView().findViewById<TextView>(R.id.skype_link_text).text = skypeContact
                requireView().findViewById<TextView>(R.id.http_link_text).text = webContact
                requireView().findViewById<TextView>(R.id.email_link_text).text = emailContact
                // An empty contact string collapses its row with GONE, so it takes no space and
                // cannot be tapped.
                requireView().findViewById<LinearLayout>(R.id.skype_link).visibility = if( skypeContact.length > 0 ) View.VISIBLE else View.GONE
                requireView().findViewById<LinearLayout>(R.id.web_link).visibility = if( webContact.length > 0 ) View.VISIBLE else View.GONE
                requireView().findViewById<LinearLayout>(R.id.email_link).visibility = if( emailContact.length > 0 ) View.VISIBLE else View.GONE
            }
        }
    }

    override fun onStart() {
        // getString needs a real resource, so 0 is treated as "no custom message".
        if( errorTextID != 0) {
            requireView().findViewById<TextView>(R.id.error_text).text = getString(errorTextID)
        }
        super.onStart()
    }

    /**
     * Taps on any other view, or a null view, fall through the when and do nothing.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.skype_link -> {
                // The value comes back from the TextView filled in onViewCreated, not from
                // AppSettings again.
                skype(requireView().findViewById<TextView>(R.id.skype_link_text).text.toString())
            }
            R.id.email_link -> {
                email(requireView().findViewById<TextView>(R.id.email_link_text).text.toString())
            }
            R.id.web_link -> {
                webUrl(requireView().findViewById<TextView>(R.id.http_link_text).text.toString())
            }
        }
    }

    fun skype(number: String) {
        try {
            val intent = Intent(Intent.ACTION_VIEW)
            // The contact is put after the "skype:" scheme with no other encoding.
            intent.data = Uri.parse("skype:$number")
            Log.d(TAG, "tel:$number")
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
        }
    }

    fun email(link: String) {
        try {
            // The prefix is added only when missing, so a stored value that is already a mailto:
            // link is not prefixed twice.
            val linkFinal = if (!link.startsWith("mailto:"))
                 "mailto:$link"
            else link
            startActivity(  Intent(Intent.ACTION_SENDTO, Uri.parse(linkFinal)))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun webUrl(link: String) {
        try {
            val linkFinal =
                if (!link.startsWith("http://") && !link.startsWith("https://"))
                    "http://$link"
                else link
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(linkFinal)))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
