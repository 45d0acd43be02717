/*
 * Describes the cloud streaming links for one camera as returned in JSON: web, HTML and player
 * URLs, a security code and a premium flag.
 */
package com.zenlero.cloudapi.json

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class CloudLinkItem{

    @Expose
    @SerializedName("camera_id")
    var camera_id: Long = 0L
        private set

    @Expose
    @SerializedName("streaming_url_web")
    val streaming_url_web: String = ""

    @Expose
    @SerializedName("streaming_url_html")
    val streaming_url_html: String = ""

    @Expose
    @SerializedName("streaming_url_player")
    val streaming_url_player: String = ""

    @Expose
    @SerializedName("security_code")
    val security_code: String = ""

    /**
     * When the key is absent this stays false, because Gson builds the object through its
     * no-argument constructor and the initializers run.
     */
    @Expose
    @SerializedName("camera_has_cloud_link_premium")
    var camera_has_cloud_link_premium: Boolean = false
        private set

}
