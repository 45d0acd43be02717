/*
 * Response model that adds a data list of HashEmailItem entries to ErrorResponse; the list is
 * empty when the key is absent.
 */
package com.zenlero.cloudapi.json

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class GetEmailByHashResponse : ErrorResponse() {

	@SerializedName("data")
	@Expose
	var data: ArrayList<HashEmailItem> = ArrayList()

}
