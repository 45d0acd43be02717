/*
 * Wraps one pin code as a JSON body with the key pin_code, produced by toString through Gson.
 */
package com.zenlero.cloudapi.json

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

class RestorePinCodeRequest(@SerializedName("pin_code") val pin_code: String) {
    override fun toString(): String {
        return Gson().toJson(this)
    }
}
