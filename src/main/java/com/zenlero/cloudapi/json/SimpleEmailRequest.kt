package com.zenlero.cloudapi.json

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

/**
 *  Data class, representing cloud request body with only email field
 **/

data class SimpleEmailRequest(
    @SerializedName("email") val email: String
){
    /**
     * Gives the single-field JSON body, e.g. {"email":"x"}.
     */
    override fun toString(): String {
        return Gson().toJson(this)
    }
}
