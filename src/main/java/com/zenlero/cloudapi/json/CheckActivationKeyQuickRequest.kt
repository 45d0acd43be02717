package com.zenlero.cloudapi.json

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

/** Проверить активационный ключ на валидность */
data class CheckActivationKeyQuickRequest (
    /** Email аккаунта */
    @SerializedName("email") val email: String,
    /** Активационный ключ */
    @SerializedName("activation_key") val activation_key: String,
) {
    /**
     * The output holds the email and activation key verbatim, so logging this object records both.
     */
    override fun toString(): String {
        return Gson().toJson(this)
    }
}
