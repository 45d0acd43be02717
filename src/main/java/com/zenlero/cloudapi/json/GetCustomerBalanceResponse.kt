/*
 * Response model that wraps the balance under data; an empty GetCustomerBalanceData stays in place
 * when the key is absent.
 */
package com.zenlero.cloudapi.json

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class GetCustomerBalanceResponse : ErrorResponse() {

	@SerializedName("data")
	@Expose
	var data: GetCustomerBalanceData = GetCustomerBalanceData()

}
