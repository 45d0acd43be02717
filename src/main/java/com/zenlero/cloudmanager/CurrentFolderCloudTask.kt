/*
 * Async block that reopens in MainActivity the cloud folder of the item selected in the devices
 * fragment.
 */
package com.zenlero.cloudmanager

import org.jetbrains.anko.AnkoAsyncContext

class CurrentFolderCloudTask(private val activity: MainActivity): (AnkoAsyncContext<MainActivity>) -> Unit {
    override fun invoke(asyncContext: AnkoAsyncContext<MainActivity>) {
        // With no fragment or selection, folder id 0 is passed.
        activity.chooseFolderCloud(activity.devicesFragment?.currentItem?.cloudID ?: 0, false)
    }

}
