/*
 * Response model that adds a cloud_links list to ErrorResponse; the list stays empty when the key
 * is absent.
 */
package com.zenlero.cloudapi.json

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class GetCloudLinkURLsResponse: ErrorResponse() {
	@SerializedName("cloud_links")
	@Expose
	var cloud_links: ArrayList<CloudLinkItem> = ArrayList()
}
