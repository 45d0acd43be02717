/*
 * Has no fields, so toString serializes it through Gson to an empty JSON object, {}.
 */
package com.zenlero.cloudapi.json

import com.google.gson.Gson

//--------------------------------------------------------------------------------------------------
// EmptyRequest
//--------------------------------------------------------------------------------------------------

class EmptyRequest {
  override fun toString(): String {
    return Gson().toJson(this)
  }
}
