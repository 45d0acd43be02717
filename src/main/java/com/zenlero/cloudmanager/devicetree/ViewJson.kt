/*
 * Gson-mapped view body holding its name, a numeric view type and the list of channel entries it
 * shows.
 */
package com.zenlero.cloudmanager.devicetree

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class ViewJson (@SerializedName("children") var children: MutableList<ViewJsonChild> = mutableListOf(),
                @SerializedName("name") var name: String = "",
                @SerializedName("viewType") var viewType: Int = 0,
): Serializable {

}
