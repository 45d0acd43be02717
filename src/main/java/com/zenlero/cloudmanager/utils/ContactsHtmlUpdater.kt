/*
 * Fetches partner contact HTML from a server on a doAsync background thread and passes it to
 * onResult, which subclasses implement. The partner key comes from the argument, or from
 * AppSettings when the argument is empty. onResult gets an empty string when there is no key, a
 * non-200 status, an empty body or any exception. A successful result also carries the current
 * time in milliseconds. onResult runs on the background thread, not the main thread.
 */
package com.zenlero.cloudmanager.utils

import android.content.Context
import android.provider.Settings
import android.util.Log
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Calendar
import org.jetbrains.anko.doAsync

abstract class ContactsHtmlUpdater(val context: Context) {
    abstract fun onResult(html: String, timestamp: Long = 0)
    private val TAG = ContactsHtmlUpdater::class.qualifiedName

    /**
     * Used for both the connect and read timeouts, in milliseconds.
     */
    private val CONNECTION_TIMEOUT = 2000

    fun updateContacts(partnerID: String = "") {
        doAsync {
            Log.e(TAG,"Updated contacts "+partnerID)
            val partner = if (partnerID.isEmpty())
                AppSettings.getInstance(context).contactsPartnerID
            else
                partnerID

            if (partner.isEmpty()) onResult("")
            else {
                Log.e(TAG,"Updated contacts2 "+partnerID)
                try {
                    val deviceID =
                        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
                    val encodedPartner = URLEncoder.encode(partner, "UTF-8")
                    // Sends the device's ANDROID_ID and the URL-encoded key as query parameters.
                    // "api/partner" is appended directly, so the configured server URL must end
                    // with a slash.
                    val url = URL("${AppSettings.getInstance(context).contactsServerURL}api/partner?clientId=$deviceID&key=$encodedPartner")
                    with(url.openConnection() as HttpURLConnection) {
                        try {
                            connectTimeout = CONNECTION_TIMEOUT
                            readTimeout = CONNECTION_TIMEOUT
                            Log.e(TAG,"responseCode = $responseCode")
                            // The body is read in full before the status check below. A status
                            // whose stream cannot be read throws and ends in the outer catch.
                            val html = BufferedReader(InputStreamReader(inputStream, Charsets.UTF_8)).use { it.readText() }
                            val ts = Calendar.getInstance().timeInMillis
                            Log.e(TAG,"Updated contacts result "+html)
                            if (responseCode == HttpURLConnection.HTTP_OK && html.isNotEmpty())
                                onResult(html,ts)
                            else onResult("")
                        } finally {
                            // Runs whether reading succeeded or threw, so the connection is
                            // released before the outer catch reports.
                            disconnect()
                        }
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Cannot open url: $e")
                    onResult("")
                }
            }
        }
    }
}
