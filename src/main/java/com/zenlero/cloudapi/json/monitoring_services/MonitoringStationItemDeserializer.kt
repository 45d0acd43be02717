/*
 * Custom Gson deserializer building a MonitoringStationItem: it reads configurationType, then
 * parses configurationSettings into the matching MonitoringStation subclass. Unmatched type
 * strings, or a null context, give an UnknownMonitoringStation with default fields.
 */
package com.zenlero.cloudapi.json.monitoring_services

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

class MonitoringStationItemDeserializer: JsonDeserializer<MonitoringStationItem> {
    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): MonitoringStationItem {
        // A null json skips the block below, so the caller gets the default type and a plain
        // MonitoringStation.
        val result = MonitoringStationItem()

        // Example: {"configurationType":"http","configurationSettings":{"serverURL":"u"}} yields
        // an HttpStation with serverURL u, while type "foo" yields UnknownMonitoringStation and
        // its settings are ignored.
        json?.asJsonObject?.let {
            // The raw type string is kept even for unknown types, so callers can still see what
            // was sent.
            val configType = it.get("configurationType").asString
            result.configurationType = configType
            // The concrete settings class is chosen by "configurationType"
            result.configurationSettings = when(configType) {
                "evalink" -> context?.deserialize<EvalinkStation>(it.get("configurationSettings"), object : TypeToken<EvalinkStation>() {}.type)
                "patriot" -> context?.deserialize<PatriotStation>(it.get("configurationSettings"), object : TypeToken<PatriotStation>() {}.type)
                "shrakrak" -> context?.deserialize<ShrakrakStation>(it.get("configurationSettings"), object : TypeToken<ShrakrakStation>() {}.type)
                "oi" -> context?.deserialize<OIStation>(it.get("configurationSettings"), object : TypeToken<OIStation>() {}.type)
                "http" -> context?.deserialize<HttpStation>(it.get("configurationSettings"), object : TypeToken<HttpStation>() {}.type)
                "smtp" -> context?.deserialize<SMTPStation>(it.get("configurationSettings"), object : TypeToken<SMTPStation>() {}.type)
                "listener" -> context?.deserialize<ListenerStation>(it.get("configurationSettings"), object : TypeToken<ListenerStation>() {}.type)
                else -> UnknownMonitoringStation()
            } ?: UnknownMonitoringStation()
        }

        return result
    }
}
