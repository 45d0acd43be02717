/*
 * One zone with an integer state, an id and a name, matching the zones list of SatelConfig.
 */
package com.zenlero.cloudapi.json

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable

class SatelZone : Serializable {
    @Expose
    @SerializedName("state")
    var state: Int = 0
    @Expose
    @SerializedName("zoneId")
    var zoneId: Int = 0
    @Expose
    @SerializedName("zoneName")
    var zoneName: String = ""
}
