package com.zenlero.cloudmanager.devicetree

/**
 * The device tree's rows, plus the settings and arm actions of the item menu.
 */
interface DeviceListAdapterListener : FolderListAdapterListener {
    fun onEditClicked(item: TreeItem)
    fun onArmClicked(item: TreeItem)
}
