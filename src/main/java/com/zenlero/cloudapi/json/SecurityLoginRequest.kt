package com.zenlero.cloudapi.json

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

/**
 *  Data class, representing cloud request body on login with email and password
 **/

data class SecurityLoginRequest(
    @SerializedName("email") val email: String,
    @SerializedName("password") val password: String,
    @SerializedName("remember_me") val remember_me: Boolean = false,
    @SerializedName("client_key") val client_key: String,
    @SerializedName("api_version") val api_version: String = "2.0"
){
    /**
     * Renders the request as its JSON body, with the serialized keys, instead of Kotlin's
     * data-class text.
     */
    override fun toString(): String {
        return Gson().toJson(this)
    }
}
