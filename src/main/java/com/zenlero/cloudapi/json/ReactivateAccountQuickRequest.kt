/*
 * Request body with an email and a simple_code flag that is true unless the caller passes false;
 * toString yields Gson JSON.
 */
package com.zenlero.cloudapi.json

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

data class ReactivateAccountQuickRequest(
	@SerializedName("email")
	val email: String,
	@SerializedName("simple_code")
	val simple_code: Boolean = true
) {
	override fun toString() : String {
		return Gson().toJson(this)
	}
}
