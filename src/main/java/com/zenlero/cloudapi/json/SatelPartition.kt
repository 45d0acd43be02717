/*
 * One partition with its armed mode, an Int id and a name. Its id is an Int, while output ids are
 * Long.
 */
package com.zenlero.cloudapi.json

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable

class SatelPartition : Serializable {
    @Expose
    @SerializedName("armedMode")
    var armedMode: Int = 0
    @Expose
    @SerializedName("partitionId")
    var partitionId: Int = 0
    @Expose
    @SerializedName("partitionName")
    var partitionName: String = ""
}
