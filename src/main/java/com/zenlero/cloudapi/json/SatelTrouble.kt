package com.zenlero.cloudapi.json

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * One trouble of a Satel panel, listed in SatelConfig.troubles. The id picks the localized text
 * (0..7) and description is the panel's own text.
 */
class SatelTrouble : Serializable {
    @Expose
    @SerializedName("id")
    var id: Int = 0

    @Expose
    @SerializedName("description")
    var description: String = ""
}
