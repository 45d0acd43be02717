/*
 * Balance block nested under the data key of GetCustomerBalanceResponse. Gson fills each amount
 * and flag by its snake_case key, and a missing key keeps zero or false.
 */
package com.zenlero.cloudapi.json

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class GetCustomerBalanceData {

	@SerializedName("agent_account_amount")
	@Expose
	var agent_account_amount: Long = 0

	@SerializedName("demo_used")
	@Expose
	var demo_used: Boolean = false

	@SerializedName("real_account_amount")
	@Expose
	var real_account_amount: Long = 0

	/**
	 * Taken as sent; no code here derives it from the other amounts.
	 */
	@SerializedName("total_amount")
	@Expose
	var total_amount: Long = 0

	@SerializedName("sufficient_funds")
	@Expose
	var sufficient_funds: Boolean = false

	@SerializedName("virtual_account_amount")
	@Expose
	var virtual_account_amount: Long = 0
}
