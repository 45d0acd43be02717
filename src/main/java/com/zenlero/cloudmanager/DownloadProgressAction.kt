/*
 * Updates a download progress notification, cutting progress to a whole percent that is shown as
 * text and as a 0 to 100 bar, so 42.7 becomes "42%". Posting with the fixed id 100 each time
 * replaces the same notification, and setOnlyAlertOnce keeps later updates silent.
 */
package com.zenlero.cloudmanager

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import org.jetbrains.anko.AnkoAsyncContext

class DownloadProgressAction(private val activity: VideoStreamActivity, private val builder: NotificationCompat.Builder, val progress: Float): Function1<AnkoAsyncContext<StartDownloadingArchiveTask>, Unit> {
    override fun invoke(parent: AnkoAsyncContext<StartDownloadingArchiveTask>) {
        val notificationManager = NotificationManagerCompat.from(activity)
        val progressInt = progress.toInt()
        builder.setContentText("$progressInt%")
        builder.setOngoing(true)
        builder.setOnlyAlertOnce(true)
        builder.setProgress(100, progressInt, false)
        notificationManager.notify(100, builder.build())
    }
}
