package com.zenlero.cloudapi.json

import com.google.gson.annotations.SerializedName

/**
 *  Class, representing cloud response body on login with email and password
 *  Note: this class expect inheritance from ErrorResponse.
 **/

class SecurityLoginResponse : ErrorResponse(){
    /**
     * Only Gson sets this, through reflection; it stays 0 when the response omits the key.
     */
    @SerializedName("root_group_id")
    var root_group_id: Long = 0
        private set
    @SerializedName("user_role")
    val user_role: String = ""
}
