/*
 * Response model listing snapshots under the data key as GetSnapshotsURLResponseData entries; the
 * list starts empty.
 */
package com.zenlero.cloudapi.json

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class GetSnapshotsURLResponse : ErrorResponse() {

    @Expose
    @SerializedName("data")
    var data: ArrayList<GetSnapshotsURLResponseData> = arrayListOf()
}
