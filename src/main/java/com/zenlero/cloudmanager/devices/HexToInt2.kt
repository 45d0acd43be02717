/*
 * Same parse as HexToInt1: "0x1F" gives 31, null gives null, and non-hex text throws
 * NumberFormatException.
 */
package com.zenlero.cloudmanager.devices

object HexToInt2 : (String?) -> Int? {
    override fun invoke(str: String?): Int? {
        if (str == null) {
            return null
        }

        return str.replace(oldValue = "0x", newValue = "")?.toInt(radix = 16)
    }
}
