package com.zenlero.cloudmanager

/**
 * Starts downloading the selected channel's archive from the given second on the UI thread
 * (VideoStreamActivity.startDownloadingArchive); DownloadProgressAction updates its notification.
 */
class StartDownloadingArchiveTask(
    private val activity: VideoStreamActivity,
    private val from: Long,
    private val portSuffix: Int
) : Runnable {
    override fun run() {
        activity.runOnUiThread { activity.startDownloadingArchive(from, portSuffix) }
    }
}
