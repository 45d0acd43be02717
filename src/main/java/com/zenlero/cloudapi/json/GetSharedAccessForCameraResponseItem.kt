/*
 * Model of one camera share: the camera id and name, the email it is shared with, a note, and
 * flags for live and archive access.
 */
package com.zenlero.cloudapi.json

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class GetSharedAccessForCameraResponseItem {

    @Expose
    @SerializedName("camera_id")
    var camera_id: Long = 0

    @Expose
    @SerializedName("share_archive")
    var share_archive: Boolean = false

    /**
     * A number carried next to the share_archive flag; it stays 0 when the key is absent.
     */
    @Expose
    @SerializedName("share_archive_limit")
    var share_archive_limit: Long = 0

    @Expose
    @SerializedName("share_live")
    var share_live: Boolean = false

    @Expose
    @SerializedName("email")
    var email: String = ""

    @Expose
    @SerializedName("note")
    var note: String = ""

    @Expose
    @SerializedName("camera_name")
    var camera_name: String = ""

}
