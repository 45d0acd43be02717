/*
 * One snapshot entry: a numeric id plus creation date, description and snapshot URL, each kept as
 * a string.
 */
package com.zenlero.cloudapi.json

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class GetSnapshotsURLResponseData {

    @Expose
    @SerializedName("id")
    var id: Long = 0

    @Expose
    @SerializedName("create_date")
    val create_date = ""

    /**
     * Kept as a raw string; no parsing is done in this class.
     */
    @Expose
    @SerializedName("description")
    val description = ""

    @Expose
    @SerializedName("snapshot_url")
    val snapshot_url = ""

}
