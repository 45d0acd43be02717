/*
 * Response model carrying the streamURL string, which stays empty unless the response sets it.
 */
package com.zenlero.cloudapi.json

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class GetPrivateStreamResponse : ErrorResponse() {
    @Expose
    @SerializedName("streamURL")
    val streamURL = ""
}
