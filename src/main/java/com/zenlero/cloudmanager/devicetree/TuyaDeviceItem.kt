/*
 * Tuya-backed device node. Equality goes by a non-empty tuyaId, and copyFrom carries over the Tuya
 * ids and ownership flag only when the source is a TuyaDeviceItem; isOnline and isSub are not
 * copied.
 */
package com.zenlero.cloudmanager.devicetree

class TuyaDeviceItem : DeviceItem() {
    var isOnline: Boolean = false
    var isSub:Boolean = false
    var tuyaRoomId: Long = 0
    var tuyaId: String = ""
    var isOwned: Boolean = true

    override fun equals(dev: Any?): Boolean {
        // An empty tuyaId matches only this item itself.
        if (this === dev) return true
        if (dev !is TuyaDeviceItem) return false
        return tuyaId.isNotEmpty() && dev.tuyaId == tuyaId
    }

    override fun copyFrom(item: TreeItem) {
        super.copyFrom(item)

        (item as? TuyaDeviceItem)?.let {
            tuyaId = it.tuyaId
            tuyaRoomId = it.tuyaRoomId
            isOwned = it.isOwned
        }

    }

}
