/*
 * Response model whose shared_access key is read into a single
 * GetSharedAccessForCameraResponseItem, which starts as an empty item so it is never null.
 */
package com.zenlero.cloudapi.json

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class GetSharedAccessForCameraResponse : ErrorResponse() {

    @Expose
    @SerializedName("shared_access")
    var shared_access: GetSharedAccessForCameraResponseItem =
        GetSharedAccessForCameraResponseItem()
}
