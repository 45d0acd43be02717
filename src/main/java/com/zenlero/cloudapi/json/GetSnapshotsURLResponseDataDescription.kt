/*
 * Model with two string fields, source and data, both empty until set.
 */
package com.zenlero.cloudapi.json

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class GetSnapshotsURLResponseDataDescription {

    @Expose
    @SerializedName("source")
    var source: String = ""

    @Expose
    @SerializedName("data")
    var data: String = ""

}
