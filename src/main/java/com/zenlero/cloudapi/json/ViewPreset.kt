/*
 * Receives a view preset from JSON, with Gson filling the id, the name and the list of
 * ViewPresetDevice entries.
 */
package com.zenlero.cloudapi.json

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class ViewPreset() {
    @SerializedName( "view_preset_id" )
    @Expose
    var view_preset_id : Long = 0
        /**
         * Only Gson's reflective parsing assigns the id, and with the no-arg constructor a missing
         * key leaves it at 0.
         */
        private set

    @SerializedName( "view_preset_name" )
    @Expose
    val view_preset_name: String = ""

    /**
     * Gson writes into this val directly, and the list stays empty when the key is absent.
     */
    @SerializedName( "view_preset_devices" )
    @Expose
    val view_preset_devices = ArrayList<ViewPresetDevice>()

}
