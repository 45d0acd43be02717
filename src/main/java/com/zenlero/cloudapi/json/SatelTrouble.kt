package com.zenlero.cloudapi.json

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable

class SatelTrouble : Serializable {
    /**
     * The trouble code; SatelDefectAdapter names codes 0..7.
     */
    @Expose
    @SerializedName("id")
    var id: Int = 0
    @Expose
    @SerializedName("description")
    var description: String = ""
}
