/*
 * Callbacks the device list adapter uses to report taps and long presses.
 */
package com.zenlero.cloudmanager.devicetree

interface DeviceAndFolderListAdapterListener {
    fun onTap(item: TreeItem, selected: Boolean, channel: Int = -1)
    fun onLongTouch(item: TreeItem)
    fun onLongTouchEnd(item: TreeItem)
}
