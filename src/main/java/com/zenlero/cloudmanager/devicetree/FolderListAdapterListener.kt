package com.zenlero.cloudmanager.devicetree

/**
 * Taps on a tree row without selection: the selecting form of onTap only passes the item on, so a
 * listener of this kind also serves a DeviceAndFolderListAdapter.
 */
interface FolderListAdapterListener : DeviceAndFolderListAdapterListener {
    fun onTap(item: TreeItem)

    override fun onTap(item: TreeItem, selected: Boolean, channel: Int) = onTap(item)
}
