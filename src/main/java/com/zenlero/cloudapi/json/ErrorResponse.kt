/*
 * Open base for the response classes, which inherit error_code. That code reads 0 when the JSON
 * lacks the key.
 */
package com.zenlero.cloudapi.json

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

//--------------------------------------------------------------------------------------------------
// ErrorResponse
//--------------------------------------------------------------------------------------------------

open class ErrorResponse {
  @Expose
  @SerializedName("error_code")
  val error_code = 0
}
