/*
 * Wraps one ViewChannel, read by Gson from the "ViewChannel" key.
 */
package com.zenlero.cloudmanager.devicetree

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class ViewJsonChild (@SerializedName("ViewChannel") val viewChannel: ViewChannel = ViewChannel()): Serializable {

}
