/*
 * Runnable that simulates a tap on one tree item by passing it to the activity's device list
 * adapter listener.
 */
package com.zenlero.cloudmanager

import com.zenlero.cloudmanager.devicetree.TreeItem

internal class ForceTapOnItemRunnable(private val activity: MainActivity, private val treeItem: TreeItem) : Runnable {

    override fun run() {
        run {
            activity.mDeviceListAdapterListener.onTap(treeItem)
        }
    }
}
