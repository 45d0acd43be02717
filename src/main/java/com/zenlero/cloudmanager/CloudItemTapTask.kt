/*
 * Background task body for Anko's doAsync that, when invoked, asks the main activity to open the
 * cloud folder given by the item's cloudID.
 */
package com.zenlero.cloudmanager

import com.zenlero.cloudmanager.devicetree.TreeItem
import org.jetbrains.anko.AnkoAsyncContext

internal class CloudItemTapTask(private val activity: MainActivity, private val item: TreeItem) : (AnkoAsyncContext<CloudListAdapterListener>) -> Unit {

    override fun invoke(async: AnkoAsyncContext<CloudListAdapterListener>) {
        activity.chooseFolderCloud(item.cloudID)
    }
}
