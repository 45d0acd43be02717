/*
 * Request body carrying only the view preset id, under the key view_preset_id.
 */
package com.zenlero.cloudapi.json

import com.google.gson.annotations.SerializedName

class GetUserViewPresetByIdRequest(
    @SerializedName("view_preset_id")
    val view_preset_id: Long
) {
}
