/*
 * Gives Gson the generic list-of-strings type needed to parse JSON device id lists.
 */
package com.zenlero.cloudmanager.utils

import com.google.gson.reflect.TypeToken

class DndDevIdsTypeToken : TypeToken<java.util.ArrayList<String?>?>() {}
