/*
 * Receives Firebase Cloud Messaging pushes and turns each one into a system notification that
 * opens MainActivity with email, cloud folder and device extras. onMessageReceived routes the
 * message: any push carrying bizType goes to the Tuya doorbell or motion builder, which first look
 * up the folder through TuyaManager.findFolderByDevice. Other pushes use a "json" data payload, an
 * image URL field or the notification's channel id to choose the plain, big-picture or Satel
 * builder. The plain, image and Tuya motion notifications share id 200, doorbell calls use 300 and
 * Satel uses 400, so a newer push with the same id replaces the one already shown. The image path
 * loads its bitmap with Picasso on the main thread and keeps the load target in the companion set
 * until the load ends.
 */
package com.zenlero.cloudmanager.services

import android.app.PendingIntent
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.zenlero.cloudmanager.MainActivity
import com.zenlero.cloudmanager.R
import com.zenlero.cloudmanager.utils.AppSettings
import com.zenlero.cloudmanager.utils.Constants
import com.zenlero.cloudmanager.utils.TuyaManager
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import org.jetbrains.anko.runOnUiThread
import org.json.JSONObject
import kotlin.math.absoluteValue
import kotlin.random.Random

/**
 * The FCM service that the system invokes for each incoming message; every handler here only
 * builds and posts notifications and keeps no state between messages apart from the companion
 * target set.
 */
class MyFirebaseMessagingService : FirebaseMessagingService() {

    /**
     * Fully qualified class name, used as the log tag for every Log.e call below.
     */
    private val TAG = MyFirebaseMessagingService::class.qualifiedName

    private val INTERCOME_RINGING_BIZ_TYPE = "313214"
    private val TUYA_MOTION_BIZ_TYPE = "316207"

    /**
     * Being in a companion object, the set is shared by every instance of the service; each target
     * is removed again in onBitmapLoaded or onBitmapFailed.
     */
    private companion object {
        // Picasso keeps only a weak reference to a Target, so pending image targets are held here until they complete.
        val imageTargets = mutableSetOf<Target>()
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // All logging goes through Log.e, so these lines appear at error level even for normal
        // traffic.
        Log.e(TAG, "From: " + remoteMessage.from)

        // Check if message contains a data payload.
        if (remoteMessage.data.isNotEmpty()) {
            Log.e(TAG, "Message data payload: " + remoteMessage.data)
        }

        // For TUYA devices - messages include some additional info
        if (remoteMessage.data.containsKey("bizType")) {
            // The presence of bizType alone marks a push as Tuya; its value and dpCode are only
            // logged, not used for routing.
            Log.e(TAG, "bizType = " + remoteMessage.data["bizType"])
            Log.e(TAG, "dpCode = " + remoteMessage.data["dpCode"])
            // Only msgType "doorbell" gets the call-style notification; every other value,
            // including a missing msgType, takes the motion path.
            when (remoteMessage.data["msgType"]) {
                "doorbell" -> sendNotificationTuya(remoteMessage)
                else -> {
                    // Both branches call the same method, so the motion notification is shown
                    // whatever dpCode holds.
                    if (remoteMessage.data["dpCode"] == "[\"movement_detect_pic\"]") {
                        sendMotionNotificationTuya(remoteMessage)
                    } else {
                        sendMotionNotificationTuya(remoteMessage)    // send motion notification regardless of dpCode
                    }
                }
            }
            // Returning here means Tuya pushes never reach the json, image or Satel handling
            // below.
            return
        }

        // Check if message contains a notification payload.
        remoteMessage.notification?.let {
            Log.e(TAG, "Message Notification Body: ${remoteMessage.notification?.body}")
        }

        // Handle notification if "json" key exists
        val jsonContent = remoteMessage.data["json"]
        // A "json" data entry takes precedence: the image field and the channel id are not checked
        // when it is present.
        if (jsonContent != null) {
            Log.e(TAG, "notification $jsonContent")
            // JSONObject throws JSONException on malformed text, and getString or getLong below
            // throw if alarm_author_email, device_root_id or device_hwid is missing, so such a
            // payload posts nothing.
            val jsonNotification = JSONObject(jsonContent)
            // When the push has no notification body, the json payload is parsed but no
            // notification is shown.
            remoteMessage.notification?.body?.let { message ->
                jsonNotification.getString("alarm_author_email").let { email ->
                    sendNotification(message,
                        email,
                        jsonNotification.getLong("device_root_id"),
                        jsonNotification.getLong("device_hwid")
                    )
                }
            }
        } else if (remoteMessage.data.keys.contains(Constants.FCM_CLOUD_PUSH_IMAGE_FIELD)) {
            // If push contains image URL, then show big picture style notification
            val showImageInMessage = remoteMessage.data[Constants.FCM_CLOUD_PUSH_IMAGE_FIELD]?.let {
                // An image field that is present but empty yields false, so the push falls through
                // to the plain or Satel notification instead of trying to load an empty URL.
                it.isNotEmpty()
            } ?: run {
                // A null field value also yields false.
                false
            }

            if (showImageInMessage) {
                // Root id and hwid default to 0 when absent; a present but non-numeric value makes
                // toLong throw NumberFormatException before any notification is built.
                sendNotificationImage(remoteMessage.notification?.body ?: "",
                    remoteMessage.data[Constants.FCM_CLOUD_PUSH_IMAGE_FIELD].toString(),
                    remoteMessage.data[Constants.FCM_CLOUD_PUSH_EMAIL_FIELD].toString(),
                    remoteMessage.data[Constants.FCM_CLOUD_PUSH_ROOT_ID_FIELD]?.toLong() ?: 0,
                    remoteMessage.data[Constants.FCM_CLOUD_PUSH_HWID_FIELD]?.toLong() ?: 0)
            } else {

                // Logs the notification payload's sound, body and channel id, the last of which
                // decides the branch below.
                Log.e(TAG, "${remoteMessage.notification?.sound} ${remoteMessage.notification?.body} ${remoteMessage.notification?.channelId} ")

                // SATEL panel notifications - create with small sound
                if (remoteMessage.notification?.channelId == "satel_notification_channel") {
                    // The email is taken with toString, so a missing email field is passed on as
                    // the text "null" rather than as a null extra.
                    sendNotificationSatel(remoteMessage.notification?.body ?: "",
                        remoteMessage.data[Constants.FCM_CLOUD_PUSH_EMAIL_FIELD].toString(),
                        remoteMessage.data[Constants.FCM_CLOUD_PUSH_ROOT_ID_FIELD]?.toLong() ?: 0,
                        remoteMessage.data[Constants.FCM_CLOUD_PUSH_HWID_FIELD]?.toLong() ?: 0)
                } else {
                    // else - just show notification
                    sendNotification(remoteMessage.notification?.body ?: "",
                        remoteMessage.data[Constants.FCM_CLOUD_PUSH_EMAIL_FIELD].toString(),
                        remoteMessage.data[Constants.FCM_CLOUD_PUSH_ROOT_ID_FIELD]?.toLong() ?: 0,
                        remoteMessage.data[Constants.FCM_CLOUD_PUSH_HWID_FIELD]?.toLong() ?: 0)
                }
            }
        }
    }

    /**
     * Sending notification with text and big picture
     */
    private fun sendNotificationImage(msg: String, image: String, email: String, root: Long, hwid: Long) {
        // Picasso's into(target) must run on the main thread, while FCM delivers onMessageReceived
        // on a background thread, so the load is posted to the UI thread.
        runOnUiThread {
            // The target posts the notification itself once the bitmap arrives; if the download
            // fails nothing is shown for this push.
            var target: com.squareup.picasso.Target = object : com.squareup.picasso.Target {
                override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
                    // Dropping the target from the companion set lets it be collected now that
                    // Picasso has finished with it.
                    imageTargets.remove(this)
                    // This should schedule a push notification with the bitmap in a big picture
                    val intent = Intent(this@MyFirebaseMessagingService, MainActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    intent.putExtra("user_email_intent_name", email)
                    intent.putExtra("cloud_folder_id_intent_name", root)
                    intent.putExtra("cloud_device_hwid_intent_name", hwid)

                    // From Android 12 (S) a PendingIntent must declare its mutability, so
                    // FLAG_IMMUTABLE is used there and FLAG_ONE_SHOT on older versions.
                    val pendingIntent: PendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        // A random request code makes each PendingIntent distinct, so extras of an
                        // earlier notification are not reused for this one.
                        PendingIntent.getActivity(this@MyFirebaseMessagingService, Random.nextInt().absoluteValue, intent, PendingIntent.FLAG_IMMUTABLE)
                    } else {
                        PendingIntent.getActivity(this@MyFirebaseMessagingService, Random.nextInt().absoluteValue, intent, PendingIntent.FLAG_ONE_SHOT)
                    }


                    val channelId: String = "push_notification_channel"
                    val notificationBuilder = NotificationCompat.Builder(this@MyFirebaseMessagingService, channelId)

                    val notificationBuilderStyle = NotificationCompat.BigPictureStyle()
                        .bigPicture(bitmap)
                        .bigLargeIcon(null)

                    notificationBuilder.apply {
                        setContentTitle(AppSettings.getInstance(this@MyFirebaseMessagingService).cloudName)
                        setContentText(msg)
                        setAutoCancel(true)
                        // -1 is DEFAULT_ALL, asking for the default sound, vibration and lights.
                        setDefaults(-1)
                        setChannelId(channelId)
                        setSmallIcon(R.mipmap.ic_launcher_foreground)
                        // The same bitmap serves as the thumbnail in the collapsed view.
                        setLargeIcon(bitmap)
                        setStyle(notificationBuilderStyle)
                        setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                        setPriority(NotificationCompat.PRIORITY_HIGH)
                        setContentIntent(pendingIntent)
                    }

                    val notificationManager = NotificationManagerCompat.from(this@MyFirebaseMessagingService)
                    // Id 200 is shared with the plain and Tuya motion notifications, so whichever
                    // of these arrives last replaces the previous one.
                    notificationManager.notify(200, notificationBuilder.build())
                }

                override fun onBitmapFailed(errorDrawable: Drawable?) {
                    imageTargets.remove(this)
                }

                override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
                }
            }

            imageTargets.add(target)
            // The target is added to the set before loading so it stays strongly reachable while
            // Picasso holds only a weak reference.
            Picasso.with(this).load(image).into(target)
        }
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param msg FCM message body received.
     */
    private fun sendNotification(msg: String, email: String, root: Long, hwid: Long) {
        // FLAG_ACTIVITY_CLEAR_TOP brings an existing MainActivity to the top and clears activities
        // above it; the extras tell it which account, folder and device to show.
        val intent = Intent(this, MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.putExtra("user_email_intent_name", email)
        intent.putExtra("cloud_folder_id_intent_name", root)
        intent.putExtra("cloud_device_hwid_intent_name", hwid)

        // Same mutability split as in the image notification: FLAG_IMMUTABLE on S and later,
        // FLAG_ONE_SHOT before.
        val pendingIntent: PendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.getActivity(this, Random.nextInt().absoluteValue, intent, PendingIntent.FLAG_IMMUTABLE)
        } else {
            PendingIntent.getActivity(this, Random.nextInt().absoluteValue, intent, PendingIntent.FLAG_ONE_SHOT)
        }

        // Channel id shared with the image and Tuya motion notifications; on Android 8 and later
        // the channel's settings govern sound and importance.
        val channelId: String = "push_notification_channel"
        val notificationBuilder = NotificationCompat.Builder(this, channelId)

        notificationBuilder.apply {
            setContentTitle(AppSettings.getInstance(this@MyFirebaseMessagingService).cloudName)
            setContentText(msg)
            setAutoCancel(true)
            setDefaults(-1)
            setChannelId(channelId)
            setSmallIcon(R.mipmap.ic_launcher_foreground)
            setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            setPriority(NotificationCompat.PRIORITY_HIGH)
            setContentIntent(pendingIntent)
        }

        val notificationManager = NotificationManagerCompat.from(this)
        // Posting with id 200 replaces any plain, image or motion notification still showing.
        notificationManager.notify(200, notificationBuilder.build())
    }

    /**
     * Create and show a simple satel notification with small sound containing the received FCM message.
     *
     * @param msg FCM message body received.
     */
    private fun sendNotificationSatel(msg: String, email: String, root: Long, hwid: Long) {
        val intent = Intent(this, MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.putExtra("user_email_intent_name", email)
        intent.putExtra("cloud_folder_id_intent_name", root)
        intent.putExtra("cloud_device_hwid_intent_name", hwid)

        val pendingIntent: PendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.getActivity(this, Random.nextInt().absoluteValue, intent, PendingIntent.FLAG_IMMUTABLE)
        } else {
            PendingIntent.getActivity(this, Random.nextInt().absoluteValue, intent, PendingIntent.FLAG_ONE_SHOT)
        }

        // A separate channel, so that on Android 8 and later the custom sound comes from the
        // channel's settings rather than only from setSound.
        val channelId: String = "satel_notification_channel"
        val notificationBuilder = NotificationCompat.Builder(this, channelId)


        notificationBuilder.apply {
            setContentTitle(AppSettings.getInstance(this@MyFirebaseMessagingService).cloudName)
            setContentText(msg)
            setAutoCancel(true)
            setDefaults(-1)
            setChannelId(channelId)
            setSound(Uri.parse("android.resource://${this@MyFirebaseMessagingService.packageName}/${R.raw.ding}"))
            setSmallIcon(R.mipmap.ic_launcher_foreground)
            setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            setPriority(NotificationCompat.PRIORITY_HIGH)
            setContentIntent(pendingIntent)
        }

        val notificationManager = NotificationManagerCompat.from(this)
        // Id 400 is used only here, so a Satel alert replaces only an earlier Satel alert.
        notificationManager.notify(400, notificationBuilder.build())
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param remoteMessage FCM message body received.
     */
    private fun sendNotificationTuya(remoteMessage: RemoteMessage) {

        // Detect cloud and device from TUYA device id in the push data
        val tuyaManager = TuyaManager(applicationContext)
        // The email extra comes from the currently selected account read before the lookup, not
        // from the lookup result.
        val currentAccount = AppSettings.getInstance(this@MyFirebaseMessagingService).currentAccount

        // The notification is built inside the callback, once the folder owning this Tuya device
        // id has been resolved.
        tuyaManager.findFolderByDevice(remoteMessage.data["devId"].toString()) { res ->

            val clouFolderId = res.folderId

            // A negative folder id means no folder was found for the device, and the doorbell push
            // is dropped with only a log line.
            if (clouFolderId >= 0) {
                Log.e(TAG, "GOT IT AFTER " + clouFolderId + " " + currentAccount)

                val intent = Intent(this@MyFirebaseMessagingService, MainActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                intent.putExtra("user_email_intent_name", currentAccount)
                intent.putExtra("cloud_folder_id_intent_name", clouFolderId)
                intent.putExtra("tuya_device_id_intent_name", remoteMessage.data["devId"].toString())

                // Below Android 12 this path uses FLAG_UPDATE_CURRENT rather than FLAG_ONE_SHOT,
                // so the intent stays reusable.
                val perndingIntent: PendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    PendingIntent.getActivity(this@MyFirebaseMessagingService, Random.nextInt().absoluteValue, intent, PendingIntent.FLAG_IMMUTABLE)
                } else {
                    PendingIntent.getActivity(
                        this@MyFirebaseMessagingService,
                        Random.nextInt().absoluteValue,
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT)
                }

                // The answer and dismiss actions go to TuyaBroadcastReceiver with the same folder,
                // device and account extras; only the action string tells them apart.
                val answerIntent = Intent(this@MyFirebaseMessagingService, TuyaBroadcastReceiver::class.java)
                answerIntent.setAction("answer_call_action")
                answerIntent.putExtra("cloud_folder_id_intent_name", clouFolderId)
                answerIntent.putExtra("tuya_device_id_intent_name", remoteMessage.data["devId"].toString())
                answerIntent.putExtra("user_email_intent_name", currentAccount)


                val dismissIntent = Intent(this@MyFirebaseMessagingService, TuyaBroadcastReceiver::class.java)
                dismissIntent.setAction("dismiss_call_action")
                dismissIntent.putExtra("cloud_folder_id_intent_name", clouFolderId)
                dismissIntent.putExtra("tuya_device_id_intent_name", remoteMessage.data["devId"].toString())
                dismissIntent.putExtra("user_email_intent_name", currentAccount)

                // Each action gets its own random request code so the two broadcasts do not share
                // one PendingIntent.
                val answerCallPendingIntent: PendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    PendingIntent.getBroadcast(this@MyFirebaseMessagingService, Random.nextInt().absoluteValue, answerIntent, PendingIntent.FLAG_IMMUTABLE)
                } else {
                    PendingIntent.getBroadcast(this@MyFirebaseMessagingService, Random.nextInt().absoluteValue, answerIntent, PendingIntent.FLAG_UPDATE_CURRENT)
                }

                val dismissCallPendingIntent: PendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    PendingIntent.getBroadcast(this@MyFirebaseMessagingService, Random.nextInt().absoluteValue, dismissIntent, PendingIntent.FLAG_IMMUTABLE)
                } else {
                    PendingIntent.getBroadcast(this@MyFirebaseMessagingService, Random.nextInt().absoluteValue, dismissIntent, PendingIntent.FLAG_UPDATE_CURRENT)
                }

                // Prefixes the device name, so a device named "Gate" yields "Gate: " followed by
                // the localized incoming call text.
                val message: String = res.deviceName + ": " + getString(R.string.connection_incoming_call)

                val channelId: String = "tuya_notification_channel"
                val notificationBuilder = NotificationCompat.Builder(this@MyFirebaseMessagingService, channelId)
                    .apply {
                        setContentTitle(AppSettings.getInstance(this@MyFirebaseMessagingService).cloudName)
                        setContentText(message)
                        setAutoCancel(true)
                        setDefaults(-1)
                        setChannelId(channelId)
                        setSmallIcon(R.mipmap.ic_launcher_foreground)
                        setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                        setPriority(NotificationCompat.PRIORITY_HIGH)
                        setContentIntent(perndingIntent)
                        // Uses the default ringtone instead of the notification sound so the push
                        // behaves like a call.
                        setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))
                        // The system cancels the notification 30000 ms after posting if it is
                        // still shown.
                        setTimeoutAfter(30000) // timeout after 30 sec
                        // Dismiss is added before answer, so it is listed first among the action
                        // buttons.
                        addAction(
                            R.drawable.call_reject,
                            getString(R.string.connection_incoming_call_dismiss),
                            dismissCallPendingIntent
                        )
                        addAction(R.drawable.call_answer,
                            getString(R.string.connection_incoming_call_answer),
                            answerCallPendingIntent)

                    }

                val notificationManager = NotificationManagerCompat.from(this@MyFirebaseMessagingService)
                // Id 300 is used only for doorbell calls, so a new ring replaces any earlier one
                // still showing.
                notificationManager.notify(300, notificationBuilder.build())

            } else {
                Log.e(TAG, "DROP PUSH, cannot find account")
            }
        }
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param remoteMessage FCM message body received.
     */
    private fun sendMotionNotificationTuya(remoteMessage: RemoteMessage) {

        // Detect cloud and device from TUYA device id in the push data
        val tuyaManager = TuyaManager(applicationContext)
        val currentAccount = AppSettings.getInstance(this@MyFirebaseMessagingService).currentAccount

        // Unlike the doorbell path, the folder id is not checked, so a negative id from a failed
        // lookup is still passed to MainActivity.
        tuyaManager.findFolderByDevice(remoteMessage.data["devId"].toString()) { res ->

            val clouFolderId = res.folderId

            // Logs the email from the lookup result, though the intent below carries the current
            // account instead.
            Log.e(TAG, "GOT IT AFTER " + res.folderId + " " + res.email)

            val intent = Intent(this@MyFirebaseMessagingService, MainActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            intent.putExtra("user_email_intent_name", currentAccount)
            intent.putExtra("cloud_folder_id_intent_name", clouFolderId)
            intent.putExtra("tuya_device_id_intent_name", remoteMessage.data["devId"].toString())

            val perndingIntent: PendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PendingIntent.getActivity(this@MyFirebaseMessagingService, Random.nextInt().absoluteValue, intent, PendingIntent.FLAG_IMMUTABLE)
            } else {
                PendingIntent.getActivity(this@MyFirebaseMessagingService, Random.nextInt().absoluteValue, intent, PendingIntent.FLAG_UPDATE_CURRENT)
            }

            // toString turns a missing notification body into the text "null", which is then shown
            // as the message.
            val message: String = remoteMessage.notification?.body.toString()

            val channelId: String = "push_notification_channel"
            // The builder starts on the Tuya channel, but setChannelId below replaces it, so the
            // notification is posted on the push channel.
            val notificationBuilder = NotificationCompat.Builder(this@MyFirebaseMessagingService, "tuya_notification_channel")
                .apply {
                    setContentTitle(AppSettings.getInstance(this@MyFirebaseMessagingService).cloudName)
                    setContentText(message)
                    setAutoCancel(true)
                    setDefaults(-1)
                    setChannelId(channelId)
                    setSmallIcon(R.mipmap.ic_launcher_foreground)
                    setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    setPriority(NotificationCompat.PRIORITY_HIGH)
                    setContentIntent(perndingIntent)

                }

            val notificationManager = NotificationManagerCompat.from(this@MyFirebaseMessagingService)
            // Id 200 is shared with the plain and image notifications, so a motion alert replaces
            // them and is replaced by them.
            notificationManager.notify(200, notificationBuilder.build())
        }
    }
}
