/*
 * Carries the sign-up fields a client sends and renders them as a JSON object through Gson in
 * toString, with keys taken from the SerializedName annotations.
 */
package com.zenlero.cloudapi.json

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

/**
 * Only api_version and simple_code have defaults, so every other field, promo_code included, must
 * be passed by the caller.
 */
data class RegistrationRequest(@SerializedName("email") val email: String,
                               @SerializedName("password") val password: String,
                               @SerializedName("client_key") val client_key: String,
                               @SerializedName("language_code") val language_code: String,
                               @SerializedName("api_version") val api_version: String = "2.0",
                               @SerializedName("promo_code") val promo_code: String,
                               @SerializedName("simple_code") val simple_code: Boolean = true) {
    /**
     * A fresh Gson is built on each call, replacing the data class's generated field listing.
     */
    override fun toString(): String {
        return Gson().toJson(this)
    }
}
