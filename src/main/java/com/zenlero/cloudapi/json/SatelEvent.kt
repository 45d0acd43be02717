/*
 * One event record with a class number, an id, timestamp text and a description. The defaults
 * remain for any key the JSON leaves out.
 */
package com.zenlero.cloudapi.json

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable

class SatelEvent : Serializable {
    @Expose
    @SerializedName("event_class")
    var event_class: Int = 0

    @Expose
    @SerializedName("id")
    var id: Long = 0

    @Expose
    @SerializedName("timestamp")
    var timestamp: String = ""

    @Expose
    @SerializedName("description")
    var description: String = ""
}
