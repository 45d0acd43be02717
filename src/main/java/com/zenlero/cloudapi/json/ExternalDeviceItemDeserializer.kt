/*
 * Turns the JSON for an external device item into an ExternalDeviceItem and copies
 * configurationType across. Only the exact type "satel" has its settings parsed, as
 * SatelExternalDevice through the Gson context. Any other type, including "Satel", gets an
 * UnknownExternalDevice.
 */
package com.zenlero.cloudapi.json

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken

import java.lang.reflect.Type

//--------------------------------------------------------------------------------------------------
// ExternalDeviceItemDeserializer
//--------------------------------------------------------------------------------------------------

// Custom deserializer choosing the settings type by configurationType
class ExternalDeviceItemDeserializer : JsonDeserializer<ExternalDeviceItem> {
  override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): ExternalDeviceItem {
    val result = ExternalDeviceItem()

    if (json != null) {
      val obj = json.asJsonObject
      if (obj != null) {
        // Parse type
        val jtype = obj.get("configurationType")
        val type = jtype.asString
        result.configurationType = type

        // Parse source
        var source: ExternalDevice? = null
        if (type == "satel") {
          val jsource = obj?.get("configurationSettings")
          // Delegating to the context applies any adapters registered on the calling Gson to the
          // nested settings.
          source = context?.deserialize<SatelExternalDevice>(jsource, object : TypeToken<SatelExternalDevice>() {}.type)
        } else {
          source = UnknownExternalDevice()
        }
        // Falls back to UnknownExternalDevice when the context is null or returns null, so
        // settings are not set to null here.
        result.configurationSettings = source ?: UnknownExternalDevice()
      }
    }

    return result
  }
}
