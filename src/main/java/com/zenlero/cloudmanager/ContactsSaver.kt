/*
 * Receives refreshed contacts HTML from ContactsHtmlUpdater and stores it, with its timestamp, in
 * the shared AppSettings.
 */
package com.zenlero.cloudmanager

import android.util.Log
import com.zenlero.cloudmanager.utils.AppSettings
import com.zenlero.cloudmanager.utils.ContactsHtmlUpdater

/**
 * Saves the updated contacts html and its timestamp to the app settings.
 */
class ContactsSaver(private val activity: MainActivity): ContactsHtmlUpdater(activity) {
    override fun onResult(html: String, timestamp: Long) {
        Log.e(activity.TAG, "Updated contacts " + html)
        // An empty result leaves the stored HTML and timestamp untouched, so the previous copy
        // stays in use.
        if (html.isNotEmpty()) {
            val appSettings = AppSettings.getInstance(activity)
            appSettings.currentContactsHTML = html
            appSettings.contactsTimestamp = timestamp
            appSettings.save()
        }
    }
}
