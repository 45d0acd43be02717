package com.zenlero.cloudmanager

import android.app.Activity
import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.os.Bundle
import com.sdk.funsdk.funsupport.FunSupport
import com.tuya.smart.home.sdk.TuyaHomeSdk
import com.zenlero.cloudmanager.utils.AppSettings
import com.zenlero.cloudmanager.utils.FirebaseManager

/**
 * Start-up: loads the shipped brand config (res/raw/config.json) into AppSettings and starts the
 * SDKs before any screen uses them, and creates the notification channels that the pushes and
 * the player's download post to (from Android 8 nothing shows on a channel not created).
 * Whenever the app comes to the foreground with a PIN set, the PIN screen is put in front of it.
 */
class ZenleroApplication : Application(), Application.ActivityLifecycleCallbacks {

    private var startedActivities = 0
    private var changingConfigurations = false

    override fun onCreate() {
        super.onCreate()
        val settings = AppSettings.getInstance(this)
        settings.loadFromRawConfig(resources.openRawResource(R.raw.config).bufferedReader().use { it.readText() })

        FirebaseManager.getInstance(this).initFirebase()
        FunSupport.getInstance().init(this)
        TuyaHomeSdk.init(this)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = getSystemService(NotificationManager::class.java)
            manager.createNotificationChannel(NotificationChannel("push_notification_channel", "Alarms", NotificationManager.IMPORTANCE_HIGH))
            manager.createNotificationChannel(NotificationChannel("tuya_notification_channel", "Smart home", NotificationManager.IMPORTANCE_HIGH))
            manager.createNotificationChannel(NotificationChannel("general_notification_channel", "General", NotificationManager.IMPORTANCE_LOW))
            val satel = NotificationChannel("satel_notification_channel", "Satel", NotificationManager.IMPORTANCE_HIGH)
            satel.setSound(Uri.parse("android.resource://$packageName/${R.raw.ding}"),
                AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build())
            manager.createNotificationChannel(satel)
        }

        registerActivityLifecycleCallbacks(this)
    }

    override fun onActivityStarted(activity: Activity) {
        startedActivities++
        // The first screen shown after start or after coming back from the background.
        if (startedActivities == 1 && !changingConfigurations && activity !is PinCodeActivity
            && AppSettings.getInstance(this).pinCode.isNotEmpty())
            activity.startActivity(Intent(activity, PinCodeActivity::class.java))
    }

    override fun onActivityStopped(activity: Activity) {
        changingConfigurations = activity.isChangingConfigurations
        startedActivities--
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
