/*
 * A tree item holding a mutable list of cloud devices, empty at first.
 */
package com.zenlero.cloudmanager.devicetree

class CloudViewItem: TreeItem() {
    var devs: MutableList<CloudDeviceItem> = mutableListOf()
}
