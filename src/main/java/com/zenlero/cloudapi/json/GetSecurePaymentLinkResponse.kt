/*
 * Response model whose payment_link string starts empty and is filled from the payment_link key.
 */
package com.zenlero.cloudapi.json

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class GetSecurePaymentLinkResponse : ErrorResponse() {

    @Expose
    @SerializedName("payment_link")
    val payment_link = ""
}
