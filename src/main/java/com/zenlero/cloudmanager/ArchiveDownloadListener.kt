/*
 * Relays an archive download's progress and completion from a device into the video stream
 * activity and into one notification with id 100. onProgress runs on the UI thread, keeps the
 * landscape menu showing and saves each progress value on the time bar, updating the notification
 * only when the whole percent changes. onEnd leaves progress mode, switches the activity to
 * ARCHIVE state and scans the recorded file. When the scan finishes, it posts a final notification
 * that opens the video.
 */
package com.zenlero.cloudmanager

import android.app.PendingIntent
import android.content.Intent
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.view.View

import androidx.core.app.NotificationCompat
import androidx.core.content.FileProvider
import androidx.core.app.NotificationManagerCompat

import com.zenlero.cloudmanager.devices.IDevice
import com.zenlero.cloudmanager.views.TimeBarView

import java.io.File

import org.jetbrains.anko.doAsync

class ArchiveDownloadListener(
        private val activity: VideoStreamActivity,
        private val builder: NotificationCompat.Builder): IDevice.ArchiveDownloadListener {

    override fun onProgress(progress: Float) {
        activity.runOnUiThread {
            activity.stayVisibleLandscapeMenu()

            if (progress.toInt() != activity.findViewById<TimeBarView>(R.id.timeBarView).currentProgressBarPercent.toInt())
                // The notification update runs off the UI thread; the time bar update below does
                // not wait for it.
                doAsync {
                    builder.setProgress(100, progress.toInt(), false)
                    // Uses the same id 100 as onEnd, so the completion notification replaces this
                    // progress one.
                    NotificationManagerCompat.from(activity).notify(100, builder.build())
                }

            activity.findViewById<TimeBarView>(R.id.timeBarView).currentProgressBarPercent = progress
        }
    }

    override fun onEnd() {
        activity.runOnUiThread {
            activity.findViewById<View>(R.id.hover_view).visibility = View.GONE

            activity.state = VideoStreamActivity.SplitterState.ARCHIVE

            activity.findViewById<TimeBarView>(R.id.timeBarView).progressBarMode = false

            MediaScannerConnection.scanFile(activity, arrayOf(activity.recFileName), null) { s, uri ->
                activity.pauseAll(false)

                // A null scan URI falls back to a FileProvider content URI on the authority
                // packageName + ".provider".
                val videoUri = uri ?: FileProvider.getUriForFile(activity, activity.packageName + ".provider", File(activity.recFileName))

                val intent = Intent(Intent.ACTION_VIEW, videoUri)

                intent.setDataAndType(videoUri, "video/mp4")
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

                // On Android S and above only FLAG_IMMUTABLE is set; below it, FLAG_ONE_SHOT is
                // added.
                val pendingIntent = PendingIntent.getActivity(
                    activity, 0,
                    intent,
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_IMMUTABLE
                    else PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
                )

                var message: String

                // The success or failure text depends only on whether the recorded file exists on
                // disk after the scan.
                if (File(activity.recFileName).exists())
                    message = activity.getString(R.string.common_messages_photos_record_video_success)
                else
                    message = activity.getString(R.string.common_messages_photos_record_video_fail)

                val notificationManagerCompat = NotificationManagerCompat.from(activity)

                builder.setContentTitle(activity.getString(R.string.common_buttons_done))
                builder.setContentText(message)
                builder.setProgress(100, 100, false)
                builder.setOngoing(false)
                // Lets this final update alert again.
                builder.setOnlyAlertOnce(false)
                // Opens the recorded video when the notification is tapped
                builder.setContentIntent(pendingIntent)
                notificationManagerCompat.notify(100, builder.build())

                activity.showNotification(message)

                activity.prolongLandscapeMenu()
            }
        }
    }
}
