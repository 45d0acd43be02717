/*
 * Describes a device node in the tree with its connection details, credentials, SDK type and
 * channel count. Fields marked @Transient hold runtime state, such as selection and connection id,
 * that serializers honouring transient skip. copyFrom copies the persisted fields from another
 * item. equals decides identity from name, parent, the address matching the connection type,
 * credentials, sdkType, channels and connectionID.
 */
package com.zenlero.cloudmanager.devicetree

open class DeviceItem : TreeItem() {
    var addressIP = ""
    var addressMAC = ""
    var addressID = ""
    var connectionType = 0
    var deviceType = 0
    var mediaPort = 0
    var login = ""
    var password = ""
    var sdkType = 0

    @Transient
    var selected = false

    @Transient
    var connectionID: Long = 0

    var channels: Int = 0

    @Transient
    var channel: Int = 0

    @Transient
    var wifi_devID: Long = 0

    /**
     * The transient fields (selected, connectionID, channel, wifi_devID) are not copied, so a copy
     * starts with their defaults.
     */
    override fun copyFrom(item: TreeItem) {
        super.copyFrom(item)

        if(item is DeviceItem) {
            addressIP = item.addressIP
            addressMAC = item.addressMAC
            addressID = item.addressID
            connectionType = item.connectionType
            deviceType = item.deviceType
            mediaPort = item.mediaPort
            login = item.login
            password = item.password
            sdkType = item.sdkType
            channels = item.channels
        }

        if(item is CloudDeviceItem) {
            cloudID = item.cloudID
        }
    }

    override fun equals(dev: Any?): Boolean {
        if (dev !is DeviceItem) {
            return false
        }

        var isEqual = name == dev.name

        // Parents are compared only when both are set; an item with no parent can still match on
        // the other fields.
        if (parent != null && dev.parent != null) {
            if (parent != dev.parent) {
                isEqual = false
            }
        }

        // Only the address kind for the shared connection type is compared, e.g. two IP devices
        // with the same IP and port but different MACs are equal; different connection types are
        // never equal.
        if (connectionType == dev.connectionType) {
            if (connectionType == ConnectionType.IP.type) {
                if (addressIP != dev.addressIP) {
                    isEqual = false
                }

                if (mediaPort != dev.mediaPort) {
                    isEqual = false
                }
            } else if (connectionType == ConnectionType.ID.type) {
                if (addressID != dev.addressID) {
                    isEqual = false
                }
            } else if (connectionType == ConnectionType.MAC.type) {
                if (addressMAC != dev.addressMAC) {
                    isEqual = false
                }
            }
        } else {
            isEqual = false
        }

        if (login != dev.login) {
            isEqual = false
        }

        if (password != dev.password) {
            isEqual = false
        }

        if (sdkType != dev.sdkType) {
            isEqual = false
        }

        if (channels != dev.channels) {
            isEqual = false
        }

        // A copy made by copyFrom has connectionID 0, so it equals its source only when the
        // source's connectionID is also 0.
        if (connectionID != dev.connectionID) {
            isEqual = false
        }

        return isEqual
    }
}
