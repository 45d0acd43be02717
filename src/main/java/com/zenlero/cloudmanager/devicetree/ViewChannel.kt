/*
 * Gson-mapped channel entry of a view: a channel number on a device, with a display name and a
 * position.
 */
package com.zenlero.cloudmanager.devicetree

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class ViewChannel (@SerializedName("channelID") val channelID: Int = 0,
                   @SerializedName("device") val device: DeviceItem = DeviceItem(),
                   @SerializedName("name") val name: String = "",
                   @SerializedName("position") val position: Int = 0
) : Serializable {

}
