/*
 * Describes a panel's state as read from JSON: counters, an armed state, and lists of partitions,
 * zones, outputs and troubles. The Expose marks take effect only with a Gson configured to require
 * them.
 */
package com.zenlero.cloudapi.json

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable
import java.util.ArrayList

class SatelConfig : Serializable {
    @Expose
    @SerializedName("outputsCounter")
    var outputsCounter: Int = 0
    @Expose
    @SerializedName("partitionsCounter")
    var partitionsCounter: Int = 0
    @Expose
    @SerializedName("zonesCounter")
    var zonesCounter: Int = 0
    /**
     * When the key is absent, this -1 stays, unlike the counters, which fall back to 0.
     */
    @Expose
    @SerializedName("armedState")
    var armedState: Int = -1

    /**
     * The lists start empty, so a missing key leaves an empty list.
     */
    @Expose
    @SerializedName("partitions")
    var partitions: ArrayList<SatelPartition> = ArrayList()

    @Expose
    @SerializedName("zones")
    var zones: ArrayList<SatelZone> = ArrayList()

    @Expose
    @SerializedName("outputs")
    var outputs: ArrayList<SatelOutput> = ArrayList()

    @Expose
    @SerializedName("troubles")
    var troubles: ArrayList<SatelTrouble> = ArrayList()
}
