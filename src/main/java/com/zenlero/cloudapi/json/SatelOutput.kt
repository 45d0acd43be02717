/*
 * One output with a Long id, an integer state and a display name, filled from the outputs list of
 * SatelConfig.
 */
package com.zenlero.cloudapi.json

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable

class SatelOutput : Serializable {
    @Expose
    @SerializedName("outputId")
    var outputId: Long = 0
    @Expose
    @SerializedName("state")
    var state: Int = 0
    @Expose
    @SerializedName("outputName")
    var outputName: String = ""
}
