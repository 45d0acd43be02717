/*
 * Pairs a device with a channel number so selections can be looked up in lists; a channel of -1 on
 * either side acts as a wildcard matching any channel of the same device.
 */
package com.zenlero.cloudmanager.devicetree

import java.io.Serializable

data class DevChannels(var dev: DeviceItem, var channel: Int) : Serializable {

    override fun equals(other: Any?): Boolean {

        if(other is DevChannels) {
            // Channel -1 means we only compare dev
            if(other.channel == -1 || this.channel == -1) {
                return other.dev == this.dev
            }

            return other.dev == this.dev && other.channel == this.channel
        }

        return false
    }

    override fun hashCode(): Int {
        return dev.hashCode() * 31 + channel
    }
}
