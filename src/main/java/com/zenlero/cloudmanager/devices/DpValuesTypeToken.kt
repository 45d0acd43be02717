/*
 * A Gson type token that deserializes a JSON object into Map<String, Any>.
 */
package com.zenlero.cloudmanager.devices

import com.google.gson.reflect.TypeToken

class DpValuesTypeToken : TypeToken<Map<String, Any>>() {}
