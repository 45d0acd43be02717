/*
 * Handles the dismiss and answer actions from a call notification. Both actions cancel
 * notification 300. Answering also brings up MainActivity, carrying the user email, cloud folder
 * id and device id from the incoming intent.
 */
package com.zenlero.cloudmanager.services

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

import androidx.core.app.NotificationManagerCompat

import com.zenlero.cloudmanager.MainActivity

class TuyaBroadcastReceiver : BroadcastReceiver() {
    private val TAG = this::class.qualifiedName

    override fun onReceive(context: Context, intent: Intent) {
        Log.e(TAG, "received intent!")
        val userEmail = intent.getStringExtra("user_email_intent_name")
        // A missing folder id becomes -1 and is forwarded unchanged.
        val cloudFolderId = intent.getLongExtra("cloud_folder_id_intent_name", -1)
        val deviceId = intent.getStringExtra("tuya_device_id_intent_name")
        Log.e(
                TAG,
                "received intent! $userEmail ${deviceId} ${cloudFolderId} extras size = ${intent.extras?.size()} extras = ${intent.extras}"
        )
        // Any other action is only logged.
        when (intent.action) {
            "dismiss_call_action" -> {
                val notificationManager = NotificationManagerCompat.from(context)
                notificationManager.cancel(300)
            }
            "answer_call_action" -> {
                // This local intent shadows the received one, so the extras are read into locals
                // before this point.
                val intent = Intent(context, MainActivity::class.java).apply {
                    // NEW_TASK is needed to start an activity from a receiver's non-activity
                    // context; CLEAR_TOP removes activities above an existing MainActivity in that
                    // task.
                    addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    putExtra("user_email_intent_name", userEmail)
                    putExtra("cloud_folder_id_intent_name", cloudFolderId)
                    putExtra("tuya_device_id_intent_name", deviceId)
                }
                context.startActivity(intent)
                // The notification is cancelled after the activity is started, so answering
                // removes it as dismissing does.
                NotificationManagerCompat.from(context)
                        .cancel(300)
            }
        }
    }
}
