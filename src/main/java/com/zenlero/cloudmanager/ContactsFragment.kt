/*
 * Shows the contacts HTML from AppSettings in a WebView, reloaded on each start.
 */
package com.zenlero.cloudmanager

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView

import androidx.fragment.app.Fragment

import com.zenlero.cloudmanager.utils.AppSettings

class ContactsFragment : Fragment() {

    private val TAG = ContactsFragment::class.qualifiedName


    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_contacts, container, false)
    }

    override fun onStart() {
        view!!.findViewById<WebView>(R.id.web_view).apply {
            // loadData treats the markup as a data URL, where '#' would start a fragment and cut
            // off the rest, so it is encoded as %23.
            loadData(AppSettings.getInstance(activity!!).currentContactsHTML.replace("#", "%23"), "text/html; charset=UTF-8", null)
        }

        super.onStart()
    }
}
