/*
 * Response model for one camera group directory: its id, root id, name and full path, along with
 * its subgroups, user devices, view presets and shared devices.
 */
package com.zenlero.cloudapi.json

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class GetUserDeviceListDirContentResponse : ErrorResponse() {

    /**
     * The private setter blocks writes from outside the class, while Gson still fills the field by
     * reflection.
     */
    @Expose
    @SerializedName("cameras_group_id")
    var cameras_group_id: Long = 0
        private set

    @Expose
    @SerializedName("cameras_group_root_id")
    var cameras_group_root_id: Long = 0
        private set

    /**
     * The lists are val and start empty, so readers get an empty list rather than null when a key
     * is missing.
     */
    @Expose
    @SerializedName("cameras_groups")
    val cameras_groups = ArrayList<CameraGroupCloud>()

    @Expose
    @SerializedName("user_devices")
    val user_devices = ArrayList<DeviceCloud>()

    @Expose
    @SerializedName("view_presets")
    val view_presets = ArrayList<ViewPreset>()

    @Expose
    @SerializedName("shared_access")
    val shared_access = ArrayList<SharedDeviceCloud>()

    @Expose
    @SerializedName("cameras_group_name")
    val cameras_group_name = ""

    @Expose
    @SerializedName("cameras_group_full_path")
    val cameras_group_full_path = ""
}
