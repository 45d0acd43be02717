/*
 * Async block that makes MainActivity load its devices for the folder stored in
 * notificationFolderID.
 */
package com.zenlero.cloudmanager

import org.jetbrains.anko.AnkoAsyncContext

class InitDevicesTask(
    private val activity: MainActivity
) : (AnkoAsyncContext<AnkoAsyncContext<MainActivity>>) -> Unit {
    override fun invoke(context: AnkoAsyncContext<AnkoAsyncContext<MainActivity>>) {
        activity.initDevices(activity.notificationFolderID)
    }
}
