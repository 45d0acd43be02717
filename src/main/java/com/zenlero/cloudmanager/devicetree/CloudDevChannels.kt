/*
 * Pairs a cloud device with a channel; the secondary constructor casts the DevChannels device and
 * throws for any other type.
 */
package com.zenlero.cloudmanager.devicetree

import java.io.Serializable

data class CloudDevChannels(
    var dev: CloudDeviceItem,
    var channel: Int
) : Serializable {

    constructor(devChannels: DevChannels) : this(devChannels.dev as CloudDeviceItem, devChannels.channel)

}
