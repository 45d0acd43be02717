/*
 * Receives new Firebase Cloud Messaging tokens and registers each one with the Tuya push service.
 * It also asks Firebase Installations for its token and hands that token on once the asynchronous
 * task succeeds.
 */
package com.zenlero.cloudmanager.services

import android.util.Log

import com.google.firebase.installations.FirebaseInstallations
import com.google.firebase.messaging.FirebaseMessagingService
import com.tuya.smart.home.sdk.TuyaHomeSdk
import com.tuya.smart.sdk.api.IResultCallback

class MyFirebaseInstanceIDService : FirebaseMessagingService() {
    private val TAG = this::class.qualifiedName

    override fun onNewToken(s: String) {
        super.onNewToken(s)
        // With false, the token is not force-refreshed; the call returns a Task and not the token
        // string.
        var iid = FirebaseInstallations.getInstance().getToken(false)
        Log.d(TAG, "Refreshed token: $iid")
        // The token task completes asynchronously
        iid.addOnSuccessListener { result ->
            sendRegistrationToServer(result.token)
        }
        // Registers the FCM token passed in, not the installations token, under the "fcm" channel,
        // and logs the outcome either way.
        TuyaHomeSdk.getPushInstance().registerDevice(s, "fcm", object : IResultCallback {
            override fun onSuccess() {
                Log.e(TAG, "registerDevice success")
            }

            override fun onError(errCode: String?, errMsg: String?) {
                Log.e(TAG, "registerDevice failed $errCode $errMsg")
            }
        })

    }

    private fun sendRegistrationToServer(token: String?) {
        // TODO: Implement this method to send token to your app server.

    }


}
