/*
 * Wraps the events array of a JSON reply as a list of SatelEvent, which is empty when the key is
 * absent.
 */
package com.zenlero.cloudapi.json

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable
import java.util.ArrayList

class SatelEvents : Serializable {
    @Expose
    @SerializedName("events")
    var events: ArrayList<SatelEvent> = ArrayList()
}
