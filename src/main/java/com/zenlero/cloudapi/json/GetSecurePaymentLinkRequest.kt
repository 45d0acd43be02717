/*
 * Request body with an amount; toString renders it as JSON, so amount 100 gives {"amount":100}.
 */
package com.zenlero.cloudapi.json

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

class GetSecurePaymentLinkRequest(
    @SerializedName("amount")
    val amount: Long
) {
    override fun toString(): String {
        return Gson().toJson(this)
    }
}
